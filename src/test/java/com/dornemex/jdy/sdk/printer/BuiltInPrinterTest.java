/*
 * Checks that JPrintManager.init picks the built-in printer from Build.MODEL and the manufacturer,
 * and that innerPrinter jobs reach that printer. Each test sets a model through ShadowBuild and
 * clears DeviceModelChecker's cached instance so the model is read again. It registers service
 * objects for binding, then prints through the print helper, which submits one job and waits for a
 * single result string. Output is checked either as hex of the bytes written or as the list of
 * calls each service object records.
 */
package com.dornemex.jdy.sdk.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.os.Looper;
import android.os.RemoteException;

import com.dornemex.jdy.sdk.printer.device.landi.LandiPrinter;
import com.dornemex.jdy.sdk.printer.device.sunmi.SunmiInnerPrinter;
import com.dornemex.jdy.sdk.printer.device.sunmi.SunmiPrinter;
import com.dornemex.jdy.sdk.printer.kingdeeprint3.DeviceModelChecker;
import com.dornemex.jdy.sdk.printer.kingdeeprint3.kingdeeprint1.AclasPrinter;
import com.dornemex.jdy.sdk.printer.listener.JPrintResultListener;
import com.kingdeeprint3.kingdeeprint1.kingdeeprint1.CashBox;
import com.kingdeeprint4.kingdeeprint1.ExtPrinterService;
import com.landiprint.aidl.service.LandiPrinterService;
import com.sunmiprint.inner.service.SunmiInnerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import norlavio.Drawer;

/** init binds the built-in printer for Build.MODEL; innerPrinter jobs reach that model's device. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInPrinterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener adds one string per finished job, and print takes that string from this queue.
     */
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * Turns each outcome into one comparable string: "ok", or the error code and message joined by
     * a space, as in "1008 ...".
     */
    private final JPrintResultListener listener = new JPrintResultListener() {
        @Override
        public void onSucceed(String traceId, String printDeviceId) {
            results.add("ok");
        }

        @Override
        public void onFailed(String traceId, String printDeviceId, int errorCode, String errorMsg) {
            results.add(errorCode + " " + errorMsg);
        }
    };

    /**
     * The cached DeviceModelChecker instance must be cleared after the model is set, or the next
     * lookup would keep the earlier model.
     */
    private void model(String model, String manufacturer) {
        ShadowBuild.setModel(model);
        ShadowBuild.setManufacturer(manufacturer);
        ReflectionHelpers.setStaticField(DeviceModelChecker.class, "instance", null);
    }

    @After
    public void forgetModel() {
        // Clearing the cache again and removing aclas.ports after each test keeps one test's model
        // or port list out of the next test.
        ReflectionHelpers.setStaticField(DeviceModelChecker.class, "instance", null);
        System.clearProperty("aclas.ports");
    }

    /**
     * Polls every 20 ms for up to 10 seconds and idles the main looper each round so callbacks
     * posted there can run. The final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String print(com.dornemex.jdy.sdk.printer.model.JPrintDetail... details) throws InterruptedException {
        // Submits one job holding the given details, for the innerPrinter type, with a count of 1.
        // awaitOnMainLooper returns the listener's string for that job.
        JPrintManager.getInstance().printMultiple(app, PrintFlowTest.job(PrintFlowTest.printer("innerPrinter", ""), 1, details), listener);
        return PrintTestSupport.awaitOnMainLooper(results);
    }

    @Test
    public void aclasOpensThePrinterOnTheDriversPortAndWritesEscPos() throws Exception {
        model("aclas", "aclas");
        // Three ports are listed, and the printer ends up on the second one, PTR0.
        System.setProperty("aclas.ports", "ttyS1,PTR0,EXT1");
        AclasPrinter aclas = AclasPrinter.getInstance();
        JPrintManager.getInstance().init(app);
        // The connection completes after init returns, so the test waits for it.
        await(() -> aclas.connected);
        assertEquals("PTR0", aclas.deviceName);

        // The written buffer is reset before each job so the assertions see only that job's bytes.
        aclas.printer.written.reset();
        // Drawer.opened counts drawer opens. Its value is noted here so the cashbox step can check
        // for exactly one more.
        int drawerOpens = Drawer.opened;
        assertEquals("ok", print(PrintFlowTest.detail("text", "", "A")));
        // A one-letter text job writes exactly these nine bytes. The barcode job below ends with
        // the same last four.
        assertArrayEquals(new byte[]{0x1C, 0x26, 'A', 0x1C, 0x2E, 0x1D, 0x56, 0x42, 0x00}, aclas.printer.written.toByteArray());

        aclas.printer.written.reset();
        assertEquals("ok", print(PrintFlowTest.detail("barcode", "", "12345"), PrintFlowTest.detail("qrcode", "", "Q")));
        String written = hex(aclas.printer.written.toByteArray());
        // The barcode data is sent as its ASCII bytes after a fixed prefix and is followed by
        // 0D0A.
        assertTrue(written.startsWith("0A1B401D68411D48001D77021D6B49077B42" + hex("12345".getBytes()) + "0D0A"));
        // With the one-byte data Q, the stored length is 1 + 3 = 4.
        assertTrue("the QR store header holds the data length + 3", written.contains("1D286B0400315030" + hex("Q".getBytes())));
        assertTrue(written.endsWith("1D564200"));

        // A 2 by 30 image with one black pixel at the top left, while every other pixel stays
        // transparent.
        Bitmap image = Bitmap.createBitmap(2, 30, Bitmap.Config.ARGB_8888);
        image.setPixel(0, 0, Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        aclas.printer.written.reset();
        assertEquals("ok", print(PrintFlowTest.detail("image", "base64", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))));
        written = hex(aclas.printer.written.toByteArray());
        // The 30 rows are split into a 24-row strip and a 6-row strip. Each row is 48 bytes (96
        // hex characters), each strip has an 8-byte header, and 4 bytes close the job. The total
        // is (8 + 1152 + 8 + 288 + 4) × 2 = 2920 hex characters.
        assertTrue("a full 24-row strip of 48-byte rows", written.startsWith("1D76300030001800"));
        assertTrue("then the last 6 rows", written.substring(16 + 24 * 96).startsWith("1D76300030000600"));
        assertEquals((8 + 24 * 48 + 8 + 6 * 48 + 4) * 2, written.length());
        assertEquals("one dot for the black pixel, none for the transparent ones", "80" + "00".repeat(24 * 48 - 1),
                written.substring(16, 16 + 24 * 96));

        aclas.printer.written.reset();
        assertEquals("ok", print(PrintFlowTest.detail("cashbox", "", "")));
        assertEquals("a cashbox-only copy opens the drawer and cuts nothing", 0, aclas.printer.written.size());
        assertEquals(drawerOpens + 1, Drawer.opened);
    }

    /**
     * Makes bindService with an intent for this package and action connect to the given binder,
     * under a component named pkg.Service.
     */
    private void bindable(String pkg, String action, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setPackage(pkg).setAction(action),
                new ComponentName(pkg, pkg + ".Service"), binder);
    }

    @Test
    public void sunmiBuiltInPrintsOneCommittedTransaction() throws Exception {
        model("T2", "SUNMI");
        // SunmiInnerPrinter also caches its instance, so it is reset here to bind afresh under the
        // new model.
        ReflectionHelpers.setStaticField(SunmiInnerPrinter.class, "instance", null);
        AtomicBoolean paperOut = new AtomicBoolean();
        // The overridden commit either commits normally or, while paperOut is set, drops the
        // queued calls and reports result 3 with "out of paper" through the callback.
        SunmiInnerService service = new SunmiInnerService() {
            @Override
            public void commitTransaction() throws RemoteException {
                if (!paperOut.get()) {
                    super.commitTransaction();
                    return;
                }
                pending.clear();
                callback.onPrintResult(3, "out of paper");
            }
        };
        bindable("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService", service);
        JPrintManager.getInstance().init(app);
        // The test waits until the printer holds exactly this service object.
        await(() -> ReflectionHelpers.getField(SunmiInnerPrinter.getInstance(), "innerService") == service);

        com.dornemex.jdy.sdk.printer.model.JPrintDetail qr = PrintFlowTest.detail("qrcode", "", "Q");
        // A size of 1000 reaches the service as 16 in the recorded qrcode call.
        qr.setSize(1000);
        assertEquals("ok", print(PrintFlowTest.detail("text", "", "hi"), PrintFlowTest.detail("barcode", "", "123"), qr,
                PrintFlowTest.detail("cashbox", "", "")));
        // All four details go into one transaction. The barcode and the QR code are each preceded
        // by their own align call, and the drawer call and a single finish come last.
        assertEquals(Arrays.asList("align 0", "text hi", "align 1", "barcode 123 8 162 2 0", "align 1", "qrcode Q 16 3",
                "drawer", "finish"), service.printed);
        // Nothing is left pending once a committed job has finished.
        assertTrue(service.pending.isEmpty());
        paperOut.set(true);
        assertEquals("the device's error is the job's result", "1004 打印异常：out of paper", print(PrintFlowTest.detail("text", "", "hi")));

        // Simulating a lost connection makes the next job fail with 1007 and the bind-failure
        // message instead of printing.
        SunmiInnerPrinter.getInstance().serviceCallback.onServiceDisconnected(null);
        assertEquals("1007 第三方开发包初始化失败：绑定服务失败", print(PrintFlowTest.detail("text", "", "x")));
    }

    @Test
    public void sunmiK1BindsItsServiceForEachJobAndUnbindsAfter() throws Exception {
        model("K1", "SUNMI");
        // SunmiPrinter's cached instance is reset so the K1 path starts without a bound service.
        ReflectionHelpers.setStaticField(SunmiPrinter.class, "instance", null);
        ExtPrinterService service = new ExtPrinterService();
        bindable("com.sunmi.extprinterservice", "com.sunmi.extprinterservice.PrinterService", service);
        JPrintManager.getInstance().init(app);

        // The K1 path records feeds and a closing spacing call around the content, and a QR code
        // without setSize arrives with 4.
        assertEquals("ok", print(PrintFlowTest.detail("text", "", "hi"), PrintFlowTest.detail("qrcode", "", "Q")));
        assertEquals(Arrays.asList("feed 0", "feed 0", "text hi", "feed 1", "qrcode Q 4 3", "spacing 0 0"), service.printed);
        // One unbound connection after one job shows the service is bound for the job and released
        // when it ends.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Produces two upper-case hex digits per byte. For a Byte argument, %02X adds 256 to negative
     * values, so -1 prints as FF.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    @Test
    public void anUnknownModelHasNoBuiltInPrinter() throws Exception {
        // A model and maker without built-in support fail with 1008. Its message says this model
        // is not supported for the built-in printer and suggests USB or Bluetooth printing
        // instead.
        model("Pixel", "Google");
        JPrintManager.getInstance().init(app);
        assertEquals("1008 该机型未进行对接，不可使用内置打印机，请尝试使用USB打印或者蓝牙打印！", print(PrintFlowTest.detail("text", "", "A")));
    }

    /**
     * Installs a package, makes the intent resolve to the service class cls, and wires binding to
     * binder. explicit decides whether the bound intent carries the resolved component or stays as
     * package and action only.
     */
    private void landiService(String pkg, String action, String cls, boolean explicit, android.os.IBinder binder) {
        Intent intent = new Intent().setPackage(pkg).setAction(action);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = pkg;
        resolveInfo.serviceInfo.name = cls;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
        ComponentName component = new ComponentName(pkg, cls);
        Intent bound = explicit ? new Intent(intent).setComponent(component) : intent;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bound, component, binder);
    }

    @Test
    public void landiBindsBothServicesPrintsInOrderAndReportsTheServicesResult() throws Exception {
        model("APOS A8", "LANDI");
        LandiPrinterService printService = new LandiPrinterService();
        CashBox cashBox = new CashBox();
        // The print service binding is registered for the intent with its component set, and the
        // cash box binding for the bare intent.
        landiService("com.landi.print.service", "com.landi.print.service.landiprinterservice", "com.landi.print.service.PrintService", true, printService);
        landiService("com.landicorp.cashbox.service", "com.landicorp.cashbox.service.CashBox", "com.landicorp.cashbox.service.CashBoxService", false, cashBox);
        JPrintManager.getInstance().init(app);
        LandiPrinter landi = LandiPrinter.getInstance();
        await(() -> ReflectionHelpers.getField(landi, "printerService") == printService);
        await(() -> ReflectionHelpers.getField(landi, "cashBoxService") == cashBox);

        com.dornemex.jdy.sdk.printer.model.JPrintDetail qr = PrintFlowTest.detail("qrcode", "", "Q");
        assertEquals("ok", print(PrintFlowTest.detail("text", "", "hi"), PrintFlowTest.detail("barcode", "", "123"), qr,
                PrintFlowTest.detail("cashbox", "", "")));
        // The whole job is recorded in order, ending with feed 60 and cut, while the cash box is
        // opened once through its own service.
        assertEquals(Arrays.asList("font 0 3", "align 0 1", "spacing 0 0", "mode 18688 85", "text hi", "barcode 123 240 2",
                "qrcode Q 240 2", "feed 60", "cut"), printService.printed);
        assertEquals(1, cashBox.opened);

        // A non-zero errorCode on the print service becomes a 1004 failure that carries "doPrint
        // onError：5".
        printService.errorCode = 5;
        assertEquals("1004 打印异常：doPrint onError：5", print(PrintFlowTest.detail("text", "", "x")));

        // With the print service dropped and both packages removed, the job fails with 1007, and
        // the message names both PrinterService and CashBoxService as not installed.
        ReflectionHelpers.setField(landi, "printerService", null);
        shadowOf(app.getPackageManager()).deletePackage("com.landicorp.cashbox.service");
        shadowOf(app.getPackageManager()).deletePackage("com.landi.print.service");
        assertEquals("1007 第三方开发包初始化失败：未安装联迪打印服务PrinterService和钱箱服务CashBoxService",
                print(PrintFlowTest.detail("text", "", "x")));
    }
}
