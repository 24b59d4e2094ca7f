/*
 * Holds process-wide SDK state in static fields: the application Context, which PrefsStore and the
 * USB lookup depend on, the select and log listeners, and a lazily built print cache path.
 * setContext must run before those utilities are used; isInitialized only logs and reports whether
 * it has.
 */
package com.dornemex.jdy.sdk.printer.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dornemex.jdy.sdk.printer.listener.JPrinterLogListener;
import com.dornemex.jdy.sdk.printer.listener.JPrinterSelectListener;

import java.io.File;

public final class SdkConfig {

    private static Context context;
    private static JPrinterSelectListener printerListener;
    private static JPrinterLogListener logListener;
    private static String printCacheDirPath = "";

    public static void setContext(Context context) {
        SdkConfig.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static void setSelectListener(JPrinterSelectListener listener) {
        printerListener = listener;
    }

    public static JPrinterSelectListener getSelectListener() {
        return printerListener;
    }

    public static void setLogListener(JPrinterLogListener listener) {
        logListener = listener;
    }

    public static JPrinterLogListener getLogListener() {
        return logListener;
    }

    public static boolean isInitialized() {
        if (context == null) {
            LogUtils.getInstance().logError("aar had not init");
            return false;
        }
        return true;
    }

    /**
     * Builds "<app cache dir>/print" on first success and caches it; only the cache directory is
     * created, never the "print" folder. Failures return "" and are not cached, so a later call
     * retries.
     */
    public static String getPrintCacheDir() {
        if (context == null) {
            LogUtils.getInstance().logError("aar had not init");
            return "";
        }

        if (TextUtils.isEmpty(printCacheDirPath)) {
            File cacheDir = context.getCacheDir();
            if (cacheDir == null) {
                LogUtils.getInstance().logError("getCacheDir = null");
                return "";
            }
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            printCacheDirPath = cacheDir.getAbsolutePath() + File.separator + "print";
        }
        return printCacheDirPath;
    }

}
