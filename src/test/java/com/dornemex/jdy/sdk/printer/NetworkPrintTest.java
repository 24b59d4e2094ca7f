/*
 * Sends one network print job to a loopback server socket and checks both ends of the flow. The
 * job holds a hex-encoded text entry and asks for two copies. The SDK connects to the server's
 * ephemeral port, and the test compares the raw bytes the server read with the expected text. The
 * listener writes into a queue that PrintTestSupport drains while idling the main looper, so the
 * recorded main=true flag shows which thread delivered the success callback.
 */
package com.dornemex.jdy.sdk.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.dornemex.jdy.sdk.printer.listener.JPrintResultListener;
import com.dornemex.jdy.sdk.printer.model.JPrintData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkPrintTest {

    @Test
    public void networkPrinterReceivesDecodedTextOncePerCopyAndListenerHearsSuccessOnMainThread() throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 1 is enough because only one
        // connection is expected. try-with-resources closes the server even when an assertion
        // fails.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Accepting starts before the job is sent, so the SDK's connection is read in the
            // background while the job runs.
            CompletableFuture<byte[]> received = PrintTestSupport.receive(server);
            JPrintManager manager = JPrintManager.getInstance();
            manager.init(RuntimeEnvironment.getApplication());

            // Two copies of hex 414243 are expected to arrive as ABCABC over the single connection
            // receive accepts. So each copy is decoded and written in turn, not once per job.
            JPrintData data = PrintFlowTest.job(PrintFlowTest.network(String.valueOf(server.getLocalPort())), 2,
                    PrintFlowTest.detail("text", "hex", "414243"));
            data.setTraceId("trace-1");
            data.setPrintDeviceId("device-1");
            // add throws once a bounded queue is full, and capacity 4 leaves room for a few
            // unexpected callbacks.
            BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
            manager.printMultiple(RuntimeEnvironment.getApplication(), data, new JPrintResultListener() {
                @Override
                public void onSucceed(String traceId, String printDeviceId) {
                    // Compares the current looper with the main looper. awaitOnMainLooper idles
                    // the main looper, so a callback posted there runs during the wait and reports
                    // true.
                    results.add("ok " + traceId + " " + printDeviceId + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
                }

                @Override
                public void onFailed(String traceId, String printDeviceId, int errorCode, String errorMsg) {
                    results.add("failed " + errorCode + " " + errorMsg);
                }
            });

            // receive completes only at end of stream, so this also requires the SDK to close the
            // socket, or shut down its output, after the last copy.
            assertArrayEquals("ABCABC".getBytes(), received.get(10, TimeUnit.SECONDS));
            assertEquals("ok trace-1 device-1 main=true", PrintTestSupport.awaitOnMainLooper(results));
        }
    }
}
