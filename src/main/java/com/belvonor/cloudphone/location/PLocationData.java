/*
 * Carries a chosen place. Coordinates and title are fixed at construction, while address,
 * province, city code and city name are filled in afterwards and stay null until set. Since it is
 * Serializable and holds only doubles and Strings, it can travel as one Intent extra.
 */
package com.belvonor.cloudphone.location;

import java.io.Serializable;

/**
 * 选好的地点，放在 "key_get_location" 里交回给调用方。没有选地点（"不显示地点"）时经纬度都是 -1。
 */
public class PLocationData implements Serializable {

    /**
     * Final, so a different place needs a new object.
     */
    private final double latitude;
    private final double longitude;
    private final String title;
    private String address;
    private String province;
    private String cityCode;
    private String cityName;

    public PLocationData(double latitude, double longitude, String title) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }
}
