/*
 * Drives JBluetoothPrinterSelectActivity under Robolectric. Each test launches it from a plain
 * host activity through JPrintManager, adjusts the shadow Bluetooth adapter and devices, and sends
 * system broadcasts. It then checks the screen's lists, dialogs, toasts and the printer saved
 * under the test's id. discovering walks the usual path through the enable request, the
 * explanation dialog and the location permission, so later tests start with discovery running.
 * Each test uses its own printer id.
 */
package com.dornemex.jdy.sdk.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dornemex.jdy.sdk.printer.permission.PermissionHelper;
import com.dornemex.jdy.sdk.printer.ui.JBluetoothPrinterSelectActivity;
import com.dornemex.jdy.sdk.printer.ui.JWebviewActivity;
import com.dornemex.jdy.sdk.printer.utils.PrinterUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;

/** The Bluetooth printer screen and the help page it opens, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScreenTest {
    /**
     * Robolectric's application, which serves as the target for broadcasts, granted permissions
     * and string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default adapter under Robolectric's shadow. Tests switch it on or off and read
     * isDiscovering from it.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A bare activity that launches the screen. Its shadow records each intent it starts.
     */
    private Activity host;

    @Before
    public void init() {
        // JPrintManager is initialised before each test because every test opens the screen, saves
        // printers or reads them back through it.
        JPrintManager.getInstance().init(app);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Asks JPrintManager to start the Bluetooth selection for the given id. It then builds the
     * activity from the intent the host recorded, so the screen gets exactly the extras
     * JPrintManager set. setup takes the screen through create, start and resume.
     */
    private ActivityController<JBluetoothPrinterSelectActivity> open(String id) {
        JPrintManager.getInstance().startPrinterSelectActivity(host, id, "bluetooth", null);
        return Robolectric.buildActivity(JBluetoothPrinterSelectActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /**
     * Returns the adapter's remote device for the given address, with its shadow name and bond
     * state set as the test needs.
     */
    private BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private void broadcast(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper after sending lets the registered receivers run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bluetooth on, enable request answered OK, location permission asked and granted: discovery runs. */
    private ActivityController<JBluetoothPrinterSelectActivity> discovering(String id) {
        shadowOf(adapter).setEnabled(true);
        ActivityController<JBluetoothPrinterSelectActivity> screen = open(id);
        // Even with the adapter already on, the screen's first step is an enable request, which
        // the test answers with RESULT_OK.
        ShadowActivity.IntentForResult enable = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(screen.get()).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // The OK result brings up an explanation dialog, and only its positive button leads on to
        // the location permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted in the shadow and the result is delivered by hand under
        // request code 1006. The grant value 0 equals PackageManager.PERMISSION_GRANTED.
        screen.get().onRequestPermissionsResult(1006, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        // Discovery must already be running before the helper hands the screen back.
        assertTrue(adapter.isDiscovering());
        return screen;
    }

    @Test
    public void thePermissionDialogAsksThroughAFragmentHostToo() {
        Fragment fragment = new Fragment();
        host.getFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        // With a fragment as the requester, the dialog's positive button must still produce a
        // permission request.
        PermissionHelper.showRequestDialog(fragment, null, List.of(), Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request is recorded on the fragment's host activity as the platform's permission
        // request intent, which carries the requested names in its extra.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION),
                List.of(request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
    }

    @Test
    public void bluetoothOffAsksTheSystemToTurnItOn() {
        // With Bluetooth off, the screen shows a dialog first, and only its positive button sends
        // the enable request.
        shadowOf(adapter).setEnabled(false);
        ActivityController<JBluetoothPrinterSelectActivity> screen = open("bt-1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request goes out under request code 24578, and its result has to come back
        // under the same code.
        assertEquals(24578, request.requestCode);
    }

    @Test
    public void foundDevicesAreListedOnceAndATappedBondedOneIsSaved() {
        ActivityController<JBluetoothPrinterSelectActivity> screen = discovering("bt-2");
        BluetoothDevice bonded = device("00:11:22:33:44:01", "Bonded printer", BluetoothDevice.BOND_BONDED);
        BluetoothDevice fresh = device("00:11:22:33:44:02", "New printer", BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_FOUND, bonded);
        broadcast(BluetoothDevice.ACTION_FOUND, fresh);
        // The bonded device is reported twice, yet each list holds one row. Repeated finds are
        // dropped, and the bond state decides which list a device goes into.
        broadcast(BluetoothDevice.ACTION_FOUND, bonded);
        ListView bondedList = screen.get().findViewById(R.id.list_bonded);
        ListView newList = screen.get().findViewById(R.id.list_unbond);
        assertEquals(1, bondedList.getAdapter().getCount());
        assertEquals(1, newList.getAdapter().getCount());

        // A bonded device needs no pairing, so tapping it closes the screen and stores it as the
        // printer for bt-2.
        shadowOf(bondedList).performItemClick(0);
        assertTrue(screen.get().isFinishing());
        assertEquals("00:11:22:33:44:01", JPrintManager.getInstance().getPrinter("bt-2").get(0).getAddress());
    }

    @Test
    public void aNewDeviceIsBondedAndSavedWhenTheBondCompletesAndAFailureIsShown() {
        ActivityController<JBluetoothPrinterSelectActivity> screen = discovering("bt-3");
        BluetoothDevice fresh = device("00:11:22:33:44:03", "New printer", BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_FOUND, fresh);
        shadowOf((ListView) screen.get().findViewById(R.id.list_unbond)).performItemClick(0);
        assertFalse("bonding stops discovery", adapter.isDiscovering());

        // A bond change back to BOND_NONE counts as a failed pairing. The toast shows 配对失败
        // (pairing failed), and the screen stays open for another try.
        shadowOf(fresh).setBondState(BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, fresh);
        assertEquals("配对失败", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.get().isFinishing());

        // Only the bonded state completes the choice, which then saves the device under bt-3.
        shadowOf(fresh).setBondState(BluetoothDevice.BOND_BONDED);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, fresh);
        assertTrue(screen.get().isFinishing());
        assertEquals("00:11:22:33:44:03", JPrintManager.getInstance().getPrinter("bt-3").get(0).getAddress());
    }

    @Test
    public void refreshDiscoversAgainAndAFinishedSearchListsTheSavedPrinter() {
        // The device is placed in the adapter's bonded set and also saved for bt-4 before the
        // screen opens.
        BluetoothDevice saved = device("00:11:22:33:44:04", "Saved printer", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(saved)));
        PrinterUtils.savePrinter("bt-4", PrinterUtils.createBluetoothPrinter("bt-4", saved));
        ActivityController<JBluetoothPrinterSelectActivity> screen = discovering("bt-4");
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:05", "Other", BluetoothDevice.BOND_NONE));
        ListView newList = screen.get().findViewById(R.id.list_unbond);
        assertEquals(1, newList.getAdapter().getCount());

        // Refresh empties the new-device list and stops discovery straight away, then schedules
        // the restart on the main looper.
        screen.get().findViewById(R.id.tv_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, newList.getAdapter().getCount());
        assertFalse(adapter.isDiscovering());
        // Advancing the main looper's clock by one second is what lets the delayed restart run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(adapter.isDiscovering());

        // When discovery finishes, the status text changes and the bonded list shows the one
        // bonded device set up above.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(getString(R.string.printer_bluetooth_discovery_finish), ((TextView) screen.get().findViewById(R.id.tv_state)).getText().toString());
        assertEquals(1, ((ListView) screen.get().findViewById(R.id.list_bonded)).getAdapter().getCount());
    }

    private String getString(int id) {
        return app.getString(id);
    }

    @Test
    public void printHelpOpensThePageWhoseBackStepsThroughHistoryThenCloses() {
        // The help link needs no discovery, so the test only switches Bluetooth on and opens the
        // screen.
        shadowOf(adapter).setEnabled(true);
        ActivityController<JBluetoothPrinterSelectActivity> screen = open("bt-5");
        screen.get().findViewById(R.id.tv_print).performClick();
        Intent help = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(JWebviewActivity.class.getName(), help.getComponent().getClassName());

        // The help page is built from the exact intent the screen sent.
        JWebviewActivity page = Robolectric.buildActivity(JWebviewActivity.class, help).setup().get();
        // The title reads 蓝牙打印机, meaning Bluetooth printer.
        assertEquals("蓝牙打印机", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        WebView webView = page.findViewById(R.id.webView);
        assertEquals(help.getStringExtra("WEBVIEW_URL"), shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).setCanGoBack(true);
        // While the WebView has history, the back key steps back once and the page stays open.
        // Once there is no history, the back arrow closes the page.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }
}
