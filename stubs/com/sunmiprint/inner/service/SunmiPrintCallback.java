// Stand-in for the Sunmi built-in printer's result callback.
package com.sunmiprint.inner.service;

public interface SunmiPrintCallback {
    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);

    void onPrintResult(int code, String msg);
}
