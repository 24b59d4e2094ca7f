package com.dornemex.jdy.sdk.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.dornemex.jdy.sdk.printer.listener.JPrintResultListener;
import com.dornemex.jdy.sdk.printer.model.JPrintData;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.model.JPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkPrintTest {

    @Test
    public void networkPrinterReceivesDecodedTextOncePerCopyAndListenerHearsSuccessOnMainThread() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    return bytes.toByteArray();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            JPrintManager manager = JPrintManager.getInstance();
            manager.init(RuntimeEnvironment.getApplication());

            JPrinter printer = new JPrinter();
            printer.setType("network");
            printer.setNetworkIp("127.0.0.1");
            printer.setNetworkPort(String.valueOf(server.getLocalPort()));
            JPrintDetail detail = new JPrintDetail();
            detail.setDataType("text");
            detail.setEncryptionType("hex");
            detail.setData("414243");
            JPrintInfo info = new JPrintInfo();
            info.setTimes(2);
            info.setDetails(Collections.singletonList(detail));
            JPrintData data = new JPrintData();
            data.setTraceId("trace-1");
            data.setPrintDeviceId("device-1");
            data.setPrinter(printer);
            data.setDatas(Collections.singletonList(info));

            BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
            manager.printMultiple(RuntimeEnvironment.getApplication(), data, new JPrintResultListener() {
                @Override
                public void onSucceed(String traceId, String printDeviceId) {
                    results.add("ok " + traceId + " " + printDeviceId + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
                }

                @Override
                public void onFailed(String traceId, String printDeviceId, int errorCode, String errorMsg) {
                    results.add("failed " + errorCode + " " + errorMsg);
                }
            });

            assertArrayEquals("ABCABC".getBytes(), received.get(10, TimeUnit.SECONDS));
            assertEquals("ok trace-1 device-1 main=true", PrintTestSupport.awaitOnMainLooper(results));
        }
    }
}
