/*
 * Drives the printer selection screen, savePrinter and getPrinter, device search and the USB
 * attach broadcast through JPrintManager inside Robolectric. open() asks the manager to start
 * JPrinterSelectActivity, then builds that activity from the intent the host recorded, so each
 * screen sees the extras the SDK put in. close() checks the screen finished itself and then runs
 * it through teardown. The shared selectListener writes every select and close callback into
 * heard, and tests compare it with whole expected lists. Several tests swap in UsbManager shadows
 * that hold or record calls.
 */
package com.dornemex.jdy.sdk.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.dornemex.jdy.sdk.printer.listener.JPrinterSaveListener;
import com.dornemex.jdy.sdk.printer.listener.JPrinterSelectListener;
import com.dornemex.jdy.sdk.printer.model.JPrinter;
import com.dornemex.jdy.sdk.printer.ui.JPrinterSelectActivity;
import com.dornemex.jdy.sdk.printer.utils.SdkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The printer settings screen, saved printers and device lists, as the app and its users use them. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JPrintManager manager = JPrintManager.getInstance();
    /**
     * Entries read "select type name ip" or "close", in the order the screen reports them.
     */
    private final List<String> heard = new ArrayList<>();
    private final JPrinterSelectListener selectListener = new JPrinterSelectListener() {
        @Override
        public void onPrinterSelect(JPrinter printer) {
            heard.add("select " + printer.getType() + " " + printer.getName() + " " + printer.getNetworkIp());
        }

        @Override
        public void onClose() {
            heard.add("close");
        }
    };
    private Activity host;

    @Before
    public void init() {
        manager.init(app);
        // A fresh host activity for each test gives getNextStartedActivity a clean record of
        // started intents.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ActivityController<JPrinterSelectActivity> open(String id, String type) {
        manager.startPrinterSelectActivity(host, id, type, selectListener);
        // Robolectric only records the intent, so the screen is built from it by hand.
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(JPrinterSelectActivity.class, started).setup();
    }

    private static void close(ActivityController<JPrinterSelectActivity> screen) {
        // Requires the screen to have finished itself. pause, stop and destroy then run the
        // remaining lifecycle steps, as the system would after finish().
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    private static String toast() {
        // The toast is only recorded once the main looper runs the posted show.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** UsbManager whose device list is read only once the test lets the search go on. */
    @Implements(UsbManager.class)
    public static class HeldUsbManager extends ShadowUsbManager {
        /**
         * A count of 1, released by the test once it has checked the screen's state before the
         * search.
         */
        static final CountDownLatch search = new CountDownLatch(1);

        @Implementation
        protected HashMap<String, UsbDevice> getDeviceList() {
            try {
                // Holds whichever thread reads the device list until the test counts down, for at
                // most 5 s.
                search.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return super.getDeviceList();
        }
    }

    @Test
    @Config(shadows = HeldUsbManager.class)
    public void usbScreenListsFoundDevicesAndSavesTheTappedOne() throws Exception {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(PrintFlowTest.usbDevice("ACME", "Receipt", "SN-1"), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(PrintFlowTest.usbDevice("ACME", "Label", null), false);
        ActivityController<JPrinterSelectActivity> screen = open("till-1", "usb");
        ListView list = screen.get().findViewById(R.id.list_printer);
        // Lets the screen start its search before the latch is released.
        shadowOf(Looper.getMainLooper()).idle();
        HeldUsbManager.search.countDown();
        long end = System.currentTimeMillis() + 5000;
        // Waits without idling until something is queued on the main looper, which means the
        // search has finished and posted its result.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The result is queued but not yet run, so the adapter must still show nothing.
        assertEquals("the list the view reads changes only on the main thread", 0, list.getAdapter().getCount());
        // Idles until the posted update fills the list, or the deadline passes.
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The device added without permission has a null serial, so getSerial throws, yet the
        // device is listed anyway.
        assertEquals("a device the app may not read yet is listed too, without its serial", 2, list.getAdapter().getCount());
        // The row order is not fixed, so the SN-1 row is picked by its address.
        shadowOf(list).performItemClick("SN-1".equals(((JPrinter) list.getAdapter().getItem(0)).getAddress()) ? 0 : 1);
        close(screen);
        // A USB printer has no network IP, which gives null in the recorded line.
        assertEquals(List.of("select usb ACME Receipt null", "close"), heard);
        // The tapped device is saved under the screen's device id, till-1.
        assertEquals("SN-1", manager.getPrinter("till-1").get(0).getAddress());
    }

    @Test
    public void innerPrinterSwitchSavesTheTypeOrNothing() {
        ActivityController<JPrinterSelectActivity> screen = open("till-2", "innerPrinter");
        SwitchCompat innerSwitch = screen.get().findViewById(R.id.switch_inner);
        assertFalse(innerSwitch.isChecked());
        innerSwitch.setChecked(true);
        // tv_right saves the switch state.
        screen.get().findViewById(R.id.tv_right).performClick();
        close(screen);
        assertEquals("innerPrinter", manager.getPrinter("till-2").get(0).getType());

        screen = open("till-2", "innerPrinter");
        innerSwitch = screen.get().findViewById(R.id.switch_inner);
        assertTrue("the saved state is shown", innerSwitch.isChecked());
        innerSwitch.setChecked(false);
        screen.get().findViewById(R.id.tv_right).performClick();
        close(screen);
        // Unchecking saves an entry with an empty type rather than removing it, so getPrinter
        // still returns one printer.
        assertEquals("", manager.getPrinter("till-2").get(0).getType());
    }

    @Test
    public void networkSettingsAreCheckedBeforeSaving() {
        ActivityController<JPrinterSelectActivity> screen = open("till-3", "network");
        EditText ip = screen.get().findViewById(R.id.et_ip);
        EditText port = screen.get().findViewById(R.id.et_port);
        screen.get().findViewById(R.id.tv_right).performClick();
        // With both fields empty, the save is refused with a toast.
        assertEquals("ip地址和端口不能为空", toast());
        // A three-part IP fails validation, and the screen stays open.
        ip.setText("192.168.1");
        port.setText("9100");
        screen.get().findViewById(R.id.tv_right).performClick();
        assertEquals("ip地址不正确", toast());
        assertFalse(screen.get().isFinishing());
        ip.setText("192.168.1.20");
        screen.get().findViewById(R.id.tv_right).performClick();
        close(screen);
        // A network printer's name is empty, which leaves two spaces between the type and the IP.
        assertEquals(List.of("select network  192.168.1.20", "close"), heard);

        heard.clear();
        screen = open("till-3", "network");
        assertEquals("192.168.1.20", ((EditText) screen.get().findViewById(R.id.et_ip)).getText().toString());
        // Pressing back on a screen with a saved printer reports that printer again before
        // closing.
        screen.get().findViewById(R.id.tv_back).performClick();
        close(screen);
        assertEquals("back reports the printer already saved", List.of("select network  192.168.1.20", "close"), heard);
    }

    @Test
    public void anEmptyDeviceIdClosesTheScreen() {
        // An empty device id makes the screen show a toast and finish at once, and close is still
        // reported.
        ActivityController<JPrinterSelectActivity> screen = open("", "network");
        assertEquals("printDeviceId must not be empty", toast());
        close(screen);
        assertEquals("close", heard.get(heard.size() - 1));
    }

    private static JPrinter printer(String id, String type, String address) {
        JPrinter printer = PrintFlowTest.printer(type, address);
        printer.setPrintDeviceId(id);
        return printer;
    }

    @Test
    public void savePrinterChecksItsPrinterAndGetPrinterReadsSavedOnes() {
        List<String> results = new ArrayList<>();
        JPrinterSaveListener saveListener = new JPrinterSaveListener() {
            @Override
            public void onSucceed() {
                results.add("ok");
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                results.add(errorCode + " " + errorMsg);
            }
        };
        // Without a context, saving fails with 1005 and getPrinter returns an empty list.
        SdkConfig.setContext(null);
        manager.savePrinter(printer("p", "bluetooth", "AA"), saveListener);
        assertTrue(manager.getPrinter("").isEmpty());
        manager.init(app);
        // Results are compared right after these calls with no looper idling, so savePrinter
        // reports synchronously, one entry per call in call order.
        manager.savePrinter(null, saveListener);
        manager.savePrinter(printer("", "bluetooth", "AA"), saveListener);
        manager.savePrinter(printer("p", "", "AA"), saveListener);
        manager.savePrinter(printer("p", "bluetooth", ""), saveListener);
        // savePrinter rejects the network type with 1001 rather than reporting the empty address.
        manager.savePrinter(printer("p", "network", ""), saveListener);
        manager.savePrinter(printer("bt-1", "bluetooth", "AA:BB"), saveListener);
        manager.savePrinter(printer("bt-2", "bluetooth", "CC:DD"), saveListener);

        assertEquals(List.of("1005 AAR未初始化", "1001 接口参数错误：printer不能为空", "1001 接口参数错误：printDeviceId不能为空",
                "1001 接口参数错误：打印机类型不能为空", "1001 接口参数错误：address不能为空",
                "1001 接口参数错误：不支持打印机类型network", "ok", "ok"), results);
        assertEquals("AA:BB", manager.getPrinter("bt-1").get(0).getAddress());
        List<String> all = new ArrayList<>();
        // An empty id returns every saved printer, including both saved here.
        for (JPrinter printer : manager.getPrinter("")) {
            all.add(printer.getPrintDeviceId());
        }
        assertTrue(all.containsAll(List.of("bt-1", "bt-2")));
    }

    @Test
    public void searchListsBondedBluetoothUsbAndSerialDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(adapter.getRemoteDevice("00:11:22:33:44:55"))));
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(PrintFlowTest.usbDevice("ACME", "Receipt", "SN-9"), true);

        List<JPrinter> bluetooth = manager.getSearchDeviceList("bluetooth");
        assertEquals("00:11:22:33:44:55", bluetooth.get(0).getAddress());
        assertEquals("ACME Receipt", manager.getSearchDeviceList("usb").get(0).getName());
        // The serial list may be empty, but every entry must be a ttyS or ttyUSB device path.
        for (JPrinter port : manager.getSearchDeviceList("com")) {
            assertTrue(port.getAddress().startsWith("/dev/ttyS") || port.getAddress().startsWith("/dev/ttyUSB"));
        }
        // Searching for innerPrinter returns the Bluetooth devices first, then the USB ones.
        List<JPrinter> all = manager.getSearchDeviceList("innerPrinter");
        assertEquals("bluetooth", all.get(0).getType());
        assertEquals("usb", all.get(1).getType());
    }

    /** UsbManager that keeps the permission requests the app makes. */
    @Implements(UsbManager.class)
    public static class RequestRecordingUsbManager extends ShadowUsbManager {
        static final List<String> requests = new ArrayList<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            // Records the device's serial instead of granting permission.
            requests.add(device.getSerialNumber());
        }
    }

    @Test
    @Config(shadows = RequestRecordingUsbManager.class)
    public void usbAttachBroadcastAsksForPermissionToUseTheDevice() {
        UsbDevice device = PrintFlowTest.usbDevice("ACME", "Receipt", "SN-5");
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling delivers the broadcast. The SDK's handling asks for permission once, for the
        // attached device.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("SN-5"), RequestRecordingUsbManager.requests);
    }
}
