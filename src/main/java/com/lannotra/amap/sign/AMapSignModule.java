/*
 * Opens a location sign-in screen from the JSignUtils library and closes it again, for JavaScript
 * callers. signUp reads the target coordinates, distance and title from a JS options map and
 * passes them to JSignUtils.startActivity with a HandleSign listener. That listener turns the
 * screen's callbacks into onSignIn and onSignClose device events. Both the React context and the
 * Activity live in static fields. signUp and signCancel use whatever Activity initActivity last
 * stored, so the host calls initActivity before either of them.
 */
package com.lannotra.amap.sign;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dornemex.jdy.sdk.signmap.JSignUtils;
import com.dornemex.jdy.sdk.signmap.listener.KSignListener;
import com.dornemex.jdy.sdk.signmap.location.KDLocation;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridges JS to the JSignUtils sign-in screen. The sign-in result reaches JS through the onSignIn
 * and onSignClose device events; the promises resolve to true once the screen is asked to open or
 * close.
 */
public class AMapSignModule extends ReactContextBaseJavaModule {

    private static final String SIGN_IN_EVENT_NAME = "onSignIn";
    private static final String SIGN_CLOSE_EVENT_NAME = "onSignClose";
    /**
     * Static, so each newly constructed module overwrites it, and events go out through the
     * context stored last.
     */
    private static ReactApplicationContext mContext;
    /**
     * Set only by initActivity and null until the host calls it.
     */
    private static Activity mActivity;

    /**
     * Lets JS read the event names it should subscribe to; each key is the same string as its
     * value.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("onSignIn", SIGN_IN_EVENT_NAME);
        constants.put("onSignClose", SIGN_CLOSE_EVENT_NAME);
        return constants;
    }

    public static void initActivity(Activity activity){
        mActivity = activity;
    }

    public AMapSignModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    public String getName() {
        return "AMapSign";
    }

    /**
     * Emits on the device event emitter of the statically stored context, not necessarily this
     * instance's own context.
     */
    private void sendSignEvent(String eventName, WritableMap params) {
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendSignInEvent(WritableMap params) {
        sendSignEvent(SIGN_IN_EVENT_NAME, params);
    }

    private void sendSignCloseEvent(WritableMap params) {
        sendSignEvent(SIGN_CLOSE_EVENT_NAME, params);
    }

    @ReactMethod
    public void signUp(ReadableMap options, Promise promise) {
        // All four options are read as strings, so callers pass coordinates and distance as text,
        // for example "30.5" rather than 30.5. Any exception thrown while reading them or starting
        // the screen goes to reject.
        try {
            String longitude = options.getString("longitude");
            String latitude = options.getString("latitude");
            String distance = options.getString("distance");
            String title = options.getString("title");
            HandleSign handleSign = new HandleSign();
            JSignUtils.startActivity(mActivity, longitude, latitude, distance, title, handleSign);
            // Resolves as soon as the start request returns. The sign-in outcome arrives later as
            // an onSignIn or onSignClose event, not through this promise.
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }


    @ReactMethod
    public void signCancel(Promise promise) {
        try {
            // Resolves true after asking JSignUtils to exit. The promise does not report whether a
            // screen was actually open.
            JSignUtils.exitActivity(mActivity);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Non-static inner class, so its callbacks can reach the module's private send helpers. signUp
     * creates one instance per call.
     */
    public class HandleSign implements KSignListener {

        @Override
        public void onSignIn(KDLocation kdLocation) {
            WritableMap params = Arguments.createMap();
            // The country value is published to JS under the key nation.
            params.putString("address", kdLocation.getAddress());
            params.putString("nation", kdLocation.getCountry());
            params.putString("district", kdLocation.getDistrict());
            params.putString("city", kdLocation.getCity());
            params.putString("province", kdLocation.getProvince());
            // Distance goes out as text, for example 12.5 becomes "12.5", while latitude and
            // longitude stay numeric.
            params.putString("offset", String.valueOf(kdLocation.getDistance()));
            params.putDouble("latitude", kdLocation.getLatitude());
            params.putDouble("longitude", kdLocation.getLongitude());
            sendSignInEvent(params);

        }

        @Override
        public void onClose() {
            // Sends an empty map rather than null, so JS close listeners always receive an object.
            WritableMap params = Arguments.createMap();
            sendSignCloseEvent(params);
        }
    }

}
