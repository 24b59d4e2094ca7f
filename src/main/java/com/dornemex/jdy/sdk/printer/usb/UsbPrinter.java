/*
 * Prints a job over USB. connectAndPrint hands the job's JPrinter to JUsbService, and the
 * resulting callback either reports failure through onFail or, on success, sends the job's text
 * details through JUsbService.sendData. The job then finishes with onSuccess, or with onFail if a
 * send goes wrong.
 */
package com.dornemex.jdy.sdk.printer.usb;

import com.dornemex.jdy.sdk.printer.base.JBasePrinter;
import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.model.JErrorMsg;
import com.dornemex.jdy.sdk.printer.model.JPrintData;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.model.JPrinter;

import java.util.List;

/**
 * 用于支持USB打印机的打印
 * Description:Description: Usb打印机
 */
public class UsbPrinter extends JBasePrinter {

    /**
     * TAG
     */
    private static final String TAG = "a";
    /**
     * singleton instance
     */
    private static volatile UsbPrinter instance;

    /**
     * get instance
     *
     * @return UsbPrinter
     */
    public static synchronized UsbPrinter getInstance() {
        if (instance == null) instance = new UsbPrinter();
        return instance;
    }


    @Override
    public void connectAndPrint() {

        JPrintData jPrintData = getPrintData();

        JPrinter jPrinter = jPrintData.getPrinter();
        // getInstance() creates the handler thread that connect() posts to; the callbacks run on
        // that "usb" thread.
        JUsbService.getInstance().connect(jPrinter, new JUsbService.IConnectCallback() {
            @Override
            public final void noSupportUSBDevice() {
                onFail(PrinterErrorMessages.PRINTER_STATUS_ERROR, "没有检测到该USB设备");
            }

            @Override
            public final void connectFail() {
                onFail(PrinterErrorMessages.PRINTER_STATUS_ERROR, "无法连接打印机");
            }

            @Override
            public final void connectSuccess() {
                // getPrintData() is read again when the connection succeeds, instead of reusing
                // the value fetched at the start of connectAndPrint.
                sendPrintData(getPrintData());
            }
        });
    }


    private synchronized void sendPrintData(JPrintData jPrintData) {

        List<JPrintInfo> jPrintInfoList = jPrintData.getDatas();

        // Each JPrintInfo is sent getTimes() times in a row, and a count of zero or less sends
        // nothing for it. Only details whose type is "text" are decoded and sent; all others are
        // skipped. The first failed send reports its code and message and ends the job, so
        // onSuccess is called only if every send succeeded.
        for (JPrintInfo jPrintInfo : jPrintInfoList) {
            int time = jPrintInfo.getTimes();
            for (int i = 0; i < time; i++) {
                List<JPrintDetail> jPrintDetailList = jPrintInfo.getDetails();
                for (JPrintDetail jPrintDetail : jPrintDetailList) {
                    if ("text".equals(jPrintDetail.getDataType())) {
                        byte[] t = decodeData(jPrintDetail);
                        JErrorMsg jErrorMsg = JUsbService.getInstance().sendData(t);
                        if (jErrorMsg != null) {
                            onFail(jErrorMsg.getCode(), jErrorMsg.getMsg());
                            return;
                        }
                    }
                }
            }
        }
        onSuccess();
    }
}
