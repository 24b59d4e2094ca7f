/*
 * Filters Android log output through a global on/off switch and a minimum level, then passes each
 * message that gets through to the log listener held by SdkConfig. All state and all methods are
 * static, so the object from getInstance only serves as a handle for calling them.
 */
package com.dornemex.jdy.sdk.printer.utils;

import android.text.TextUtils;
import android.util.Log;

public final class LogUtils {
    private static final String TAG = "JLogUtils";

    private static boolean isDebug = true;
    /**
     * Minimum level that is emitted; with the default Log.ERROR, INFO and DEBUG calls are dropped
     * until setLevel lowers it.
     */
    private static int filterLevel = Log.ERROR;

    private static volatile LogUtils instance;

    public synchronized static LogUtils getInstance() {
        if (instance == null) {
            instance = new LogUtils();
        }
        return instance;
    }


    public static void setLevel(int level) {
        filterLevel = level;
    }

    public static void setEnabled(boolean isDebug) {
        LogUtils.isDebug = isDebug;
    }

    public static void log(int level, String tag, String msg) {
        if (!isDebug) {
            return;
        }
        // A null message becomes "", so the Log calls and the listener never receive null.
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        // Levels other than INFO, DEBUG and ERROR that pass the filter, such as WARN, are written
        // with Log.v.
        if (filterLevel <= level) {
            if (level == Log.INFO) {
                Log.i(tag, msg);
            }
            else if (level == Log.DEBUG) {
                Log.d(tag, msg);
            }
            else if (level == Log.ERROR) {
                Log.e(tag, msg);
            }
            else {
                Log.v(tag, msg);
            }
            // The listener only sees messages that passed both the switch and the level filter.
            if (SdkConfig.getLogListener() != null) {
                SdkConfig.getLogListener().log(level, tag, msg);
            }
        }
    }

    public static void logError(String msg) {
        log(Log.ERROR, TAG, msg);
    }

}
