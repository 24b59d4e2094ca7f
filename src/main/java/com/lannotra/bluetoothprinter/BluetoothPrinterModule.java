/*
 * Connects JavaScript to the JPrintManager singleton for choosing, saving, listing and printing to
 * printers. initPrinter hands the application context to the manager. selectPrinter, printData and
 * savePrinter start work and report their outcome only through device events emitted on the static
 * context, while getPrinter answers through a promise. printData converts a JS array of print jobs
 * into a JPrintData object before handing it to the manager. Screens and print jobs use the
 * Activity stored by initActivity, which is null until the host calls it. multiply and add simply
 * resolve integer arithmetic.
 */
package com.lannotra.bluetoothprinter;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dornemex.jdy.sdk.printer.JPrintManager;
import com.dornemex.jdy.sdk.printer.listener.JPrintResultListener;
import com.dornemex.jdy.sdk.printer.listener.JPrinterSaveListener;
import com.dornemex.jdy.sdk.printer.listener.JPrinterSelectListener;
import com.dornemex.jdy.sdk.printer.model.JPrintData;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.model.JPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothPrinterModule extends ReactContextBaseJavaModule {
    public static final String NAME = "ReactNativeBluetoothPrinter";
    /**
     * Static, so the most recently constructed module's context is the one every event is emitted
     * on.
     */
    private static ReactApplicationContext mContext;
    private static final String ON_PRINTER_SELECT = "onPrinterSelect";
    private static final String ON_CLOSE = "onBackClick";
    private static final String ON_PRINT_SUCCESS = "onPrintSuccess";
    private static final String ON_PRINT_FAIL = "onPrintFail";
    private static final String ON_SAVE_PRINTER_FAIL = "onSavePrintFail";
    private static final String ON_SAVE_PRINTER_SUCCESS = "onSavePrintSuccess";

    private static Activity mActivity;

    public BluetoothPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    /**
     * Exposes the select, close and print event names to JS, each mapped to itself. The close
     * event's name is onBackClick.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(ON_PRINTER_SELECT, ON_PRINTER_SELECT);
        constants.put(ON_CLOSE, ON_CLOSE);
        constants.put(ON_PRINT_SUCCESS, ON_PRINT_SUCCESS);
        constants.put(ON_PRINT_FAIL, ON_PRINT_FAIL);
        return constants;
    }

    public static void initActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Passes params through unchanged, including null, which the close event uses as its payload.
     */
    private void sendEvent(ReactContext reactContext,
                                  String eventName,
                                  WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Gives the manager the application context. There is no promise, so JS is not told whether
     * initialisation succeeded.
     */
    @ReactMethod
    public void initPrinter() {
        JPrintManager.getInstance().init(mContext);
    }

    /**
     * Opens the manager's selection screen for the given device id and type. A choice arrives as
     * onPrinterSelect with the same four-field map getPrinter returns. Leaving the screen sends
     * onBackClick with null params.
     */
    @ReactMethod
    public void selectPrinter(String printDeviceId, String type) {
        JPrintManager.getInstance().startPrinterSelectActivity(mActivity, printDeviceId, type, new JPrinterSelectListener() {
            @Override
            public void onPrinterSelect(JPrinter jPrinter) {
                WritableMap params = jPrinter2PrinterMap(jPrinter);
                sendEvent(mContext, ON_PRINTER_SELECT, params);
            }

            @Override
            public void onClose() {
                sendEvent(mContext, ON_CLOSE, null);
            }
        });
    }

    /**
     * Each entry of printInfo becomes one JPrintInfo holding its times count and a list of
     * JPrintDetail built from details. For example, [{times: 2, details: [{data, dataType,
     * encryptionType, size}]}] yields one info with times 2 and one detail.
     */
    @ReactMethod
    public void printData(final String traceId, final String printDeviceId, ReadableArray printInfo) {
        JPrintData kdPrintData = new JPrintData();
        List<JPrintInfo> kdPrintInfoList = new ArrayList<>();
        // A null array or null entries are skipped, so the job can reach the manager with an empty
        // list.
        if (printInfo != null) {
            for (int i = 0; i < printInfo.size(); i++) {
                ReadableMap readableMap = printInfo.getMap(i);
                if (readableMap != null) {
                    JPrintInfo kdPrintInfo = new JPrintInfo();

                    // times here and size in each detail are read as ints, and the other detail
                    // fields as strings.
                    int times = readableMap.getInt("times");
                    ReadableArray details = readableMap.getArray("details");
                    List<JPrintDetail> kdPrintDetailIList = new ArrayList<>();
                    if (details != null) {
                        for (int j = 0; j < details.size(); j++) {
                            ReadableMap detailMap = details.getMap(j);
                            JPrintDetail kdPrintDetail = new JPrintDetail();
                            kdPrintDetail.setData(detailMap.getString("data"));
                            kdPrintDetail.setDataType(detailMap.getString("dataType"));
                            kdPrintDetail.setEncryptionType(detailMap.getString("encryptionType"));
                            kdPrintDetail.setSize(detailMap.getInt("size"));
                            kdPrintDetailIList.add(kdPrintDetail);
                        }
                    }
                    kdPrintInfo.setTimes(times);
                    kdPrintInfo.setDetails(kdPrintDetailIList);
                    kdPrintInfoList.add(kdPrintInfo);
                }
            }
        }
        // The trace id and device id travel on the job so the result callbacks can echo them back
        // to JS.
        kdPrintData.setPrintDeviceId(printDeviceId);
        kdPrintData.setTraceId(traceId);
        kdPrintData.setDatas(kdPrintInfoList);
        // The result arrives asynchronously. Success emits onPrintSuccess with success true, and
        // failure emits onPrintFail with the error code and message added.
        JPrintManager.getInstance().printMultiple(mActivity, kdPrintData, new JPrintResultListener() {
            @Override
            public void onSucceed(String traceId, String printDeviceId) {
                WritableMap params = Arguments.createMap();
                params.putString("traceId", traceId);
                params.putBoolean("success", true);
                params.putString("printDeviceId", printDeviceId);
                sendEvent(mContext, ON_PRINT_SUCCESS, params);
            }

            @Override
            public void onFailed(String traceId, String printDeviceId, int er, String msg) {
                WritableMap params = Arguments.createMap();
                params.putString("traceId", traceId);
                params.putBoolean("success", false);
                params.putInt("errCode", er);
                params.putString("printDeviceId", printDeviceId);
                params.putString("errMsg", msg);
                sendEvent(mContext, ON_PRINT_FAIL, params);
            }
        });
    }

    /**
     * Builds a JPrinter from the four strings and saves it. The outcome comes back as
     * onSavePrintSuccess or onSavePrintFail. Both events echo the requested printDeviceId because
     * the save callbacks supply no printer data.
     */
    @ReactMethod
    public void savePrinter(String printDeviceId, String type, String name, String address) {
        JPrinter jPrinter = new JPrinter();

        jPrinter.setPrintDeviceId(printDeviceId);
        jPrinter.setType(type);
        jPrinter.setAddress(address);
        jPrinter.setName(name);
        JPrintManager.getInstance().savePrinter(jPrinter, new JPrinterSaveListener() {
            @Override
            public void onSucceed() {

                WritableMap params = Arguments.createMap();
                params.putBoolean("success", true);
                params.putString("printDeviceId", printDeviceId);
                sendEvent(mContext, ON_SAVE_PRINTER_SUCCESS, params);
            }

            @Override
            public void onFailed(int er, String msg) {
                WritableMap params = Arguments.createMap();
                params.putBoolean("success", false);
                params.putString("printDeviceId", printDeviceId);
                params.putInt("errCode", er);
                params.putString("errMsg", msg);
                sendEvent(mContext, ON_SAVE_PRINTER_FAIL, params);
            }
        });
    }

    /**
     * Looks up saved printers for the device id and resolves a JS array of name, type,
     * printDeviceId and address maps. A null list resolves as an empty array, and an exception
     * rejects.
     */
    @ReactMethod
    public void getPrinter(String printDeviceId, Promise promise) {
        WritableArray result = Arguments.createArray();
        try {
            List<JPrinter> jPrinters = JPrintManager.getInstance().getPrinter(printDeviceId);
            if (jPrinters != null) {
                for (int i = 0; i < jPrinters.size(); i++) {
                    result.pushMap(jPrinter2PrinterMap(jPrinters.get(i)));
                }
            }
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject(e);
        }
    }


    /**
     * Shared by selectPrinter and getPrinter, so a selected printer and a listed printer reach JS
     * in the same shape.
     */
    public WritableMap jPrinter2PrinterMap(JPrinter jPrinter) {
        WritableMap map = Arguments.createMap();
        map.putString("name", jPrinter.getName());
        map.putString("type", jPrinter.getType());
        map.putString("printDeviceId", jPrinter.getPrintDeviceId());
        map.putString("address", jPrinter.getAddress());
        return map;
    }

    /**
     * Resolves the int product, which wraps on overflow as Java int arithmetic does. For example,
     * 65536 * 65536 resolves 0.
     */
    @ReactMethod
    public void multiply(int a, int b, Promise promise) {
        promise.resolve(a * b);
    }

    /**
     * Resolves the int sum, with the same wraparound on overflow.
     */
    @ReactMethod
    public void add(int a, int b, Promise promise) {

        promise.resolve(a + b);
    }
}
