package com.dornemex.jdy.sdk.printer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the main looper, as the app's main thread would, until a result arrives (10 s at most). */
public final class PrintTestSupport {
    public static <T> T awaitOnMainLooper(BlockingQueue<T> results) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = results.poll(50, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no result within 10 s");
    }
}
