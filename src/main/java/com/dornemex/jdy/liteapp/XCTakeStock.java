/*
 * React Native module that gives JavaScript control of the lite app through JLiteAppManager. run
 * must be called first, because it obtains the manager instance that restart and stop use. Each
 * promise resolves once the background thread has been launched, not when the lite app has
 * finished starting or stopping. getEncodePWD passes the password to AESUtil and returns the
 * result.
 */
package com.dornemex.jdy.liteapp;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dornemex.jdy.utils.AESUtil;

public class XCTakeStock extends ReactContextBaseJavaModule {

    private static ReactApplicationContext reactContext;
    private JLiteAppManager JLiteAppInstance;
    /**
     * Static, so it holds the id from the most recent run call across module instances.
     */
    private static String DeviceId;

    public XCTakeStock(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @ReactMethod
    public void run(String id, String workDirVersion,
                                               String localWorkDirVersion,
                                               Promise promise) {
        DeviceId = id;

        try {
            JLiteAppInstance = JLiteAppManager.getInstance(reactContext, id);
            JLiteAppInstance.startLiteApp(workDirVersion, localWorkDirVersion);
            // True only means the start thread was launched.
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void restart(Promise promise) {
        try {
            JLiteAppInstance.restartLiteApp();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void stop(Promise promise) {
        try {
            // If run was called with "A" but a later getInstance set "B", the result is false,
            // nothing is stopped, and the promise resolves with false.
            Boolean checkID = JLiteAppManager.deviceId.equals(XCTakeStock.DeviceId);

            if (checkID) {
                JLiteAppInstance.stopLiteApp();
            }
            promise.resolve(checkID);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getEncodePWD(String pwd, Promise promise) {
        try {
            String p = AESUtil.AESEncrypt(reactContext, pwd);
            promise.resolve(p);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name.
        return "XCTakeStock";
    }
}
