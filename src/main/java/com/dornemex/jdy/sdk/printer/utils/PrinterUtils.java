/*
 * Discovers printers and persists printer records. Bonded Bluetooth devices, attached USB devices
 * and serial ports from SerialPortFinder each become JPrinter entries typed "bluetooth", "usb" or
 * "com", while savePrinter writes a record as JSON and adds its id to the comma list that
 * PrinterStorage reads back. getBondedDeviceById joins the two sides by loading a saved record and
 * matching its address against the adapter's bonded devices.
 */
package com.dornemex.jdy.sdk.printer.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.dornemex.jdy.sdk.printer.model.JPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class PrinterUtils {
    private static String hexDigits = "0123456789ABCDEF";
    private static String[] binaryDigits = {"0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111", "1000", "1001", "1010",
            "1011", "1100", "1101", "1110", "1111"};


    /**
     * Returns null when the device has no Bluetooth adapter, when no record is saved for the id,
     * when the record has no address, or when no bonded device has that address.
     */
    public static BluetoothDevice getBondedDeviceById(String printDeviceId) {
        if (null == BluetoothAdapter.getDefaultAdapter()) {
            return null;
        }

        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        JPrinter config = PrinterStorage.loadPrinter(printDeviceId);
        if (bondedDevices != null && config != null && !TextUtils.isEmpty(config.getAddress())) {
            for (BluetoothDevice device : bondedDevices) {
                if (config.getAddress().equals(device.getAddress())) {
                    return device;
                }
            }
        }
        return null;
    }

    public static BluetoothDevice getBondedDeviceByAddress(String address) {
        if (address == null) {
            return null;
        }

        if (null == BluetoothAdapter.getDefaultAdapter()) {
            return null;
        }

        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                if (address.equals(device.getAddress())) {
                    return device;
                }
            }
        }
        return null;
    }


    /**
     * Builds a record from a live device but does not store it; savePrinter must be called to
     * persist it.
     */
    public static JPrinter createBluetoothPrinter(String printDeviceId, BluetoothDevice bluetoothDevice) {
        JPrinter printerEntity = new JPrinter();
        printerEntity.setPrintDeviceId(printDeviceId);
        printerEntity.setType("bluetooth");
        printerEntity.setName(bluetoothDevice.getName());
        printerEntity.setAddress(bluetoothDevice.getAddress());
        return printerEntity;
    }


    /**
     * Adds the id to the id list only if absent, then writes or overwrites the JSON record; an
     * empty id or null config writes nothing but is still logged.
     */
    public static void savePrinter(String printDeviceId, JPrinter printerConfig) {
        save:
        {
            if (!TextUtils.isEmpty(printDeviceId) && printerConfig != null) {
                String sid = SharedPrefsProvider.getCommonPrefs().getString("SP_PRINTER_ALL_DEVICE", "");
                // Wrapping both sides in commas makes this an exact id match: with list "12,3" and
                // id "2", ",12,3," does not contain ",2,", so "2" is appended.
                if (!("," + sid + ",").contains("," + printDeviceId + ",")) {
                    String newIds = sid;
                    if (!TextUtils.isEmpty(newIds)) {
                        newIds += ",";
                    }
                    newIds += printDeviceId;

                    PrefsStore idStore = SharedPrefsProvider.getCommonPrefs();
                    idStore.editor = idStore.prefs.edit();
                    idStore.editor.putString("SP_PRINTER_ALL_DEVICE", newIds);
                    idStore.editor.commit();
                }

                PrefsStore store = SharedPrefsProvider.getCommonPrefs();
                String key = "SP_PRINTER_" + printDeviceId;
                String json;
                try {
                    json = new Gson().toJson(printerConfig);
                } catch (Exception e) {
                    LogUtils.getInstance().logError(e.getMessage());
                    // Leaving the labeled block skips the record write after the id may already
                    // have been added, and goes on to the log line.
                    break save;
                }
                store.editor = store.prefs.edit();
                store.editor.putString(key, json);
                store.editor.commit();
            }
        }
        LogUtils.getInstance().log(Log.INFO, "PrintUtil", "设置打印机（" + printDeviceId + "）：" + printerConfig);
    }


    /**
     * An odd-length string is left-padded with "0", so "ABC" becomes bytes 0x0A and 0xBC; values
     * above 0x7F wrap to negative bytes, and a non-hex character throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] bytes;
        int len = hexString.length();
        int originalLen = len;
        if (len % 2 == 1) {
            bytes = new byte[(len + 1) / 2];
            hexString = "0" + hexString;
            len++;
        }
        else {
            bytes = new byte[len / 2];
        }
        // Looping to originalLen still covers every pair after padding: for "0ABC" with
        // originalLen 3, i takes 0 and 2.
        for (int i = 0, idx = 0; i < originalLen; i += 2, idx++) {
            bytes[idx] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
        }
        return bytes;
    }

    public static String describeUsbDevice(UsbDevice device) {
        // Missing manufacturer or product names show as the text "null".
        return StringUtils.nullToText(device.getManufacturerName()) + " " + StringUtils.nullToText(device.getProductName());
    }

    /**
     * The device's serial number, or null when it has none or recent platforms refuse it because
     * the app has no permission for the device yet.
     */
    public static String usbSerialNumber(UsbDevice device) {
        try {
            return device.getSerialNumber();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Lists Bluetooth, then USB, then serial entries without removing duplicates; none of these
     * entries has a printDeviceId.
     */
    public static List<JPrinter> getAllPrinters() {
        List<JPrinter> printerList = new ArrayList<>();

        List<JPrinter> bluetoothPrinters = getBluetoothPrinters();
        List<JPrinter> usbPrinters = getUsbPrinters();
        List<JPrinter> serialPrinters = getSerialPrinters();

        printerList.addAll(bluetoothPrinters);
        printerList.addAll(usbPrinters);
        printerList.addAll(serialPrinters);

        return printerList;

    }

    /**
     * Only already-bonded devices are listed; nothing is discovered or scanned here.
     */
    public static List<JPrinter> getBluetoothPrinters() {
        List<JPrinter> printerEntityList = new ArrayList<>();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return printerEntityList;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            JPrinter printerEntity = new JPrinter();
            printerEntity.setType("bluetooth");
            printerEntity.setName(device.getName());
            printerEntity.setAddress(device.getAddress());
            printerEntityList.add(printerEntity);
        }
        return printerEntityList;
    }

    public static List<JPrinter> getUsbPrinters() {
        List<JPrinter> printerEntityList = new ArrayList<>();
        // UsbDevice's name and serial getters used below exist only from API level 21, so older
        // platforms get an empty list.
        if (Build.VERSION.SDK_INT < 21) {
            return printerEntityList;
        }
        UsbManager manager = (UsbManager) SdkConfig.getContext().getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            Collection<UsbDevice> devices = manager.getDeviceList().values();
            for (UsbDevice device : devices) {
                JPrinter printerEntity = new JPrinter();
                printerEntity.setType("usb");
                printerEntity.setName(PrinterUtils.describeUsbDevice(device));
                // The address may be null when the serial number cannot be read.
                printerEntity.setAddress(PrinterUtils.usbSerialNumber(device));
                printerEntityList.add(printerEntity);
            }
        }
        return printerEntityList;
    }


    public static List<JPrinter> getSerialPrinters() {
        List<JPrinter> printerEntityList = new ArrayList<>();

        SerialPortFinder serialPortFinder = new SerialPortFinder();
        String[] devices = serialPortFinder.getAllDevicePaths();
        if (devices != null) {
            for (String device : devices) {
                JPrinter printerEntity = new JPrinter();
                printerEntity.setType("com");
                // "/dev/ttyS1" is named "COM1", while "/dev/ttyUSB0" becomes "USB0" because only a
                // leading "S" is rewritten.
                String name = device.replace("/dev/tty", "");
                if (name.startsWith("S")) {
                    name = "COM" + name.substring(1);
                }
                printerEntity.setName(name);
                printerEntity.setAddress(device);
                printerEntityList.add(printerEntity);
            }
        }
        // Sorts by JPrinter's own natural ordering.
        Collections.sort(printerEntityList);

        return printerEntityList;
    }
}
