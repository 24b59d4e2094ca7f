/*
 * Keeps one Bluetooth RFCOMM connection to a printer and streams bytes to it. connect checks, on
 * the caller's thread, whether the requested device is already connected; otherwise it posts a
 * connect request to a dedicated "bluetooth" HandlerThread. There ConnectHandler opens the socket,
 * stores the socket and streams in static fields, and reports through the IConnectCallback saved
 * by the latest connect. print writes to that shared output stream on the caller's thread. On an
 * IOException it tears down the socket, streams, thread and singleton, so the next getInstance
 * builds a fresh service.
 */
package com.dornemex.jdy.sdk.printer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dornemex.jdy.sdk.printer.utils.ByteUtils;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 蓝牙连接的工具类
 */
public class JBluetoothService {
    public final static String LOG_TAG = "JBluetoothService";
    public static final byte[] initPacket = {0x02, 0x00, 0x16, -97, 0x00, 0x00, 0x07, 0x4D, 0x41, 0x4E, 0x41, 0x47, 0x45, 0x52, -97, 0x01, 0x00, 0x01, 0x01, 0x03, 0x40};
    private static JBluetoothService instance;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BluetoothSocket socket;
    private static OutputStream outputStream;
    private static InputStream inputStream;
    private static ConnectHandler handler;
    private static HandlerThread handlerThread;
    public String setPinMethodName;
    public String createBondMethodName;
    /**
     * Replaced on every connect, so results go to whichever caller connected last; package-private
     * so ConnectHandler can read it.
     */
    IConnectCallback callback;
    final String[] featureNames;
    /**
     * featureNames and commandBytes are laid out index by index, each holding 14 entries.
     */
    public final byte[][] commandBytes;

    private JBluetoothService() {
        //无参构造中定义参数初始值
        setPinMethodName = "setPin";
        createBondMethodName = "createBond";
        featureNames = new String[]{"复位打印机", "居中对齐", "标准ASCII字体", "压缩ASCII字体", "字体不放大", "宽高加倍", "取消加粗模式", "选择加粗模式", "取消倒置打印", "选择倒置打印", "取消黑白反显", "选择黑白反显", "取消顺时针旋转90°", "选择顺时针旋转90°"};
        commandBytes = new byte[][]{
                {27, 64},
                {27, 97, 1},
                {27, 77, 0},
                {27, 77, 1},
                {29, 33, 0},
                {29, 33, 17},
                {27, 69, 0},
                {27, 69, 1},
                {27, 123, 0},
                {27, 123, 1},
                {29, 66, 0},
                {29, 66, 1},
                {27, 86, 0},
                {27, 86, 1}};

        // Started in the constructor and kept until print's error path quits it; connection work
        // and callbacks run on its looper, off the caller's thread.
        handlerThread = new HandlerThread("bluetooth");
        handlerThread.start();
        handler = new ConnectHandler(handlerThread.getLooper());
    }

    //单例
    public synchronized static JBluetoothService getInstance() {
        if (instance == null) {
            instance = new JBluetoothService();
        }
        return instance;
    }

    public final synchronized void connect(BluetoothDevice device, Object dataTag, IConnectCallback callback) {
        // A null device or data tag returns before startConnect, so the caller gets no callback at
        // all.
        if (device == null || dataTag == null) return;

        this.callback = callback;
        // Runs synchronously on the caller's thread, before any connection work.
        callback.startConnect();

        try {
            // Three cases: with no live socket, a new connection starts directly; a live socket to
            // the same device skips reconnecting; a live socket to another device is closed, along
            // with its streams, before reconnecting.
            if (socket == null || !socket.isConnected()
                    || socket.getRemoteDevice() == null) {
                LogUtils.getInstance().log(Log.INFO, "JLogUtils", "设备未连接");
            } else if (socket.getRemoteDevice().equals(device)) {
                LogUtils.getInstance().log(Log.INFO, LOG_TAG, "already connected");
                // Posted rather than called directly, so onConnect runs on the handler thread just
                // as it does after a fresh connection.
                handler.sendMessage(handler.obtainMessage(13));
                return;
            } else {
                LogUtils.getInstance().log(Log.INFO, LOG_TAG, "切换蓝牙设备");
                try {
                    // Each close has its own try, so one that throws still lets the others close
                    // and null their fields.
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                } catch (Exception e) {
                    LogUtils.getInstance().log(Log.ERROR, "JLogUtils", "BluetoothSocket.close() err=" + e.toString());
                }
                try {
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                } catch (Exception e) {
                    LogUtils.getInstance().log(Log.ERROR, "JLogUtils", "OutputStream.close() err=" + e.toString());
                }
                try {
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                } catch (Exception e) {
                    LogUtils.getInstance().log(Log.ERROR, "JLogUtils", "InputStream.close() err=" + e.toString());
                }
            }

            Message message = handler.obtainMessage();
            message.what = 10;
            message.obj = device;
            message.arg1 = 1;//1：通过UUID创建RFCOMM连接，否则通过反射创建
            handler.sendMessage(message);
        } catch (Exception e) {
            LogUtils.getInstance().log(Log.ERROR, LOG_TAG, "connect fail " + e.toString());
            this.callback.onConnectFail();
        }
    }

    /**
     * Sends the message in 500-byte slices, flushing after each; for a 1200-byte message index is
     * 2, so three slices are requested at 0–500, 500–1000 and 1000–1500. A null message or a null
     * stream is skipped silently, without an exception.
     */
    public static void print(byte[] message) throws IOException {
        LogUtils.getInstance().log(Log.DEBUG, LOG_TAG, "start to print...");
        try {
            if (message != null) {
                if (outputStream != null) {
                    int len = 500;
                    int size = message.length;
                    int index = size / len;
                    byte[] currentArrays;
                    for (int i = 0; i < index + 1; i++) {
                        currentArrays = ByteUtils.copyOfRange(message, i * len, (i + 1) * len);
                        outputStream.write(currentArrays, 0, currentArrays.length);
                        //强制发送
                        outputStream.flush();
                    }

                    LogUtils.getInstance().log(Log.DEBUG, LOG_TAG, "print success");
                }
            }
        } catch (IOException e) {
            //出错时释放连接和线程，下次重新创建
            if (handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
            }
            // Each close has its own try, so one that throws leaves nothing else open or kept.
            try {
                if (socket != null) socket.close();
            } catch (IOException e1) {
                LogUtils.getInstance().log(Log.DEBUG, LOG_TAG, e1.toString());
            }
            socket = null;
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e1) {
                LogUtils.getInstance().log(Log.DEBUG, LOG_TAG, e1.toString());
            }
            outputStream = null;
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e1) {
                LogUtils.getInstance().log(Log.DEBUG, LOG_TAG, e1.toString());
            }
            inputStream = null;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            // With instance null, the next getInstance runs the constructor again and gets a new
            // HandlerThread and handler, which the retry in BluetoothPrinter reaches through
            // getInstance.
            instance = null;
            // Rethrown so the caller can report or retry; BluetoothPrinter checks its text for
            // "broken pipe".
            throw e;
        }
    }

    /**
     * Runs on the "bluetooth" thread: message 10 opens a new connection and message 13 only
     * reports one that is already open. State is reached through getInstance because the class is
     * static.
     */
    static final class ConnectHandler extends Handler {
        public ConnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 10: {
                    //连接蓝牙设备
                    JBluetoothService manager = JBluetoothService.getInstance();

                    final BluetoothDevice device = (BluetoothDevice) message.obj;
                    // arg1 of 1 builds the socket from the SPP UUID; any other value calls
                    // createRfcommSocket by reflection with channel 11.
                    final boolean isCreateSocket = (message.arg1 == 1);
                    if (manager.callback != null) {
                        if (device == null) {
                            LogUtils.getInstance().log(Log.ERROR, LOG_TAG, "device == null ");
                            manager.callback.onConnectFail();
                        } else {
                            try {
                                LogUtils.getInstance().log(Log.DEBUG, LOG_TAG, "start to connect");

                                if (isCreateSocket) {
                                    // From SDK 10 the insecure variant is used, which does not
                                    // require an authenticated link key.
                                    if (Build.VERSION.SDK_INT >= 10) {
                                        socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                                    } else {
                                        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                                    }
                                } else {
                                    Method createSocket = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                                    socket = (BluetoothSocket) createSocket.invoke(device, 11);
                                }
                                // Blocks this thread for 500 ms, so queued messages wait behind
                                // it.
                                Thread.sleep(500L);

                                if (socket == null) {
                                    LogUtils.getInstance().log(Log.DEBUG, LOG_TAG, "mBluetoothSocket = null");

                                    manager.callback.onConnectFail();
                                } else {
                                    // Blocks until connected or throws; the streams are fetched
                                    // only after it returns.
                                    socket.connect();

                                    LogUtils.getInstance().log(Log.DEBUG, LOG_TAG, "connected = " + socket.isConnected());

                                    outputStream = socket.getOutputStream();
                                    inputStream = socket.getInputStream();

                                    // The callback runs here on the handler thread, so the whole
                                    // print loop finishes before the next message is handled.
                                    manager.callback.onConnect();
                                }
                            } catch (Exception e) {
                                // Reflection errors, an interrupted sleep and a failed
                                // socket.connect all end here with onConnectFail.
                                LogUtils.getInstance().log(Log.ERROR, LOG_TAG, "connect fail " + e.toString());
                                // The socket that could not connect is closed, not left open.
                                try {
                                    if (socket != null) socket.close();
                                } catch (IOException e1) {
                                    LogUtils.getInstance().log(Log.DEBUG, LOG_TAG, e1.toString());
                                }
                                socket = null;
                                manager.callback.onConnectFail();
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    //已连接同一设备
                    if (JBluetoothService.getInstance().callback != null) {
                        // Reports onConnect without touching the socket, relying on the live
                        // connection that connect already checked.
                        JBluetoothService.getInstance().callback.onConnect();
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * startConnect comes first, on the caller's thread; onConnect or onConnectFail follows on the
     * handler thread, unless connect itself throws.
     */
    public interface IConnectCallback {
        void startConnect();

        void onConnect();

        void onConnectFail();
    }
}
