/*
 * Immutable code-and-message pair. Both values are set once in the constructor and afterwards only
 * read.
 */
package com.dornemex.jdy.sdk.printer.model;

import java.io.Serializable;

/**
 * 错误码及错误信息
 */
public class JErrorMsg implements Serializable {
    private final int code;
    private final String msg;

    public JErrorMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
