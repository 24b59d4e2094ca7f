package com.dornemex.jdy.sdk.printer.listener;

// 打印结果监听
public interface JPrintResultListener {
    // 打印成功回调
    void onSucceed(String traceId, String printDeviceId);

    // 打印失败回调
    void onFailed(String traceId, String printDeviceId, int errorCode, String errorMsg);
}
