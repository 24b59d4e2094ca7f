/*
 * On API levels from N up to but not including O, reaches by reflection into a Toast's internal TN
 * object and wraps its Handler in SafeToastHandler, so an exception thrown while the toast's
 * messages are dispatched is swallowed instead of propagating. Any reflection failure is ignored
 * and leaves the toast unchanged.
 */
package com.dornemex.jdy.sdk.printer.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastUtils {
    private static final String TAG = "m";

    public static void applyToastFix(Toast toast) {
        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.N && sdkInt < Build.VERSION_CODES.O) {
            try {
                Field jdn = Toast.class.getDeclaredField("mTN");
                ReflectionUtils.makeAccessible(jdn);
                Field mDField = jdn.getType().getDeclaredField("mHandler");
                ReflectionUtils.makeAccessible(mDField);
                Object object = jdn.get(toast);
                Handler originHandler = (Handler) mDField.get(object);
                // The no-arg Handler constructor binds the wrapper to the calling thread's Looper,
                // so messages sent through the replaced handler run there; on a thread without a
                // Looper construction fails and the catch below leaves the toast as it was.
                mDField.set(object, new SafeToastHandler(originHandler));
            } catch (Exception e) {
            }
        }

    }

    /**
     * 替换 Toast 的 Handler，如果 Toast 显示异常则捕获异常
     */
    static final class SafeToastHandler extends Handler {
        private Handler delegate;

        public SafeToastHandler(Handler delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void dispatchMessage(Message msg) {
            try {
                // Super dispatch ends in handleMessage, which runs the original handler's logic;
                // any exception from it is dropped here.
                super.dispatchMessage(msg);
            } catch (Exception e) {
                return;
            }
        }

        @Override
        public final void handleMessage(Message msg) {
            delegate.handleMessage(msg);
        }
    }
}
