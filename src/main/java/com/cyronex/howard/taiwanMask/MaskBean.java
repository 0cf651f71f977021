/*
 * Holds one store's fields as plain get/set pairs and also serves as the comparator for sorting a
 * list of such beans. No setter checks its value. compare reads only farKm, which stays 0.0 until
 * a caller sets it, so the order depends on distances being set before the sort.
 */
package com.cyronex.howard.taiwanMask;

import java.util.Comparator;

/**
 * One pharmacy row of the mask CSV. A bean made with the no-arg constructor keeps a null address
 * and stands for an ad row. As a Comparator it orders stores by distance, nearest first.
 */
public class MaskBean implements Comparator<MaskBean> {

    private String code;
    private String name;
    private String address;
    private String phone;
    private int adultCount;
    private int childCount;
    private String updateTime;
    private double gpsLat;
    private double gpsLng;
    /**
     * Stays 0.0 until set. A store whose distance is never worked out therefore sorts ahead of
     * every store with a positive distance.
     */
    private double farKm;

    @Override
    public int compare(MaskBean o1, MaskBean o2) {
        // Ignores this bean's own fields, so any instance can act as the comparator.
        // Double.compare puts -0.0 before 0.0 and NaN after every number, so a NaN distance sorts
        // last.
        return Double.compare(o1.getFarKm(), o2.getFarKm());
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getAdultCount() {
        return adultCount;
    }

    public void setAdultCount(int adultCount) {
        this.adultCount = adultCount;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public double getGpsLat() {
        return gpsLat;
    }

    public void setGpsLat(double gpsLat) {
        this.gpsLat = gpsLat;
    }

    public double getGpsLng() {
        return gpsLng;
    }

    public void setGpsLng(double gpsLng) {
        this.gpsLng = gpsLng;
    }

    public double getFarKm() {
        return farKm;
    }

    public void setFarKm(double farKm) {
        this.farKm = farKm;
    }
}
