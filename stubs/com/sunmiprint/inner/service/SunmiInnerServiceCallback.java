// Stand-in for the Sunmi built-in printer's binding callback: a ServiceConnection that hands the
// bound service to onConnected and reports its loss to onDisconnected.
package com.sunmiprint.inner.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class SunmiInnerServiceCallback implements ServiceConnection {

    public abstract void onConnected(SunmiInnerService service);

    public abstract void onDisconnected();

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        onConnected(SunmiInnerService.Stub.asInterface(service));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        onDisconnected();
    }
}
