package com.evvofen;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.lannotra.amap.sign.AMapSignModule;
import com.lannotra.bluetoothprinter.BluetoothPrinterModule;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: React Native's activity with the core modules and the app's own package. The
 * printer and sign-in modules open their screens from this activity.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BluetoothPrinterModule.initActivity(this);
        AMapSignModule.initActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getMainComponentName() {
        return "evvofen";
    }

    @Override
    protected boolean getUseDeveloperSupport() {
        return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(new MainReactPackage(), new AppReactPackage());
    }
}
