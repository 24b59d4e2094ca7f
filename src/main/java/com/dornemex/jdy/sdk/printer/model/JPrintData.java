/*
 * Holds one print request: the list of print infos to output, the target printer whose connection
 * fields the printers read, and the trace and device ids carried with it.
 */
package com.dornemex.jdy.sdk.printer.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

public class JPrintData implements Serializable {
    private List<JPrintInfo> datas;//打印数据

    private JPrinter printer;//打印机

    private String traceId;

    private String printDeviceId;

    public List<JPrintInfo> getDatas() {
        return datas;
    }

    public void setDatas(List<JPrintInfo> datas) {
        this.datas = datas;
    }

    public JPrinter getPrinter() {
        return printer;
    }

    public void setPrinter(JPrinter printer) {
        this.printer = printer;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getPrintDeviceId() {
        return printDeviceId;
    }

    public void setPrintDeviceId(String printDeviceId) {
        this.printDeviceId = printDeviceId;
    }

    @Override
    public String toString() {
        // Serializes every field to JSON with a fresh Gson; Gson leaves out null fields by
        // default.
        return new Gson().toJson(this);
    }
}
