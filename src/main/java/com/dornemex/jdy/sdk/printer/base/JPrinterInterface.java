/*
 * Contract for a printer: init hands over the job and listener, connectAndPrint runs the job, and
 * openCashBox is optional, a no-op in JBasePrinter.
 */
package com.dornemex.jdy.sdk.printer.base;

import android.content.Context;

import com.dornemex.jdy.sdk.printer.listener.JPrintResultListener;
import com.dornemex.jdy.sdk.printer.model.JPrintData;

public interface JPrinterInterface {
    void init(Context context, JPrintData print, JPrintResultListener listener);

    void connectAndPrint();

    void openCashBox();
}
