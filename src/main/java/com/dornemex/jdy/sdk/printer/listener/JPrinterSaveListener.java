package com.dornemex.jdy.sdk.printer.listener;

//打印机存储监听
public interface JPrinterSaveListener {
    // 存储成功
    void onSucceed();

    // 存储失败
    void onFailed(int errorCode, String errorMsg);
}
