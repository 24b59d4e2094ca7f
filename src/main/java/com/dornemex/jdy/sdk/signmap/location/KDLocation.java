/*
 * Mutable bean that is filled through setters and read through getters. Being Serializable, it can
 * be carried whole in an Intent extra or Bundle. Text fields that are never set stay null, and
 * numbers that are never set stay 0, so a 0.0 coordinate or a 0 distance looks the same as one
 * that was never filled in.
 */
package com.dornemex.jdy.sdk.signmap.location;

import java.io.Serializable;

/**
 * 签到位置：地址、经纬度、与签到点的距离（米），cancel 表示取消签到
 */
public class KDLocation implements Serializable {
    private String country;
    private String province;
    private String city;
    private String district;
    private String address;
    /**
     * Longitude and latitude are kept as separate doubles, and their setters take them in that
     * order.
     */
    private double longitude;
    private double latitude;
    /**
     * Held as an int, so the distance is a whole number of meters.
     */
    private int distance;
    /**
     * Defaults to false, so a location whose setCancel was never called counts as not cancelled.
     */
    private boolean cancel;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
