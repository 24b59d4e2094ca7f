/*
 * Prints a job on a printer reached through a serial device, and keeps one opened zqcom port
 * across jobs in the singleton. If the job's printer address differs from lastPrinter's,
 * connectAndPrint discards the held port by calling a() and clearing it. It then opens a new port
 * from the address if none is held, and only then calls writeDataToPort. Writing walks every data
 * entry, repeats its details getTimes() times, decodes each detail and sends it in 500-byte
 * chunks, flushing after each. The first write exception fails the job and stops it; otherwise
 * onSuccess is reported once at the end.
 */
package com.dornemex.jdy.sdk.printer.kingdeeprint2;

import android.util.Log;
import android.zqcom.zqcom;

import com.dornemex.jdy.sdk.printer.base.JBasePrinter;
import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.model.JPrinter;
import com.dornemex.jdy.sdk.printer.utils.ByteUtils;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;

import java.io.File;

/**
 * 串口打印
 */
public class ComPortPrinter extends JBasePrinter {

    private static final String TAG = "a";

    /**
     * Port opened for lastPrinter's address and kept open between jobs; null means no port is
     * held, and connectAndPrint then opens one.
     */
    private zqcom serialPort = null;

    /**
     * Printer whose address the held port was opened for; it is compared with the next job's
     * address to decide whether the port must be replaced.
     */
    private JPrinter lastPrinter;


    private static volatile ComPortPrinter instance;

    public static synchronized ComPortPrinter getInstance() {
        if(instance == null) {
            instance = new ComPortPrinter();
        }
        return instance;
    }

    @Override
    public void connectAndPrint() {
        JPrinter targetPrinter = getPrintData().getPrinter();

        // 已有连接且非目标打印机
        if(serialPort != null && lastPrinter != null && lastPrinter.getAddress() != null && !lastPrinter.getAddress().equals(targetPrinter.getAddress())) {
            if(serialPort != null) {
                serialPort.a();
                serialPort = null;
            }
        }

        // 无连接
        if(serialPort == null) {
            try {
                // The address is used as a device file path. If opening throws, the job is
                // reported as failed and serialPort stays null, so nothing is written.
                serialPort = new zqcom(new File(targetPrinter.getAddress()));
            } catch (Exception e) {
                serialPort = null;
                onFail(PrinterErrorMessages.PRINTER_STATUS_ERROR, "打开串口("+ targetPrinter.getAddress() +")失败：" + e.toString());
            }
        }

        // 判断连接结果
        if(serialPort != null) {
            // Recorded only once a port exists, so a failed open does not change which printer the
            // next job is compared against.
            lastPrinter = targetPrinter;
            writeDataToPort();
        }

    }

    /**
     * 打印数据
     */
    private synchronized void writeDataToPort() {
        LogUtils.getInstance().log(Log.INFO, TAG, "COM 打印");

        for(JPrintInfo printInfo: getPrintData().getDatas()) {
            for(int i=0; i<printInfo.getTimes(); i++) {

                for(JPrintDetail printDetail: printInfo.getDetails()) {
                    byte[] bsData = decodeData(printDetail);

                    final int iMaxData = 500;
                    int iDataLength = bsData.length;
                    // The chunk count is length / 500 + 1, so 1200 bytes give 3 chunks starting at
                    // 0, 500 and 1000.
                    int iTimes = iDataLength / iMaxData + 1;
                    for (int j = 0; j < iTimes; ++j) {
                        byte[] bsSubData = ByteUtils.copyOfRange(bsData, j * iMaxData, (j + 1) * iMaxData);
                        // With no port or no b, the chunk is skipped without error and the job
                        // still reaches onSuccess.
                        if (serialPort != null && serialPort.b != null) {
                            try {
                                serialPort.b.write(bsSubData);
                                serialPort.b.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.getInstance().log(Log.ERROR, TAG, "write err=" + e.toString());
                                // A failed chunk reports 1004 and ends the job. The broken port is
                                // closed, so the next job opens the device again.
                                onFail(PrinterErrorMessages.PRINT_ERROR, "Com打印失败：" + e.toString());
                                serialPort.a();
                                serialPort = null;
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Reached only if no chunk write threw.
        onSuccess();
    }

}
