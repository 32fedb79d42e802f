/*
 * Row of a Bmob table for a payment order. It is filled through setters before saving, and read
 * back for overduTimestamp, orderType and deviceID. payType, orderPrice and orderNumber have
 * setters but no getters, so code here only writes them.
 */
package com.melmeno.scannerpro.data.bmob;

import cn.bmob.v3.BmobObject;

@SuppressWarnings("serial")
public class PayOrder extends BmobObject {

    private String payType;
    /**
     * All six fields, including this one and orderPrice, are plain strings that nothing here
     * parses or compares.
     */
    private String overduTimestamp;
    private String orderType;
    private String deviceID;
    private String orderPrice;
    private String orderNumber;

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getOverduTimestamp() {
        return overduTimestamp;
    }

    public void setOverduTimestamp(String overduTimestamp) {
        this.overduTimestamp = overduTimestamp;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setOrderPrice(String orderPrice) {
        this.orderPrice = orderPrice;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }
}
