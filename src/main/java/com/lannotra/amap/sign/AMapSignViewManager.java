/*
 * Registers a view manager under the name AMapSign whose native view is a plain, empty TextView
 * with no props of its own.
 */
package com.lannotra.amap.sign;

import android.widget.TextView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class AMapSignViewManager extends SimpleViewManager<TextView> {

    @Override
    public String getName() {
        return "AMapSign";
    }

    @Override
    protected TextView createViewInstance(ThemedReactContext reactContext) {
        return new TextView(reactContext);
    }
}
