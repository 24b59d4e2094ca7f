/*
 * Defines the integer error codes for printing failures, 1001 through 1008, and maps each one to
 * its Chinese description. getErrorMessage holds the code-to-text mapping, and withDetail builds
 * on it by appending a full-width colon and the caller's detail text.
 */
package com.dornemex.jdy.sdk.printer.constants;

/**
 * PrinterErrorMessages: 打印过程中的错误码及其错误描述
 */

public final class PrinterErrorMessages {

    /**
     * 接口参数错误
     */
    public static final int PARAM = 1001;

    /**
     * 未设置打印机
     */
    public static final int PRINTER_NULL = 1002;

    /**
     * 无法连接打印机
     */
    public static final int PRINTER_STATUS_ERROR = 1003;

    /**
     * 打印异常
     */
    public static final int PRINT_ERROR = 1004;

    /**
     * AAR未初始化
     */
    public static final int AAR_ERROR = 1005;

    /**
     * 未预装软件
     */
    public static final int UN_INSTALL = 1006;

    /**
     * 第三方开发包初始化失败
     */
    public static final int THIRD_SDK_ERROR = 1007;

    /**
     * 该机型未进行对接，不可使用内置打印机，请尝试使用USB打印或者蓝牙打印！
     */
    public static final int UNSUPPORT_INSIDE_PRINT = 1008;

    /**
     * 根据错误码获取错误描述并附加详细信息
     *
     * @param code 错误码
     * @param detailErrorMessage 详细错误信息
     * @return 错误信息
     */
    public static String withDetail(int code, String detailErrorMessage) {
        // The description comes first and the detail follows the full-width colon. For an unknown
        // code the description is empty, so withDetail(9999, "x") gives "：x". A null detail is
        // concatenated as the text "null".
        return getErrorMessage(code) + "：" + detailErrorMessage;
    }

    /**
     * 根据错误码获取错误描述，未知错误码返回空字符串
     */
    public static String getErrorMessage(int code) {
        String resultError;
        switch (code) {
            case PARAM:
                resultError = "接口参数错误";
                break;
            case PRINTER_NULL:
                resultError = "未设置打印机";
                break;
            case PRINTER_STATUS_ERROR:
                resultError = "无法连接打印机";
                break;
            case PRINT_ERROR:
                resultError = "打印异常";
                break;
            case AAR_ERROR:
                resultError = "AAR未初始化";
                break;
            case UN_INSTALL:
                resultError = "未预装软件";
                break;
            case THIRD_SDK_ERROR:
                resultError = "第三方开发包初始化失败";
                break;
            case UNSUPPORT_INSIDE_PRINT:
                resultError = "该机型未进行对接，不可使用内置打印机，请尝试使用USB打印或者蓝牙打印！";
                break;
            // Unlisted codes get an empty string rather than null, so concatenating the result in
            // withDetail never produces a "null" prefix.
            default:
                resultError = "";
        }
        return resultError;
    }
}
