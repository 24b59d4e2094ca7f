/*
 * Holds the shared print job for every printer subclass and turns the job's outcome into calls on
 * the caller's result listener. init stores the context, job data and listener in static fields,
 * so all subclasses share them and the latest init replaces any earlier job. init must run before
 * connectAndPrint or any report method, because these read the stored job. Subclasses report
 * through onSuccess or an onFail overload, which pass the job's trace id and device id on.
 * decodeData turns a detail's encoded string into the raw bytes to send.
 */
package com.dornemex.jdy.sdk.printer.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.listener.JPrintResultListener;
import com.dornemex.jdy.sdk.printer.model.JPrintData;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;
import com.dornemex.jdy.sdk.printer.utils.PrinterUtils;

/**
 * 所有打印机的基类，调用onSuccess()和onFail()方法时会向上层返回结果
 */
public abstract class JBasePrinter implements JPrinterInterface {
    private static final String TAG = "JBasePrinter";
    /**
     * Static, so one context, listener and job exist per process however many printer objects are
     * created.
     */
    private static Context mContext;
    private static JPrintResultListener mListener;
    /**
     * volatile so a job stored by init on one thread is visible to the thread that later reports
     * the result.
     */
    private static volatile JPrintData mPrintData;

    public Context getContext() {
        return mContext;
    }

    public static JPrintData getPrintData() {
        return mPrintData;
    }

    public static JPrintResultListener getListener() {
        return mListener;
    }

    @Override
    public void init(Context context, JPrintData print, JPrintResultListener listener) {
        mContext = context;
        mListener = listener;
        mPrintData = print;
    }

    public void onSuccess() {
        LogUtils.getInstance().log(Log.DEBUG, TAG, "printer onSuccess " + mPrintData.toString());
        if (mListener == null || mPrintData == null) {
            //上层未设置回调，不回调结果
            return;
        }
        mListener.onSucceed(mPrintData.getTraceId(), mPrintData.getPrintDeviceId());
    }

    /**
     * Builds the message from the code alone through PrinterErrorMessages.getErrorMessage, while
     * the overload below merges the caller's detail text through withDetail.
     */
    public void onFail(int errorCode) {
        LogUtils.getInstance().log(Log.DEBUG, TAG, "printer onFail code=" + errorCode + "，printdata" + mPrintData.toString());
        if (mListener == null || mPrintData == null) {
            //上层未设置回调，不回调结果
            return;
        }
        mListener.onFailed(mPrintData.getTraceId(), mPrintData.getPrintDeviceId(), errorCode, PrinterErrorMessages.getErrorMessage(errorCode));
    }

    public void onFail(int errorCode, String errorMessage) {
        LogUtils.getInstance().log(Log.DEBUG, TAG, "printer onFail code=" + errorCode + "，msg=" + errorMessage + "，printdata" + mPrintData.toString());
        if (mListener == null || mPrintData == null) {
            //上层未设置回调，不回调结果
            return;
        }
        mListener.onFailed(mPrintData.getTraceId(), mPrintData.getPrintDeviceId(), errorCode, PrinterErrorMessages.withDetail(errorCode, errorMessage));
    }

    @Override
    public void openCashBox() {
        //默认不做处理，由各打印机在各自的类里自己实现
    }

    /**
     * 解码返回data，如base64，如错误返回空byte[]
     */
    public byte[] decodeData(JPrintDetail detail) {
        // Starts empty, so empty data, an encryption type other than "base64", "hex" or "", or any
        // exception while decoding all return a zero-length array, never null.
        byte[] decodeBytes = {};
        if (TextUtils.isEmpty(detail.getData()))
            return decodeBytes;
        try {
            // Matching is exact and case-sensitive, so a type such as "Base64" or "HEX" falls
            // through to the empty result.
            if (detail.getEncryptionType().equals("base64")) {
                //base64
                decodeBytes = Base64.decode(detail.getData(), Base64.DEFAULT);
            } else if (detail.getEncryptionType().equals("hex")) {
                //hex
                decodeBytes = PrinterUtils.hexToBytes(detail.getData());
            } else if (detail.getEncryptionType().equals("")) {
                //空，直接打印
                decodeBytes = detail.getData().getBytes("GB2312");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodeBytes;
    }
}
