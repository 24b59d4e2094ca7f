package com.dornemex.jdy.sdk.printer.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts through SdkConfig's context, always on the main thread, so printers and screens can
 * call it from any thread.
 */
public final class ToastHelper {
    private static volatile ToastHelper instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ToastHelper getInstance() {
        if (instance == null) {
            instance = new ToastHelper();
        }
        return instance;
    }

    public void show(int resId) {
        show(SdkConfig.getContext().getString(resId));
    }

    public void show(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(SdkConfig.getContext(), message, Toast.LENGTH_SHORT);
                ToastUtils.applyToastFix(toast);
                toast.show();
            }
        });
    }
}
