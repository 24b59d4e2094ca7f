/*
 * Base screen for choosing a printer. It reads the device id and connection type from its intent
 * and preloads the first printer already stored for that id. Subclasses record a new choice
 * through setPrinter. On destroy it hands the current printer to the SDK's select listener and
 * then reports the close.
 */
package com.dornemex.jdy.sdk.printer.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.dornemex.jdy.sdk.printer.JPrintManager;
import com.dornemex.jdy.sdk.printer.listener.JPrinterSelectListener;
import com.dornemex.jdy.sdk.printer.model.JPrinter;
import com.dornemex.jdy.sdk.printer.utils.PrinterUtils;
import com.dornemex.jdy.sdk.printer.utils.SdkConfig;
import com.dornemex.jdy.sdk.printer.utils.ToastHelper;

import java.util.List;

public abstract class JBasePrinterSelectActivity extends JBaseActivity {

    /**
     * Each screen keeps the id from its own intent.
     */
    String printDeviceId = "";
    /**
     * The first printer stored for printDeviceId, or null if none was found.
     */
    JPrinter printer = null;
    String printType = "bluetooth";//连接方式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (getIntent() != null) {
            // getStringExtra returns null when the extra is absent, and the empty check below
            // covers that case too.
            printDeviceId = getIntent().getStringExtra("KEY_PRINT_DEVICE_ID");
            // A missing extra keeps the "bluetooth" default.
            String type = getIntent().getStringExtra("KEY_PRINT_TYPE");
            if (type != null) printType = type;
            List<JPrinter> list = JPrintManager.getInstance().getPrinter(printDeviceId);
            if (list != null && list.size() > 0)
                printer = list.get(0);

        }
        // Without an id there is nothing to store a choice under, so the screen shows a toast and
        // closes.
        if (TextUtils.isEmpty(printDeviceId)) {
            ToastHelper.getInstance().show("printDeviceId must not be empty");
            finish();
        }
    }

    protected final void setPrinter(JPrinter printer) {
        // A null printer is ignored, which leaves the current selection and the stored data
        // unchanged.
        if (printer != null) {
            this.printer = printer;
            PrinterUtils.savePrinter(printDeviceId, printer);
        }
    }


    @Override
    protected void onDestroy() {
        JPrinterSelectListener listener = SdkConfig.getSelectListener();
        // onClose fires whether or not a printer was chosen; with no registered listener, nothing
        // is reported.
        if (listener != null) {
            if (this.printer != null)
                listener.onPrinterSelect(this.printer);
            listener.onClose();
        }
        super.onDestroy();
    }
}
