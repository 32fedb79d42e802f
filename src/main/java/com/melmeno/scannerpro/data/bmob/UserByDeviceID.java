/*
 * Describes one device-keyed usage record stored through the Bmob SDK: device identity, brand,
 * country, store name, a use counter and the last use time. It only carries values, so counting
 * and time formatting happen in the callers that fill it before saving or read it after a query.
 */
package com.melmeno.scannerpro.data.bmob;

import cn.bmob.v3.BmobObject;

@SuppressWarnings("serial")
public class UserByDeviceID extends BmobObject {

    private String brand;
    private String country;
    private String appStoreName;

    /**
     * Primitive int, so an unset counter reads as 0 rather than null.
     */
    private int appUseTimes;
    private String deviceID;
    private String lastUseTime;




    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getAppUseTimes() {
        return appUseTimes;
    }

    public void setAppUseTimes(int appUseTimes) {
        this.appUseTimes = appUseTimes;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getLastUseTime() {
        return lastUseTime;
    }

    public void setLastUseTime(String lastUseTime) {
        this.lastUseTime = lastUseTime;
    }

    public String getAppStoreName() {
        return appStoreName;
    }

    public void setAppStoreName(String appStoreName) {
        this.appStoreName = appStoreName;
    }
}
