/*
 * Calls the app's native modules directly with the arguments their JavaScript callers pass, and
 * checks promise values through ReactHost.Result and emitted events through the HostContext event
 * queue. Each test gets a fresh context and a started activity from startHost, and looks modules
 * up by their registered names through module. Some module work finishes off the test thread, so
 * results are awaited with timeouts and the lite-app's start counter is polled rather than read
 * once.
 */
package com.evvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.util.Base64;
import android.widget.EditText;

import com.dornemex.jdy.liteapp.JLiteAppManager;
import com.dornemex.jdy.liteapp.XCTakeStock;
import com.dornemex.jdy.sdk.printer.R;
import com.dornemex.jdy.sdk.printer.ui.JPrinterSelectActivity;
import com.lannotra.bluetoothprinter.BluetoothPrinterModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import libapp.Libapp;

/** The app's modules called as its JavaScript calls them, with ReactHost playing the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
    private ReactHost.HostContext context;
    private Activity activity;

    @Before
    public void startHost() {
        // A new context per test gives each test its own empty event queue, so events left by one
        // test cannot satisfy another's poll.
        context = new ReactHost.HostContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The printer module starts its screens from this activity; selectPrinter's test reads the
        // started intent from this same activity's shadow.
        BluetoothPrinterModule.initActivity(activity);
    }

    /**
     * Builds the module map again on every call through AppReactPackage, then casts to whatever
     * type the caller assigns it to, so a wrong name or type fails at the assignment.
     */
    private <T> T module(String name) {
        @SuppressWarnings("unchecked")
        T module = (T) ReactHost.modules(context).get(name);
        return module;
    }

    @Test
    public void checkAppSignatureIsRightfulOnlyForTheSigningCertificatesFingerprint() throws Exception {
        byte[] certificate = {1, 2, 3, 4};
        // Installs a one-certificate signature list on the app's package info, so the module reads
        // these four bytes as the signing certificate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[]{new Signature(certificate)};
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(certificate)) {
            // Formats the SHA-1 digest as upper-case two-digit hex joined by colons: 20 digest
            // bytes give 59 characters, like "0A:FF:…".
            fingerprint.append(fingerprint.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        CheckAppSignature check = module("CheckAppSignature");

        ReactHost.Result rightful = new ReactHost.Result();
        check.checkAppSignature(fingerprint.toString(), rightful);
        ReactHost.Result wrong = new ReactHost.Result();
        // The same fingerprint in lower case is expected to be judged not rightful, so the
        // comparison is held to be case-sensitive.
        check.checkAppSignature(fingerprint.toString().toLowerCase(), wrong);

        assertEquals("{isRightful=true}", rightful.get().toString());
        assertEquals("{isRightful=false}", wrong.get().toString());
    }

    @Test
    public void takeStockUnzipsANewWorkFolderStartsAndStopsTheLiteApp() throws Exception {
        XCTakeStock takeStock = module("XCTakeStock");
        File workDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "liteapp/workDir");
        File stale = new File(workDir, "stale.txt");
        workDir.mkdirs();
        assertTrue(stale.createNewFile());

        // Libapp.starts is a static counter that outlives earlier tests, so expectations are made
        // relative to its value here.
        int starts = Libapp.starts;
        ReactHost.Result run = new ReactHost.Result();
        // The first run is expected to wipe the work folder, unpack a fresh one containing
        // app.json, and pass the folder path and device id on to Libapp.
        takeStock.run("device-9", "2", "1", run);
        assertEquals(true, run.get(5, TimeUnit.SECONDS));
        awaitStarts(starts + 1);
        assertFalse("a new version wipes the old folder", stale.exists());
        assertTrue(new File(workDir, "app.json").exists());
        assertEquals(workDir.getAbsolutePath(), Libapp.workDir);
        assertEquals("device-9", Libapp.deviceId);

        // Recreates the stale file; the run below repeats the second argument "2" and, per the
        // assertion message, must leave the folder as it is.
        assertTrue(stale.createNewFile());
        takeStock.run("device-9", "2", "2", new ReactHost.Result());
        awaitStarts(starts + 2);
        assertTrue("the same version keeps the folder", stale.exists());

        ReactHost.Result restart = new ReactHost.Result();
        takeStock.restart(restart);
        assertEquals(true, restart.get(5, TimeUnit.SECONDS));
        awaitStarts(starts + 3);

        ReactHost.Result stop = new ReactHost.Result();
        takeStock.stop(stop);
        assertEquals(true, stop.get(5, TimeUnit.SECONDS));
        // Stopping is observed by polling Libapp.running every 20 ms for up to 5 seconds, since
        // the promise resolves before the lite-app has to be down.
        long end = System.currentTimeMillis() + 5000;
        while (Libapp.running && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(Libapp.running);

        // Obtaining the manager for a different device id is expected to make the next stop
        // resolve false.
        JLiteAppManager.getInstance(context, "another-device");
        ReactHost.Result otherStop = new ReactHost.Result();
        takeStock.stop(otherStop);
        assertEquals(false, otherStop.get(5, TimeUnit.SECONDS));
    }

    /**
     * Polls every 20 ms for up to 5 seconds, then asserts the exact count, so too many starts fail
     * as well as too few.
     */
    private static void awaitStarts(int starts) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (Libapp.starts < starts && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(starts, Libapp.starts);
    }

    @Test
    public void encodedPasswordDecryptsBackWithTheBuildsKeyAndIv() throws Exception {
        ReactHost.Result encoded = new ReactHost.Result();
        ((XCTakeStock) module("XCTakeStock")).getEncodePWD("pa55-word", encoded);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(Arrays.copyOf(BuildConfig.AES_SECRET_PART.getBytes(StandardCharsets.UTF_8), 16), "AES"),
                new IvParameterSpec(Arrays.copyOf(BuildConfig.AES_IV_PART.getBytes(StandardCharsets.UTF_8), 16)));
        byte[] plain = cipher.doFinal(Base64.decode((String) encoded.get(), Base64.DEFAULT));
        assertEquals("pa55-word", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void selectPrinterOpensTheSettingsScreenAndEmitsTheChoiceThenBack() throws Exception {
        BluetoothPrinterModule printer = module("ReactNativeBluetoothPrinter");
        printer.initPrinter();
        printer.selectPrinter("till-3", "network");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(JPrinterSelectActivity.class.getName(), started.getComponent().getClassName());

        // The intent the module started is replayed into a real JPrinterSelectActivity so its
        // layout and click handlers run.
        ActivityController<JPrinterSelectActivity> controller = Robolectric.buildActivity(JPrinterSelectActivity.class, started).setup();
        JPrinterSelectActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.et_ip)).setText("10.0.0.7");
        ((EditText) screen.findViewById(R.id.et_port)).setText("9100");
        // With an IP and port typed in, the confirm action is expected to finish the screen.
        screen.findViewById(R.id.tv_right).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();

        // The selection event carries empty name, id and address for a network printer, then a
        // back event with null data follows; ReactHost.Event prints as name, space, data.
        assertEquals("onPrinterSelect {name=, type=network, printDeviceId=, address=}",
                String.valueOf(context.events.poll(5, TimeUnit.SECONDS)));
        assertEquals("onBackClick null", String.valueOf(context.events.poll(5, TimeUnit.SECONDS)));
    }

    @Test
    public void printDataEmitsFailureWithTheJobsIdsWhenNoPrinterIsSaved() throws Exception {
        BluetoothPrinterModule printer = module("ReactNativeBluetoothPrinter");
        printer.initPrinter();
        // Prints one job run once, with one hex text detail, to a printer id that was never saved;
        // the failure event must echo both the trace id and that id with error code 1002.
        printer.printData("trace-5", "nothing-saved",
                ReactHost.array(ReactHost.map("times", 1, "details", ReactHost.array(
                        ReactHost.map("data", "41", "dataType", "text", "encryptionType", "hex", "size", 0)))));
        // The print path may report from another thread, so the poll waits up to 10 seconds.
        ReactHost.Event event = context.events.poll(10, TimeUnit.SECONDS);
        assertEquals("onPrintFail {traceId=trace-5, success=false, errCode=1002, printDeviceId=nothing-saved, errMsg=未设置打印机}",
                String.valueOf(event));
    }

    @Test
    public void savePrinterEmitsFailureForATypeItCannotSave() throws Exception {
        BluetoothPrinterModule printer = module("ReactNativeBluetoothPrinter");
        printer.initPrinter();
        // Only some printer types can be saved; "usb" is expected to fail with error code 1001 and
        // the type named in the message.
        printer.savePrinter("till-4", "usb", "USB printer", "serial-1");
        assertEquals("onSavePrintFail {success=false, printDeviceId=till-4, errCode=1001, errMsg=接口参数错误：不支持打印机类型usb}",
                String.valueOf(context.events.poll(5, TimeUnit.SECONDS)));
    }

    @Test
    public void arithmeticAndConstants() throws Exception {
        BluetoothPrinterModule printer = module("ReactNativeBluetoothPrinter");
        ReactHost.Result product = new ReactHost.Result();
        printer.multiply(6, 7, product);
        ReactHost.Result sum = new ReactHost.Result();
        printer.add(6, 7, sum);
        // assertEquals on Objects needs the promise to resolve a boxed Integer; a Long or Double
        // would not equal 42.
        assertEquals(42, product.get());
        assertEquals(13, sum.get());
        assertEquals("onPrintSuccess", printer.getConstants().get("onPrintSuccess"));
    }
}
