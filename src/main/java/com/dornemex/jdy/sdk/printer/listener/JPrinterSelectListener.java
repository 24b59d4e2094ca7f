package com.dornemex.jdy.sdk.printer.listener;

import com.dornemex.jdy.sdk.printer.model.JPrinter;

// 选择打印机监听
public interface JPrinterSelectListener {
    // 打印机选择回调
    void onPrinterSelect(JPrinter jPrinter);

    // 关闭回调
    void onClose();
}
