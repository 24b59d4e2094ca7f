/*
 * React Native asks this package for its native modules and view managers when it builds its
 * instance. Each call creates new module objects bound to the given React context. The package
 * adds no JavaScript modules of its own.
 */
package com.evvofen;

import com.dornemex.jdy.liteapp.XCTakeStock;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lannotra.amap.sign.AMapSignModule;
import com.lannotra.amap.sign.AMapSignViewManager;
import com.lannotra.bluetoothprinter.BluetoothPrinterModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's own native modules and view manager, handed to React Native by MainActivity.
 */
public class AppReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The printer and sign-in modules also rely on MainActivity.onCreate registering the
        // activity with them before super.onCreate runs.
        return Arrays.<NativeModule>asList(
                new BluetoothPrinterModule(reactContext),
                new AMapSignModule(reactContext),
                new CheckAppSignature(reactContext),
                new XCTakeStock(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return new ArrayList<>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The sign-in map view is the only native view this package supplies.
        return Arrays.<ViewManager>asList(new AMapSignViewManager());
    }
}
