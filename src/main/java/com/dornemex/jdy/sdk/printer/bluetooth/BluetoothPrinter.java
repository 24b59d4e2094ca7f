/*
 * Prints the current job to a bonded Bluetooth printer through one shared instance.
 * connectAndPrint checks the address in the job stored by init and finds the bonded device.
 * printOverBluetooth then asks JBluetoothService to connect. Once the connection is reported, it
 * sends the text details and reports success or failure through the base class. The print loop
 * runs inside the connect callback, so it runs on the service's handler thread.
 */
package com.dornemex.jdy.sdk.printer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.dornemex.jdy.sdk.printer.base.JBasePrinter;
import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;
import com.dornemex.jdy.sdk.printer.utils.PrinterUtils;

import java.util.Locale;

/**
 * 通过蓝牙连接打印
 */
public class BluetoothPrinter extends JBasePrinter {
    private static final String TAG = "a";
    private static volatile BluetoothPrinter instance;

    //单例
    public static synchronized BluetoothPrinter getInstance() {
        if (instance == null) {
            instance = new BluetoothPrinter();
        }
        return instance;
    }

    /**
     * needRetry allows one reconnect after a broken pipe; the retry passes false, so a second
     * broken pipe is reported as a failure instead of looping.
     */
    public final synchronized void printOverBluetooth(final BluetoothDevice device, final boolean needRetry) {

        JBluetoothService mBluetoothService = JBluetoothService.getInstance();

        mBluetoothService.connect(device, getPrintData(), new JBluetoothService.IConnectCallback() {
            public final void startConnect() {
            }

            public final void onConnect() {
                // Each JPrintInfo's text details are sent in order and the list is repeated
                // getTimes() times; for example, times 2 with details A and B sends A, B, A, B.
                // Details whose type is not "text" are skipped.
                for (JPrintInfo print : getPrintData().getDatas()) {
                    int times = print.getTimes();
                    for (int i = 0; i < times; i++) {
                        for (JPrintDetail detail : print.getDetails()) {
                            if ("text".equals(detail.getDataType())) {
                                byte[] bytes = decodeData(detail);

                                try {
                                    JBluetoothService.getInstance().print(bytes);
                                } catch (Exception e) {
                                    if (needRetry && e.toString().toLowerCase(Locale.ENGLISH).contains("broken pipe")) {
                                        //管道破裂时重连并重新打印一次
                                        LogUtils.getInstance().log(Log.ERROR, "JLogUtils", "管道破裂，尝试重新打印：" + e.toString());

                                        // The retry restarts the whole job from the first entry,
                                        // so anything sent before the pipe broke is printed again.
                                        printOverBluetooth(device, false);
                                        return;
                                    }

                                    onFail(PrinterErrorMessages.PRINT_ERROR, e.toString());
                                    return;
                                }
                            }
                        }
                    }
                }
                // Reached only after every write succeeded; each failure path above returns before
                // this line.
                onSuccess();
            }

            public final void onConnectFail() {
                onFail(PrinterErrorMessages.PRINTER_STATUS_ERROR);
            }
        });
    }

    @Override
    public void connectAndPrint() {
        // getPrintData() is set only by init, so init must have run first.
        final String address = getPrintData().getPrinter().getAddress();
        if (TextUtils.isEmpty(address)) {
            onFail(PrinterErrorMessages.PARAM, "蓝牙打印机地址不能为空");
            return;
        }
        BluetoothDevice device = PrinterUtils.getBondedDeviceByAddress(address);
        if (device == null) {
            onFail(PrinterErrorMessages.PRINTER_STATUS_ERROR, "打印机未进行蓝牙绑定");
            return;
        }

        printOverBluetooth(device, true);
    }
}
