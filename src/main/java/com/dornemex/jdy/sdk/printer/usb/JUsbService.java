/*
 * Finds the attached USB device that matches a JPrinter, opens and claims it, and streams print
 * bytes to its bulk OUT endpoint. connect() posts message 103 to a handler on a dedicated "usb"
 * HandlerThread, and that handler runs findAndConnect, which scans attached devices, calls
 * openDevice and reports through the IConnectCallback. openDevice and findEndpoints fill the
 * static connection, interface and endpoint fields that sendData later reads. All of this state is
 * static and shared by every caller of the singleton.
 */
package com.dornemex.jdy.sdk.printer.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.model.JErrorMsg;
import com.dornemex.jdy.sdk.printer.model.JPrinter;
import com.dornemex.jdy.sdk.printer.utils.ByteUtils;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;
import com.dornemex.jdy.sdk.printer.utils.PrinterUtils;
import com.dornemex.jdy.sdk.printer.utils.SdkConfig;
import com.dornemex.jdy.sdk.printer.utils.StringUtils;

import java.util.HashMap;

/**
 * Description: USB打印Service
 */
public class JUsbService {
    private static final String TAG = JUsbService.class.getSimpleName();

    private static JUsbService instance;
    private static UsbInterface usbInterface;
    private static UsbManager usbManager;
    private static UsbDevice device;
    private static UsbEndpoint inEndpoint;
    private static UsbEndpoint outEndpoint;
    private static UsbDeviceConnection connection;
    private static HandlerThread thread;
    /**
     * Holds the callback from the latest connect() call, so a later call replaces it even for a
     * request that is still queued.
     */
    private static IConnectCallback callback;

    private static int status;
    /**
     * Set only in the constructor, so getInstance() must have run before the static connect() is
     * called, or handler is still null.
     */
    private static UsbServiceHandler handler;

    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

    private JUsbService() {
        // The single looper thread serialises connect requests: each queued message runs
        // findAndConnect to completion, including any one-second permission wait, before the next
        // one starts.
        thread = new HandlerThread("usb");
        thread.start();

        handler = new UsbServiceHandler(thread.getLooper());
    }

    /**
     * get instance
     *
     * @return JUsbService
     */
    public static synchronized JUsbService getInstance() {
        if (instance == null) {
            instance = new JUsbService();
        }
        return instance;
    }

    /**
     * find and connet usb
     *
     * @param jPrinter JPrinter
     */
    public static void connect(JPrinter jPrinter, IConnectCallback connectCallback) {
        callback = connectCallback;
        Message message = handler.obtainMessage(103, jPrinter);
        handler.sendMessage(message);
    }

    private static synchronized void findAndConnect(final JPrinter jPrinter) {
        if (callback == null) return;
        boolean found = false;
        // getManufacturerName and getProductName, used in the scan below, need API 21, so older
        // platforms are reported as unsupported.
        if (Build.VERSION.SDK_INT < 21) {
            callback.noSupportUSBDevice();
            return;
        }

        usbManager = (UsbManager) SdkConfig.getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            callback.noSupportUSBDevice();
            return;
        }

        LogUtils.getInstance().log(Log.DEBUG, TAG, "该设备支持host mode：" + usbManager.toString());

        final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        UsbDevice jUsbDevice = null;
        LogUtils.getInstance().log(Log.DEBUG, TAG, "当前已连接的设备的数量：" + deviceList.size());
        for (UsbDevice usbDevice : deviceList.values()) {
            LogUtils.getInstance().log(Log.DEBUG, TAG, "ManufacturerName=" + usbDevice.getManufacturerName());

            LogUtils.getInstance().log(Log.DEBUG, TAG, "ProductName=" + usbDevice.getProductName());

            String address = PrinterUtils.usbSerialNumber(usbDevice);
            LogUtils.getInstance().log(Log.DEBUG, TAG, "SerialNumber=" + address);


            // A device matches when its description equals the printer name and its serial equals
            // the printer address, with both serials passed through nullToText before they are
            // compared.
            if (PrinterUtils.describeUsbDevice(usbDevice).equals(jPrinter.getName())) {
                if (StringUtils.nullToText(address).equals(StringUtils.nullToText(jPrinter.getAddress())))
                    found = true;
            }

            if (found) {
                LogUtils.getInstance().log(Log.INFO, TAG, "找到已适配的设备:" + usbDevice);
                jUsbDevice = usbDevice;
                // found is cleared after each match, so when several devices match, the last one
                // in the map's iteration order is the one opened.
                found = false;
            }
        }

        if (jUsbDevice == null) {
            callback.noSupportUSBDevice();
        } else {
            if (openDevice(jUsbDevice)) {
                callback.connectSuccess();
            } else {
                callback.connectFail();
            }
        }
    }

    private static boolean openDevice(UsbDevice device) {
        // The loop repeats only after a permission request has been granted; every other path
        // returns from inside it, so the final log is reached only when device is null on entry.
        while (device != null) {
            LogUtils.getInstance().log(Log.DEBUG, TAG, "相应的slave设备的接口数 = " + device.getInterfaceCount());
            // This loop only logs; after it, usbInterface holds the last interface it visited, and
            // that is the one claimed below.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                usbInterface = device.getInterface(i); //获取设备接口
                LogUtils.getInstance().log(Log.DEBUG, TAG, "第 " + i + " 个接口 = " + usbInterface);
                LogUtils.getInstance().log(Log.DEBUG, TAG, "接口的端点数 = " + usbInterface.getEndpointCount()); //获取设备接口的端点数
            }

            if (usbInterface != null) {
                if (usbManager.hasPermission(device)) {
                    // The previous job's connection is closed first, which also frees the
                    // interface it claimed.
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
                    if (usbDeviceConnection != null) {
                        // Claiming with force set to true detaches any kernel driver bound to the
                        // interface; if the claim is refused, the new connection is closed and the
                        // method returns false.
                        if (usbDeviceConnection.claimInterface(usbInterface, true)) {
                            LogUtils.getInstance().log(Log.DEBUG, TAG, "找到接口");
                            connection = usbDeviceConnection;
                            JUsbService.device = device;

                            findEndpoints(usbInterface);

                            return true;
                        } else {
                            usbDeviceConnection.close();
                        }
                    }
                    return false;
                } else {
                    LogUtils.getInstance().log(Log.DEBUG, TAG, "是否有权限？ = " + usbManager.hasPermission(device));
                    // The grant is delivered asynchronously as the custom permission broadcast,
                    // but here the thread just sleeps one second and re-checks hasPermission, so a
                    // user who answers the dialog later than that gets connectFail.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(SdkConfig.getContext(), 0, new Intent("com.dornemex.youshang.action.USB_PERMISSION"), 0);//通知USB使用权
                    usbManager.requestPermission(device, pendingIntent);
                    try {
                        Thread.sleep(1000);//wait for permission
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!usbManager.hasPermission(device)) {
                        LogUtils.getInstance().log(Log.ERROR, TAG, "没有usb设备权限");
                        return false;
                    }
                    // permission granted: go round again and open the device
                }
            } else {
                LogUtils.getInstance().log(Log.ERROR, TAG, "没有找到usb通讯接口");
                return false;
            }
        }
        LogUtils.getInstance().log(Log.ERROR, TAG, "没有找到相应的slave设备");

        return false;
    }

    private static void findEndpoints(UsbInterface usbInterface) {
        if (usbInterface == null) return;
        // Only the direction is tested, not the transfer type; if several endpoints share a
        // direction, the last one in index order is kept.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if ((usbInterface.getEndpoint(i).getDirection()) == UsbConstants.USB_DIR_IN) {
                inEndpoint = usbInterface.getEndpoint(i);
            } else if ((usbInterface.getEndpoint(i).getDirection()) == UsbConstants.USB_DIR_OUT) {
                outEndpoint = usbInterface.getEndpoint(i);
            }
        }
    }


    /**
     * send data
     *
     * @param data data
     * @return JErrorMsg
     */
    public final synchronized JErrorMsg sendData(byte[] data) {

        // Returns null on success, or a JErrorMsg describing the first problem found.
        if (data == null) return new JErrorMsg(PrinterErrorMessages.PARAM, "打印数据不能为空");

        if (outEndpoint == null) {
            LogUtils.getInstance().log(Log.ERROR, TAG, "打印设置异常：epoutEndpoint == null");
            return new JErrorMsg(PrinterErrorMessages.PRINTER_STATUS_ERROR, "找不到打印输出端口epoutEndpoint");
        }
        if (connection != null) {
            LogUtils.getInstance().log(Log.INFO, TAG, "发送数据的Sendbytes.length:" + data.length);
            byte[] tep1;
            // Data goes out in 500-byte slices, one bulkTransfer each with a 4000 ms timeout. The
            // loop runs length/500 + 1 times: for 1200 bytes, pages is 2 and the requested ranges
            // are 0–500, 500–1000 and 1000–1500. The last range always reaches past the end of the
            // data, so its size depends on ByteUtils.copyOfRange.
            int pages = data.length / 500;
            for (int i = 0; i < pages + 1; i++) {
                tep1 = ByteUtils.copyOfRange(data, i * 500, 500 * (i + 1));
                // A failed transfer (ret < 0), e.g. the printer was unplugged, ends the job.
                int ret = connection.bulkTransfer(outEndpoint, tep1, tep1.length, 4000);
                LogUtils.getInstance().log(Log.INFO, TAG, "发送数据的ret:" + ret);
                if (ret < 0) return new JErrorMsg(PrinterErrorMessages.PRINT_ERROR, "USB发送数据失败");
            }
        }
        return null;
    }

    static final class UsbServiceHandler extends Handler {

        public UsbServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            // Message 103 is the connect request posted by connect(); its obj is the JPrinter to
            // look for.
            if (message.what == 103) {
                JPrinter printer = (JPrinter) message.obj;
                findAndConnect(printer);
            }
        }
    }

    /**
     * Exactly one of these methods is invoked per connect request, on the usb handler thread,
     * unless no callback is set, in which case none is invoked.
     */
    public interface IConnectCallback {

        void noSupportUSBDevice();

        void connectFail();

        void connectSuccess();
    }


}
