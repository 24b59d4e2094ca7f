package com.dornemex.jdy.sdk.printer.model;

import java.io.Serializable;

/**
 * One printed item: dataType is text, image, barcode, qrcode, pdf or cashbox; encryptionType is
 * base64, hex or "" (GB2312 text); size is the QR code size.
 */
public class JPrintDetail implements Serializable {
    private String data;//数据

    private String dataType;//数据类型

    private String encryptionType;//编码类型

    private int size;//二维码大小

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(String encryptionType) {
        this.encryptionType = encryptionType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
