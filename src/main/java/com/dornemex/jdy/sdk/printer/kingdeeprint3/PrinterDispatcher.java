/*
 * Chooses the built-in printer implementation for the current device and hands it the pending job.
 * Model groups are tested in a fixed order: AECR/APOS first, then the six special models, then K1
 * or K2, then aclas. The first match picks the printer. A device that matches none of them fails
 * with UNSUPPORT_INSIDE_PRINT.
 */
package com.dornemex.jdy.sdk.printer.kingdeeprint3;

import android.os.Build;

import com.dornemex.jdy.sdk.printer.base.JBasePrinter;
import com.dornemex.jdy.sdk.printer.base.JPrinterInterface;
import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.kingdeeprint3.kingdeeprint1.AclasPrinter;
import com.dornemex.jdy.sdk.printer.device.landi.LandiPrinter;
import com.dornemex.jdy.sdk.printer.device.sunmi.SunmiInnerPrinter;
import com.dornemex.jdy.sdk.printer.device.sunmi.SunmiPrinter;

/**
 * 打印转发类
 */
public class PrinterDispatcher extends JBasePrinter {

    private static final String TAG = "a";


    private static volatile PrinterDispatcher instance;

    public static synchronized PrinterDispatcher getInstance() {
        if(instance == null) {
            instance = new PrinterDispatcher();
        }
        return instance;
    }

    @Override
    public void connectAndPrint() {

        JPrinterInterface printer = null;
        DeviceModelChecker deviceChecker = DeviceModelChecker.getInstance();
        if(deviceChecker.isAecrOrApos()) {
            printer = LandiPrinter.getInstance();
        } else if(deviceChecker.isSpecialModel()) {
            printer = SunmiInnerPrinter.getInstance();
        } else {
            // K1 / K2 机型
            // K1/K2 results are cached in the checker's package-private fields, so Build.MODEL is
            // compared once per process.
            if(!deviceChecker.k1Checked) {
                deviceChecker.k1Checked = true;
                deviceChecker.k1Model = "K1".equalsIgnoreCase(Build.MODEL);
            }
            // K2 is compared only when the model is not K1; on a K1 device, k2Checked stays unset.
            boolean isKModel = deviceChecker.k1Model;
            if(!isKModel) {
                if(!deviceChecker.k2Checked) {
                    deviceChecker.k2Checked = true;
                    deviceChecker.k2Model = "K2".equalsIgnoreCase(Build.MODEL);
                }
                isKModel = deviceChecker.k2Model;
            }
            if(isKModel) {
                printer = SunmiPrinter.getInstance();
            } else if(deviceChecker.isAclas()) {
                printer = AclasPrinter.getInstance();
            }
        }

        if(printer != null) {
            // init runs first, so the delegate receives this dispatcher's context, print data and
            // listener before its connectAndPrint is called.
            printer.init(getContext(), getPrintData(), getListener());
            printer.connectAndPrint();
        } else {
            // Reached for any model outside the four groups; no printer is initialized.
            onFail(PrinterErrorMessages.UNSUPPORT_INSIDE_PRINT);
        }
    }
}
