/*
 * A dialog click handler that asks the system to turn on Bluetooth by starting the adapter's
 * enable-request intent from the given activity, so the outcome comes back to that activity's
 * onActivityResult under request code 24578.
 */
package com.dornemex.jdy.sdk.printer.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * 点击后请求系统打开蓝牙。
 */
public final class BluetoothEnableListener implements DialogInterface.OnClickListener {

    final Activity activity;
    final int requestCode;

    public BluetoothEnableListener(Activity activity) {
        this.activity = activity;
        requestCode = 24578;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        activity.startActivityForResult(intent, requestCode);
    }
}
