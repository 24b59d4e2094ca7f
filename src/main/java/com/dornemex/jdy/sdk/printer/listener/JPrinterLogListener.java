package com.dornemex.jdy.sdk.printer.listener;

/**
 * Receives each log message together with its level and tag.
 */
public interface JPrinterLogListener {
    // 打印日志输出
    /**
     * @param loglevel Log.DEBUG/Log.INFO/Log.WARN....
     * @param tag  日志标签
     * @param message 日志信息
     */
    void log(int loglevel, String tag, String message);
}
