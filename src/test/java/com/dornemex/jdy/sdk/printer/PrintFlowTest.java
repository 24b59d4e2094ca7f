/*
 * Exercises JPrintManager's print entry points against each transport: a loopback socket for
 * network printers, a regular file for serial ports, and Robolectric shadows for Bluetooth, USB
 * and the system print service. The static helpers detail, job, printer and network build request
 * objects, and the other test classes reuse them. Each test sends jobs through printMultiple or
 * printData with the shared listener, which turns every callback into a string in results.
 * result() then idles the main looper until one entry arrives, so a test checks one outcome per
 * job in call order. Several shadows keep static fields that a test reads or toggles directly.
 */
package com.dornemex.jdy.sdk.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.print.PageRange;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.util.Log;
import android.zqcom.zqcom;

import com.dornemex.jdy.sdk.printer.bluetooth.JBluetoothService;
import com.dornemex.jdy.sdk.printer.kingdeeprint2.ComPortPrinter;
import com.dornemex.jdy.sdk.printer.kingdeeprint4.SocketPrinter;
import com.dornemex.jdy.sdk.printer.listener.JPrintResultListener;
import com.dornemex.jdy.sdk.printer.model.JPrintData;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.model.JPrinter;
import com.dornemex.jdy.sdk.printer.usb.JUsbService;
import com.dornemex.jdy.sdk.printer.utils.PrinterUtils;
import com.dornemex.jdy.sdk.printer.utils.SdkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** JPrintManager's print flow as the app calls it, to the bytes at the printer end. */
@RunWith(RobolectricTestRunner.class)
public class PrintFlowTest {
    /**
     * The manager is a process-wide singleton, so the state one test sets on it (context, log
     * settings, cached connections) is what the next call sees.
     */
    private final JPrintManager manager = JPrintManager.getInstance();
    /**
     * Unbounded, so a callback never blocks or fails on add. Success entries read "ok traceId",
     * failures read "code message".
     */
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final JPrintResultListener listener = new JPrintResultListener() {
        @Override
        public void onSucceed(String traceId, String printDeviceId) {
            results.add("ok " + traceId);
        }

        @Override
        public void onFailed(String traceId, String printDeviceId, int errorCode, String errorMsg) {
            results.add(errorCode + " " + errorMsg);
        }
    };

    @Before
    public void init() {
        // Runs before every test. requestsThatCannotPrintReportTheirCode also calls it directly to
        // restore the context it clears.
        manager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds one entry of a job. The tests use the types text, pdf and image; the encryptions hex
     * and base64; and empty or unknown encryptions for the fallback cases.
     */
    static JPrintDetail detail(String type, String encryption, String data) {
        JPrintDetail detail = new JPrintDetail();
        detail.setDataType(type);
        detail.setEncryptionType(encryption);
        detail.setData(data);
        return detail;
    }

    /**
     * Builds a job whose single JPrintInfo holds all the given details and the copy count. The
     * trace id t1 and device id d1 are fixed, which is why success reads "ok t1". The details go
     * into a mutable ArrayList. Passing a null printer makes the SDK fall back to the printer
     * saved for the job's device id, as
     * printDataSendsAnEntrysOwnDataAsHexTextToThePrinterSavedForItsId shows.
     */
    static JPrintData job(JPrinter printer, int times, JPrintDetail... details) {
        JPrintInfo info = new JPrintInfo();
        info.setTimes(times);
        info.setDetails(new ArrayList<>(List.of(details)));
        JPrintData data = new JPrintData();
        data.setTraceId("t1");
        data.setPrintDeviceId("d1");
        data.setPrinter(printer);
        data.setDatas(Collections.singletonList(info));
        return data;
    }

    static JPrinter printer(String type, String address) {
        JPrinter printer = new JPrinter();
        printer.setType(type);
        printer.setAddress(address);
        return printer;
    }

    /**
     * A network printer is reached by IP and port, and the address stays empty. The port is a
     * string, so a non-numeric value such as "ninety" can reach the SDK's parsing.
     */
    static JPrinter network(String port) {
        JPrinter printer = printer("network", "");
        printer.setNetworkIp("127.0.0.1");
        printer.setNetworkPort(port);
        return printer;
    }

    private String result() throws InterruptedException {
        return PrintTestSupport.awaitOnMainLooper(results);
    }

    @Test
    public void requestsThatCannotPrintReportTheirCode() throws Exception {
        // With the context cleared, even an otherwise valid network job fails with 1005. init()
        // then restores the context for the remaining cases.
        SdkConfig.setContext(null);
        manager.printMultiple(null, job(network("1"), 1), listener);
        assertEquals("1005 AAR未初始化", result());
        init();
        manager.printMultiple(null, null, listener);
        assertEquals("1001 打印请求参数不能为空", result());
        // The job has no printer and its device id has nothing saved for it, so there is no
        // printer to fall back to and the result is 1002.
        JPrintData unsaved = job(null, 1);
        unsaved.setPrintDeviceId("never-saved");
        manager.printMultiple(null, unsaved, listener);
        assertEquals("1002 未设置打印机", result());
        // An unrecognised type is reported as 1001, with the type quoted in the message.
        manager.printMultiple(null, job(printer("fax", ""), 1), listener);
        assertEquals("1001 printer type \"fax\" 不可识别", result());
    }

    @Test
    public void printDataSendsAnEntrysOwnDataAsHexTextToThePrinterSavedForItsId() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<byte[]> received = PrintTestSupport.receive(server);
            // The printer is saved under saved-1 and the job carries none, so the bytes reach this
            // server only through the saved lookup.
            PrinterUtils.savePrinter("saved-1", network(String.valueOf(server.getLocalPort())));
            JPrintData data = job(null, 1);
            data.setPrintDeviceId("saved-1");
            // The data goes on the JPrintInfo itself, with no details, and is decoded as hex: 4142
            // arrives as AB.
            data.getDatas().get(0).setData("4142");
            manager.printData(null, data, listener);
            assertArrayEquals("AB".getBytes(), received.get(10, TimeUnit.SECONDS));
            assertEquals("ok t1", result());
        }
    }

    @Test
    public void networkPrinterErrors() throws Exception {
        int closedPort;
        // Binds and immediately closes a server, so the port was free a moment ago and a
        // connection to it is most likely refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }
        manager.printMultiple(null, job(network(String.valueOf(closedPort)), 1, detail("text", "", "x")), listener);
        // A refused connection is code 1003, with the exception's class name in the message.
        assertTrue(result().startsWith("1003 无法连接打印机：java.net.ConnectException"));
        manager.printMultiple(null, job(network("ninety"), 1, detail("text", "", "x")), listener);
        // A port that is not a number surfaces as 1001, with the NumberFormatException in the
        // message.
        assertTrue(result().startsWith("1001 接口参数错误：java.lang.NumberFormatException"));
    }

    @Test
    public void decodeDataKnowsBase64HexAndPlainGb2312() throws Exception {
        // Calls the decoder directly on the singleton, with no connection involved.
        SocketPrinter printer = SocketPrinter.getInstance();
        assertArrayEquals("ABC".getBytes(), printer.decodeData(detail("text", "base64", "QUJD")));
        // Odd-length hex: ABC becomes 0x0A 0xBC, so the first digit is read as if it had a leading
        // zero.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, printer.decodeData(detail("text", "hex", "ABC")));
        // An empty encryption means the text itself is encoded as GB2312 bytes.
        assertArrayEquals("打印".getBytes("GB2312"), printer.decodeData(detail("text", "", "打印")));
        // An unknown encryption and invalid hex both yield an empty array instead of an exception.
        assertEquals(0, printer.decodeData(detail("text", "rot13", "ABC")).length);
        assertEquals(0, printer.decodeData(detail("text", "hex", "zz")).length);
    }

    @Test
    public void serialPrinterWritesEveryCopyToTheDeviceFile() throws Exception {
        // The serial printer's address is the path of a regular temp file, so the bytes written
        // can be read back afterwards.
        File device = File.createTempFile("ttyS", null);
        manager.printMultiple(null, job(printer("com", device.getPath()), 2, detail("text", "hex", "1B40")), listener);
        assertEquals("ok t1", result());
        // Two copies of 1B40 give the two bytes twice, four in all.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x40}, Files.readAllBytes(device.toPath()));

        // Fetches the port object ComPortPrinter keeps from the last job and closes its b, so the
        // next write through the kept port fails.
        zqcom unplugged = ReflectionHelpers.getField(ComPortPrinter.getInstance(), "serialPort");
        unplugged.b.close();
        manager.printMultiple(null, job(printer("com", device.getPath()), 2, detail("text", "hex", "1B40")), listener);
        // The failed write is reported as 1004.
        assertTrue(result().startsWith("1004 打印异常：Com打印失败"));
        // The next job must succeed, so the failed port was not kept. The file then holds 4 bytes
        // from the first job plus 2 from this one, 6 in all, which also shows the failed job wrote
        // nothing.
        manager.printMultiple(null, job(printer("com", device.getPath()), 1, detail("text", "hex", "1B40")), listener);
        assertEquals("the next job opens the port again", "ok t1", result());
        assertEquals(6, device.length());

        // A directory cannot be opened as a port, so the job fails at connect with 1003 and the
        // path in the message.
        File folder = Files.createTempDirectory("not-a-port").toFile();
        manager.printMultiple(null, job(printer("com", folder.getPath()), 1, detail("text", "hex", "1B40")), listener);
        assertTrue(result().startsWith("1003 无法连接打印机：打开串口(" + folder.getPath() + ")失败"));
    }

    /** A Bluetooth socket whose close fails, as a dropped link's can. */
    @Implements(BluetoothSocket.class)
    public static class UnclosableBluetoothSocket extends ShadowBluetoothSocket {
        /**
         * Every close throws, so the SDK's path for discarding a broken socket must cope with a
         * close that fails.
         */
        @Implementation
        protected void close() throws IOException {
            throw new IOException("close failed");
        }
    }

    @Test
    @Config(shadows = UnclosableBluetoothSocket.class)
    public void bluetoothPrinterSendsToTheBondedDeviceAndReusesItsSocket() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The adapter is enabled and only 00:11:22:33:44:55 is bonded. The unbonded address
        // further down is rejected for that reason.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));

        manager.printMultiple(null, job(printer("bluetooth", "00:11:22:33:44:55"), 1, detail("text", "hex", "4142")), listener);
        assertEquals("ok t1", result());
        // The static socket is read after the first job, so the second job can be checked to keep
        // the same instance.
        BluetoothSocket socket = ReflectionHelpers.getStaticField(JBluetoothService.class, "socket");
        manager.printMultiple(null, job(printer("bluetooth", "00:11:22:33:44:55"), 1, detail("text", "hex", "43")), listener);
        assertEquals("ok t1", result());
        assertEquals("the second job reuses the socket", socket, ReflectionHelpers.getStaticField(JBluetoothService.class, "socket"));
        // Both jobs wrote into the same sink in order, AB then C, so reading 3 bytes gives ABC.
        byte[] sent = new byte[3];
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals("ABC".getBytes(), sent);

        // Closing the sink makes the next write fail with 1004. The job after it still succeeds,
        // so the broken socket was dropped and a new one opened even though its close throws.
        shadowOf(socket).getOutputStreamSink().close();
        manager.printMultiple(null, job(printer("bluetooth", "00:11:22:33:44:55"), 1, detail("text", "hex", "44")), listener);
        assertTrue(result().startsWith("1004 "));
        manager.printMultiple(null, job(printer("bluetooth", "00:11:22:33:44:55"), 1, detail("text", "hex", "45")), listener);
        assertEquals("a broken socket is dropped even when it won't close", "ok t1", result());

        // An address that is not bonded fails at connect with 1003. An empty address is rejected
        // as a parameter error, 1001.
        manager.printMultiple(null, job(printer("bluetooth", "66:77:88:99:AA:BB"), 1, detail("text", "", "x")), listener);
        assertEquals("1003 无法连接打印机：打印机未进行蓝牙绑定", result());
        manager.printMultiple(null, job(printer("bluetooth", ""), 1, detail("text", "", "x")), listener);
        assertEquals("1001 接口参数错误：蓝牙打印机地址不能为空", result());
    }

    /**
     * Builds a UsbDevice with one configuration holding one printer-class interface with a bulk IN
     * endpoint (0x81) and a bulk OUT endpoint (0x01). The endpoints and interfaces are attached
     * through ReflectionHelpers.
     */
    static UsbDevice usbDevice(String manufacturer, String product, String serial) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        ReflectionHelpers.callInstanceMethod(usbInterface, "setEndpoints",
                ReflectionHelpers.ClassParameter.from(Parcelable[].class, new Parcelable[]{in, out}));
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        ReflectionHelpers.callInstanceMethod(configuration, "setInterfaces",
                ReflectionHelpers.ClassParameter.from(Parcelable[].class, new Parcelable[]{usbInterface}));
        // The serial is embedded in the device path so each device gets a distinct name, and it is
        // also passed as the serial number.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + serial, 0x0416, 0x5011, 0, 0, 0, manufacturer, product, "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // A null serial makes reading it throw SecurityException.
                        // PrinterSettingsTest uses this for a device that must still be listed
                        // without its serial.
                        if (serial == null) {
                            throw new SecurityException("no permission for the device");
                        }
                        return serial;
                    }
                });
    }

    /** A USB connection that keeps whether it was closed and fails its transfers once unplugged. */
    @Implements(UsbDeviceConnection.class)
    public static class UnpluggableUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Collects every connection whose close was called. It is static, so it fills up across
         * jobs and is never cleared here.
         */
        static final List<UsbDeviceConnection> closed = new ArrayList<>();
        /**
         * When set by the test, every bulk transfer returns -1, which the SDK reports as a failed
         * send.
         */
        static boolean unplugged;
        @RealObject
        UsbDeviceConnection real;

        @Implementation
        protected void close() {
            closed.add(real);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return unplugged ? -1 : super.bulkTransfer(endpoint, buffer, length, timeout);
        }
    }

    @Test
    @Config(shadows = UnpluggableUsbConnection.class)
    public void usbPrinterFoundByNameAndSerialGetsTheBytesByBulkTransfer() throws Exception {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Both devices have the same manufacturer and product, so only the address SN-1 tells them
        // apart. SN-2 is added first, so picking the first device that merely matches by name
        // would be caught.
        UsbDevice device = usbDevice("ACME", "Receipt", "SN-1");
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("ACME", "Receipt", "SN-2"), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        JPrinter printer = printer("usb", "SN-1");
        // The name is manufacturer and product joined by a space, the same form the USB search
        // list returns.
        printer.setName("ACME Receipt");

        manager.printMultiple(null, job(printer, 2, detail("text", "hex", "1D56")), listener);
        assertEquals("ok t1", result());
        UsbDeviceConnection connection = ReflectionHelpers.getStaticField(JUsbService.class, "connection");
        byte[] sent = new byte[4];
        // Two copies of 1D56 arrive as four bytes in the connection's outgoing data.
        shadowOf(connection).readOutgoingData(sent);
        assertArrayEquals(new byte[]{0x1D, 0x56, 0x1D, 0x56}, sent);

        // Makes the next bulk transfer fail, which is reported as 1004.
        UnpluggableUsbConnection.unplugged = true;
        manager.printMultiple(null, job(printer, 1, detail("text", "hex", "1D56")), listener);
        assertEquals("1004 打印异常：USB发送数据失败", result());
        UnpluggableUsbConnection.unplugged = false;
        // The connection stored by the first job was closed when the next job connected.
        assertTrue("each job's connect closes the last connection", UnpluggableUsbConnection.closed.contains(connection));

        printer.setAddress("SN-3");
        manager.printMultiple(null, job(printer, 1, detail("text", "hex", "1D56")), listener);
        // No device with serial SN-3 is attached, so the lookup fails with 1003.
        assertEquals("1003 无法连接打印机：没有检测到该USB设备", result());

        // SN-3 is now attached but without permission, so it is found yet cannot be opened, which
        // gives a different 1003 message.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("ACME", "Receipt", "SN-3"), false);
        manager.printMultiple(null, job(printer, 1, detail("text", "hex", "1D56")), listener);
        assertEquals("1003 无法连接打印机：无法连接打印机", result());
    }

    /** The system print service: keeps the jobs it is handed. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Names and adapters are kept in call order, so index i of each list belongs to the same
         * print call.
         */
        static final List<String> names = new ArrayList<>();
        static final List<PrintDocumentAdapter> adapters = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            names.add(printJobName);
            adapters.add(documentAdapter);
            // Returns null instead of a PrintJob, so the SDK must not need the returned job to
            // report success.
            return null;
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void systemPrinterQueuesEachPdfWithItsOwnDocumentAndImagesToPrintHelperThenReportsOnce() throws Exception {
        byte[] receipt = "%PDF-1.4 receipt".getBytes();
        byte[] invoice = "%PDF-1.4 invoice".getBytes();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 bitmap compressed to PNG gives real image bytes for the image entry.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Two copies of three entries give 6 print calls. Within each copy the order is receipt,
        // invoice, image, so indices 2 and 5 are the image jobs and carry the bmp_job prefix.
        manager.printMultiple(null, job(printer("systemPrinter", ""), 2,
                detail("pdf", "base64", Base64.encodeToString(receipt, Base64.NO_WRAP)),
                detail("pdf", "base64", Base64.encodeToString(invoice, Base64.NO_WRAP)),
                detail("image", "base64", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))), listener);
        assertEquals("ok t1", result());
        // After the first result, the sleep and a further idle give any late callback time to
        // arrive. An empty queue then shows the job reported only once.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertEquals(6, RecordingPrintManager.names.size());
        assertTrue(RecordingPrintManager.names.get(0).startsWith("pdf_job"));
        assertTrue(RecordingPrintManager.names.get(2).startsWith("bmp_job"));
        // Four files in the print cache directory, one for each PDF in each of the two copies.
        assertEquals(4, new File(SdkConfig.getPrintCacheDir()).listFiles().length);

        // Indices 0 to 4 in queue order. null skips the image job at index 2, and the image job at
        // index 5 is not checked.
        byte[][] expected = {receipt, invoice, null, receipt, invoice};
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] == null) {
                continue;
            }
            File destination = File.createTempFile("printed", ".pdf");
            LinkedBlockingQueue<String> written = new LinkedBlockingQueue<>();
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(destination, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                // poll below has no timeout, so each adapter must call onWriteFinished before
                // onWrite returns.
                RecordingPrintManager.adapters.get(i).onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd,
                        new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                written.add("finished");
                            }
                        });
            }
            assertEquals("finished", written.poll());
            // Each adapter writes the PDF of its own entry, not the last one queued.
            assertArrayEquals(expected[i], Files.readAllBytes(destination.toPath()));
        }
    }

    @Test
    public void logLinesAtOrAboveTheLevelReachTheListener() {
        List<String> lines = new ArrayList<>();
        // Each line the listener receives is recorded as "level tag message".
        manager.setLogListener((level, tag, message) -> lines.add(level + " " + tag + " " + message));
        manager.setLogLevel(Log.INFO);
        // At level INFO, the DEBUG line is dropped and the INFO line passes. With logging
        // disabled, even an ERROR line is dropped, so only the INFO line is heard.
        com.dornemex.jdy.sdk.printer.utils.LogUtils.log(Log.DEBUG, "T", "debug");
        com.dornemex.jdy.sdk.printer.utils.LogUtils.log(Log.INFO, "T", "info");
        manager.setLogEnable(false);
        com.dornemex.jdy.sdk.printer.utils.LogUtils.log(Log.ERROR, "T", "off");
        // Logging is re-enabled, a level set and the listener removed on the singleton, so later
        // logging does not add to this test's list.
        manager.setLogEnable(true);
        manager.setLogLevel(Log.ERROR);
        manager.setLogListener(null);
        assertEquals(Collections.singletonList(Log.INFO + " T info"), lines);
    }
}
