package com.evvofen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.lannotra.amap.sign.AMapSignModule;
import com.lannotra.bluetoothprinter.BluetoothPrinterModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: the app started as React Native starts it. The modules come from the app's
 * package, an activity is handed to initActivity as MainActivity does, and the JavaScript calls of
 * the printer module run with their events and promise value printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExampleTest {

    @Test
    public void hostInitialisesThePrinterSdkSavesABluetoothPrinterAndReadsItBack() throws Exception {
        ReactHost.HostContext context = new ReactHost.HostContext(RuntimeEnvironment.getApplication());
        Map<String, NativeModule> modules = ReactHost.modules(context);
        System.out.println("modules: " + modules.keySet());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothPrinterModule.initActivity(activity);
        AMapSignModule.initActivity(activity);

        BluetoothPrinterModule printer = (BluetoothPrinterModule) modules.get("ReactNativeBluetoothPrinter");
        printer.initPrinter();
        printer.savePrinter("counter-1", "bluetooth", "Receipt printer", "00:11:22:33:44:55");
        ReactHost.Event saved = context.events.poll(5, TimeUnit.SECONDS);
        System.out.println("event: " + saved);

        ReactHost.Result result = new ReactHost.Result();
        printer.getPrinter("counter-1", result);
        Object value = result.get(5, TimeUnit.SECONDS);
        System.out.println("getPrinter resolved: " + value);

        assertEquals("onSavePrintSuccess {success=true, printDeviceId=counter-1}", String.valueOf(saved));
        assertEquals("[{name=Receipt printer, type=bluetooth, printDeviceId=counter-1, address=00:11:22:33:44:55}]",
                String.valueOf(value));
    }
}
