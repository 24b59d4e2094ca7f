/*
 * Lets the user choose a Bluetooth printer, with bonded devices in one list and newly discovered
 * unbonded devices in another. A broadcast receiver turns discovery and bond-state broadcasts into
 * messages for a main-looper handler, which makes all the discovery-driven changes to the two
 * device lists and the status text. Tapping a bonded device, or a finished bond after tapping an
 * unbonded one, passes a printer built from that device to setPrinter and closes the screen. The
 * receiver is registered in initData and unregistered in onDestroy, where pending handler messages
 * are also dropped.
 */
package com.dornemex.jdy.sdk.printer.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dornemex.jdy.sdk.printer.R;
import com.dornemex.jdy.sdk.printer.bluetooth.JBluetoothService;
import com.dornemex.jdy.sdk.printer.kingdeeprint1.BluetoothDeviceAdapter;
import com.dornemex.jdy.sdk.printer.listener.JPrinterSelectListener;
import com.dornemex.jdy.sdk.printer.model.JBluetoothDevice;
import com.dornemex.jdy.sdk.printer.permission.BluetoothEnableListener;
import com.dornemex.jdy.sdk.printer.permission.PermissionHelper;
import com.dornemex.jdy.sdk.printer.permission.PermissionListener;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;
import com.dornemex.jdy.sdk.printer.utils.PrefsStore;
import com.dornemex.jdy.sdk.printer.utils.PrinterUtils;
import com.dornemex.jdy.sdk.printer.utils.SdkConfig;
import com.dornemex.jdy.sdk.printer.utils.SharedPrefsProvider;
import com.dornemex.jdy.sdk.printer.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class JBluetoothPrinterSelectActivity extends JBasePrinterSelectActivity {

    final private String TAG = JBluetoothPrinterSelectActivity.class.getSimpleName();

    /**
     * Null when the phone has no Bluetooth; onDestroy and the refresh click check for null, but
     * the item-click and discovery paths use it directly.
     */
    BluetoothAdapter bluetoothAdapter = null;
    BluetoothHandler handler = null;

    /**
     * Backs bondedList by position, as foundDevices backs unbondedList; item clicks index these
     * lists, so they must stay the same objects that refreshList hands to the adapters.
     */
    List<JBluetoothDevice> pairedDevices = new ArrayList<>();
    List<JBluetoothDevice> foundDevices = new ArrayList<>();
    private ListView bondedList;
    private ListView unbondedList;
    private TextView stateText;
    private BluetoothDeviceAdapter bondedAdapter;
    private BluetoothDeviceAdapter unbondedAdapter;
    /**
     * Looked up from printDeviceId; its address goes to the bonded adapter, and it is added as a
     * fallback row when a discovery ends without finding any bonded device.
     */
    private BluetoothDevice savedDevice = null;

    private TextView printText;
    private TextView refreshText;
    private ImageView backImage;

    /**
     * The device id travels in the intent as the KEY_PRINT_DEVICE_ID extra, while the listener is
     * not put in the intent but stored statically through SdkConfig.
     */
    public static void launch(Context context, String printDeviceId, JPrinterSelectListener listener) {
        Intent intent = new Intent(context, JBluetoothPrinterSelectActivity.class);
        intent.putExtra("KEY_PRINT_DEVICE_ID", printDeviceId);
        context.startActivity(intent);

        SdkConfig.setSelectListener(listener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bluetooth_printer_select;
    }

    @Override
    protected void initData() {
        super.initData();
        // Created before the receiver is registered, because every broadcast the receiver handles
        // is forwarded to this handler.
        handler = new BluetoothHandler();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);

        registerReceiver(receiver, intentFilter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // True only when an adapter exists and is enabled.
        boolean isBthOk = false;

        if (bluetoothAdapter == null) {
            ToastHelper.getInstance().show("your phone is not support bluetooth");
        } else {
            if (bluetoothAdapter.isEnabled()) {
                isBthOk = true;
            }
        }

        // With no adapter or Bluetooth off, a non-cancelable dialog offers
        // BluetoothEnableListener; otherwise the enable-request activity is started with request
        // code 24578, whose RESULT_OK reply in onActivityResult stores a flag and begins
        // discovery.
        if (!isBthOk) {
            // 24578 is the request code for enabling bluetooth
            final String format = PermissionHelper.getPermissionMessage(getBaseContext(), 24578);
            BluetoothEnableListener listener = new BluetoothEnableListener(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("权限申请");
            builder.setMessage(format);
            builder.setPositiveButton("去授权", listener);
            builder.setNegativeButton(R.string.printer_cancel, null);
            builder.setCancelable(false);
            builder.show();
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 24578);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        bondedList = (ListView) findViewById(R.id.list_bonded);
        unbondedList = (ListView) findViewById(R.id.list_unbond);
        stateText = (TextView) findViewById(R.id.tv_state);

        printText = (TextView) findViewById(R.id.tv_print);
        refreshText = (TextView) findViewById(R.id.tv_refresh);
        backImage = (ImageView) findViewById(R.id.tv_back);

        savedDevice = PrinterUtils.getBondedDeviceById(printDeviceId);
        if (savedDevice != null) {
            // The bonded adapter gets the saved device's address, or null when no saved device was
            // found; the unbonded adapter always gets null.
            bondedAdapter = new BluetoothDeviceAdapter(this, savedDevice.getAddress());
        } else {
            bondedAdapter = new BluetoothDeviceAdapter(this, null);
        }

        unbondedAdapter = new BluetoothDeviceAdapter(this, null);

        bondedList.setAdapter(bondedAdapter);
        unbondedList.setAdapter(unbondedAdapter);

        bondedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps to pairedDevices because refreshList gave that same list to
                // bondedAdapter.
                BluetoothDevice device = pairedDevices.get(position).getDevice();

                if (device != null) {
                    setPrinter(PrinterUtils.createBluetoothPrinter(printDeviceId, device));
                }
                // Runs even when the entry has no device, so the screen then closes without a
                // printer being set.
                finish();
            }
        });

        unbondedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery is stopped before bonding, since a running discovery slows down
                // pairing and connection attempts.
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }

                JBluetoothService service = JBluetoothService.getInstance();
                BluetoothDevice device = foundDevices.get(position).getDevice();
                String pin = null;
                if (device != null) {
                    // bond through reflection, setting the pin first when one is given
                    try {
                        if (!TextUtils.isEmpty(pin)) {
                            device.getClass().getDeclaredMethod(service.setPinMethodName, byte[].class)
                                    .invoke(device, new Object[]{pin.getBytes()});
                        }
                    } catch (Exception e) {
                        LogUtils.getInstance().log(Log.ERROR, JBluetoothService.LOG_TAG, "bondDevice err=" + e.toString());
                    }
                    // Each reflective call has its own try block, so a failing pin step still lets
                    // createBond run; failures are only logged and the screen stays open, while a
                    // successful bond is reported later through ACTION_BOND_STATE_CHANGED as a
                    // STATE_CHANGE message.
                    try {
                        device.getClass().getMethod(service.createBondMethodName).invoke(device);
                    } catch (Exception e) {
                        LogUtils.getInstance().log(Log.ERROR, JBluetoothService.LOG_TAG, "bondDevice err=" + e.toString());
                    }
                }
            }
        });

        // Binds the lists, which are still empty at this point, to their adapters.
        refreshList();
    }

    @Override
    protected void initState() {
        super.initState();
        printText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JWebviewActivity.start(JBluetoothPrinterSelectActivity.this, "蓝牙打印机",
                        "https://forum.example/forum.php?mod=viewthread&tid=1300627");
            }
        });
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both lists and refreshing empties the visible rows before a new scan
                // fills them again.
                pairedDevices.clear();
                foundDevices.clear();
                refreshList();
                if (bluetoothAdapter != null) {
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }

                    // Discovery restarts through DO_DISC_AGAIN after retryDelay, 1000 ms, instead
                    // of right after cancelDiscovery; with no adapter nothing is restarted.
                    handler.sendEmptyMessageDelayed(DO_DISC_AGAIN, retryDelay);
                }
            }
        });
    }

    /**
     * Message codes read by BluetoothHandler; retryDelay is in milliseconds.
     */
    final int retryDelay = 1000;
    final int STATE_CHANGE = 12;
    final int DEVICE_FOUND = 13;
    final int DISC_START = 11;
    final int REFRESH_LIST = 20;
    final int FOUND_END = 14;

    final int DO_DISC_AGAIN = 10;

    /**
     * 广播接收器，用来处理搜索到设备、设备配对状态变化的广播*
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // ACTION_STATE_CHANGED is registered but has no branch here, so it is ignored.
        // ACTION_FOUND forwards the whole intent, while a bond change forwards the device's bond
        // state, read at receipt, in arg1 and the device in obj.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                handler.sendMessage(handler.obtainMessage(DEVICE_FOUND, intent));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                handler.sendEmptyMessage(DISC_START);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    int state = device.getBondState();
                    handler.sendMessage(handler.obtainMessage(STATE_CHANGE, state, 0, device));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                handler.sendEmptyMessage(FOUND_END);
            }
        }
    };

    /**
     * Bound to the main looper, so list, adapter and text updates run on the UI thread no matter
     * which thread sent the message.
     */
    final class BluetoothHandler extends Handler {
        BluetoothHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case REFRESH_LIST:
                    refreshList();
                    break;
                case DO_DISC_AGAIN:
                    // DISC_START is sent straight away, so the discovering text shows even if the
                    // permission is denied or the adapter is off.
                    requestPermissionAndDiscover();
                    sendEmptyMessage(DISC_START);
                    break;
                case DEVICE_FOUND:
                    Intent intent = (Intent) msg.obj;
                    if (intent == null) {
                        return;
                    }
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        // Bonded devices go to pairedDevices and BOND_NONE devices to
                        // foundDevices, each only when isNewDevice accepts them; a device still in
                        // BOND_BONDING is not listed. REFRESH_LIST is sent for every non-null
                        // device, even when nothing was added.
                        if (BluetoothDevice.BOND_BONDED == device.getBondState() && isNewDevice(pairedDevices, device)) {
                            LogUtils.getInstance().log(Log.DEBUG, TAG, "found device name = " + device.getName() + ", address = " + device.getAddress() + " ******** bond ********'");
                            pairedDevices.add(new JBluetoothDevice(device.getName(), device));
                        } else {
                            if (BluetoothDevice.BOND_NONE == device.getBondState() && isNewDevice(foundDevices, device)) {
                                LogUtils.getInstance().log(Log.DEBUG, TAG, "found device name = " + device.getName() + ", address = " + device.getAddress());
                                foundDevices.add(new JBluetoothDevice(device.getName(), device));
                            }
                        }
                        sendEmptyMessage(REFRESH_LIST);
                    }
                    break;
                case DISC_START:
                    stateText.setText(getString(R.string.printer_bluetooth_discovery));
                    LogUtils.getInstance().log(Log.DEBUG, TAG, "start to discovery...");
                    break;
                case STATE_CHANGE:
                    int state = msg.arg1;
                    LogUtils.getInstance().log(Log.DEBUG, TAG, "state change : " + state);
                    // Reacts to a bond change of whatever device the broadcast names, not only one
                    // tapped here; on BOND_BONDED the printer is set from that device and the
                    // screen finishes.
                    if (BluetoothDevice.BOND_BONDED == state) {
                        LogUtils.getInstance().log(Log.DEBUG, TAG, "state bonded");
                        stateText.setText("");
                        ToastHelper.getInstance().show(R.string.printer_bluetooth_device_pair_success);

                        BluetoothDevice bondedDevice = (BluetoothDevice) msg.obj;
                        if (bondedDevice != null) {
                            setPrinter(PrinterUtils.createBluetoothPrinter(printDeviceId, bondedDevice));
                        }
                        finish();
                    } else if (BluetoothDevice.BOND_BONDING == state) {
                        stateText.setText(getString(R.string.printer_bluetooth_pairing));
                        LogUtils.getInstance().log(Log.DEBUG, TAG, "state bonding");
                    } else if (BluetoothDevice.BOND_NONE == state) {
                        LogUtils.getInstance().log(Log.DEBUG, TAG, "state bond none");
                        stateText.setText("");
                        ToastHelper.getInstance().show(R.string.printer_bluetooth_device_pair_fail);
                    }
                    break;
                case FOUND_END:
                    LogUtils.getInstance().log(Log.DEBUG, TAG, "=====================discovery end=======================");
                    stateText.setText(getString(R.string.printer_bluetooth_discovery_finish));

                    // Example: with a saved device and a scan that found only unbonded devices,
                    // pairedDevices ends with one entry, the saved device, and the list is
                    // refreshed.
                    if(pairedDevices != null && pairedDevices.size() == 0) { // no bonded device found, fall back to the saved one
                        if(savedDevice != null) {
                            LogUtils.getInstance().log(Log.DEBUG, TAG, "=====================discovery add device "+savedDevice.getName()+", address = " + savedDevice.getAddress());
                            pairedDevices.add(new JBluetoothDevice(savedDevice.getName(), savedDevice));
                            sendEmptyMessage(REFRESH_LIST);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns false for a null list or device and for an empty address or name, so devices without
     * a name are never listed. Otherwise it compares address strings: a device whose address is
     * already in the list gives false the second time it is seen.
     */
    private static boolean isNewDevice(List<JBluetoothDevice> deviceList, BluetoothDevice newDevice) {
        if (deviceList == null || newDevice == null || TextUtils.isEmpty(newDevice.getAddress()) || TextUtils.isEmpty(newDevice.getName())) {
            return false;
        }
        for (JBluetoothDevice dev : deviceList) {
            if (!TextUtils.isEmpty(dev.getDevice().getAddress()) && dev.getDevice().getAddress().equals(newDevice.getAddress())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The listener is also stored in permissionListener so a later permission result can reach it.
     * When ACCESS_FINE_LOCATION is already granted, onSucceed runs at once with request code 1006;
     * otherwise a request dialog is shown.
     */
    public void requestPermissionAndDiscover() {
        PermissionListener listener = new PermissionListener() {
            @Override
            public void onSucceed(int requestCode, List<String> grantPermissions) {
                // Discovery starts only when the adapter is enabled; its ACTION_DISCOVERY_STARTED,
                // ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts then drive the handler.
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.startDiscovery();
                } else {
                    ToastHelper.getInstance().show("请开启蓝牙!");
                }
            }

            @Override
            public void onFailed(int requestCode, List<String> deniedPermissions) {
                ToastHelper.getInstance().show("没有开启定位权限，不能搜索蓝牙设备!");
            }
        };
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        permissionListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            permissionList.add(permission);
        }
        if (PermissionHelper.checkPermissions(this, permissions)) {
            listener.onSucceed(1006, permissionList);
            return;
        }
        PermissionHelper.showRequestDialog(this, listener, permissionList, permissions);
    }

    /**
     * Hands the same list objects to the adapters each time and then asks both to redraw.
     */
    final void refreshList() {
        bondedAdapter.setDevices(pairedDevices);
        unbondedAdapter.setDevices(foundDevices);
        bondedAdapter.notifyDataSetChanged();
        unbondedAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request code 24578 does anything; other results and codes are
        // ignored. commit writes the bluetooth_permission flag synchronously before discovery is
        // requested.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 24578:
                        PrefsStore prefs = SharedPrefsProvider.getCommonPrefs();
                        prefs.editor = prefs.prefs.edit();
                        prefs.editor.putBoolean("bluetooth_permission", true);
                        prefs.editor.commit();
                        requestPermissionAndDiscover();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops discovery, unregisters the receiver and drops queued messages, so no delayed
        // DO_DISC_AGAIN or pending list update touches views or calls finish after the activity is
        // destroyed.
        super.onDestroy();

        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        handler.removeCallbacksAndMessages(null);
    }
}
