/*
 * Sends a print job's text data to a network printer over a raw TCP socket. The shared instance
 * reads the job from getPrintData(), connects to the printer's IP and port, and writes each text
 * detail once per requested copy in chunks of up to 500 bytes. Any exception ends the job with one
 * onFail call; otherwise onSuccess runs after all bytes are written.
 */
package com.dornemex.jdy.sdk.printer.kingdeeprint4;

import com.dornemex.jdy.sdk.printer.base.JBasePrinter;
import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.model.JPrintData;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.utils.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketPrinter extends JBasePrinter {

    private static volatile SocketPrinter instance;
    private static final String TAG = "a";

    /**
     * Lazily creates the one shared instance; the method lock keeps two threads from each building
     * one.
     */
    public static synchronized SocketPrinter getInstance() {
        if (instance == null) {
            instance = new SocketPrinter();
        }
        return instance;
    }

    @Override
    public void connectAndPrint() {
        String errMsg = "";
        // Default code for every failure except bad parameters, which the IllegalArgumentException
        // branch replaces with PARAM.
        int errCode = PrinterErrorMessages.PRINTER_STATUS_ERROR;
        Socket socket = null;

        OutputStream os = null;
        JPrintData data = getPrintData();
        try {
            socket = new Socket();
            // A null or non-numeric port makes parseInt throw NumberFormatException, and a null IP
            // or a port outside 0 to 65535 makes InetSocketAddress throw; both are
            // IllegalArgumentException and so report PARAM.
            SocketAddress sAddress = new InetSocketAddress(data.getPrinter().getNetworkIp(), Integer.parseInt(data.getPrinter().getNetworkPort()));
            socket.connect(sAddress);
            os = socket.getOutputStream();//在连接成功的状态下，获取打印机输出流

            // 每次写入的最大字节数
            final int pagesize = 500;
            for (JPrintInfo info : data.getDatas()) {
                // 打印张数
                int count = info.getTimes();

                for (int c = 0; c < count; c++) {

                    for (JPrintDetail detail : info.getDetails()) {
                        if ("text".equals(detail.getDataType())) {
                            byte[] uint8Array = decodeData(detail);
                            // One pass more than the full pages: for 1200 bytes len is 2, so
                            // ranges 0-500, 500-1000 and 1000-1500 are requested, the last
                            // reaching past the array end.
                            int len = uint8Array.length / pagesize;
                            for (int i = 0; i < len + 1; i++) {
                                byte[] sameToPrint = ByteUtils.copyOfRange(uint8Array, i * pagesize, (i + 1) * pagesize);
                                os.write(sameToPrint, 0, sameToPrint.length);
                                os.flush();
                            }
                        }
                    }

                }
            }
        } catch (IllegalArgumentException e) {
            errCode = PrinterErrorMessages.PARAM;
            errMsg = e.toString();
        } catch (Exception e) {
            errMsg = e.toString();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }

        }

        // Success is judged only by errMsg being empty; Throwable.toString always holds the class
        // name, so any caught exception counts as a failure.
        if (errMsg.length() > 0) {
            onFail(errCode, errMsg);
        } else {
            onSuccess();
        }
    }
}
