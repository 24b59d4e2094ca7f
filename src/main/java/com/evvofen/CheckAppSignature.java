/*
 * React Native module that builds a SignCheck from the context and the given printSign, runs its
 * check, and resolves the promise with a map holding the result under "isRightful". The promise is
 * never rejected by this code, so a false check still resolves normally.
 */
package com.evvofen;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class CheckAppSignature extends ReactContextBaseJavaModule {

    private static ReactApplicationContext reactContext;

    public CheckAppSignature( ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }


    @ReactMethod
    public void checkAppSignature(String printSign, Promise promise){
        WritableMap map = Arguments.createMap();

        SignCheck signCheck = new SignCheck(reactContext, printSign);
        boolean bool = signCheck.check();

        map.putBoolean("isRightful", bool);
        promise.resolve(map);
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name.
        return "CheckAppSignature";
    }
}
