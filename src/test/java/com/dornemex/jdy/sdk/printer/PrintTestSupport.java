/*
 * Shared helpers for the print tests. awaitOnMainLooper runs the main looper, as the app's main
 * thread would, while waiting for a listener result. receive captures the bytes one client sends
 * to a ServerSocket. A network test starts receive before sending a job, then waits on both.
 */
package com.dornemex.jdy.sdk.printer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Runs the main looper, as the app's main thread would, until a result arrives (10 s at most). */
public final class PrintTestSupport {
    public static <T> T awaitOnMainLooper(BlockingQueue<T> results) throws InterruptedException {
        // Wall-clock deadline of 10 s from the first call.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Idling runs the callbacks the SDK posted to the main thread, and they may add a
            // result. The 50 ms poll then gives background threads time before the next idle.
            shadowOf(Looper.getMainLooper()).idle();
            T result = results.poll(50, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no result within 10 s");
    }

    /** What one client sends to the server until it closes. */
    public static CompletableFuture<byte[]> receive(ServerSocket server) {
        return CompletableFuture.supplyAsync(() -> {
            // accept blocks until the SDK connects. Only one client is ever accepted.
            try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Reads until end of stream, so the future completes only once the client closes
                // or shuts down its output.
                in.transferTo(bytes);
                return bytes.toByteArray();
            } catch (Exception e) {
                // Wraps checked exceptions, so the caller's get fails with an ExecutionException.
                throw new RuntimeException(e);
            }
        });
    }
}
