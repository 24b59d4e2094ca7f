package com.dornemex.jdy.sdk.printer.model;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of a print request: its details are printed times times. printData turns an entry
 * with only data into one hex text detail.
 */
public class JPrintInfo implements Serializable {
    private String data;//打印数据

    private int times;//打印张数

    private List<JPrintDetail> details;//打印明细

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public List<JPrintDetail> getDetails() {
        return details;
    }

    public void setDetails(List<JPrintDetail> details) {
        this.details = details;
    }
}
