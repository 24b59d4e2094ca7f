/*
 * Immutable pairing of a display name with the Bluetooth device it labels. Both values are fixed
 * in the constructor and only read back through the getters.
 */
package com.dornemex.jdy.sdk.printer.model;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

/**
 * 蓝牙设备列表的条目：名称和设备
 */
public class JBluetoothDevice implements Serializable {
    private final String name;
    private final BluetoothDevice device;

    public JBluetoothDevice(String name, BluetoothDevice device) {
        this.name = name;
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
