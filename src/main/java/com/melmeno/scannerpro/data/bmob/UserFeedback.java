/*
 * Carries one user feedback submission to the Bmob backend: the message text, its type, the
 * sending device's ID and description, and country. All five fields are plain Strings with
 * unchecked accessors, so any check on the feedback text is left to the code that fills and saves
 * the object.
 */
package com.melmeno.scannerpro.data.bmob;

import cn.bmob.v3.BmobObject;

@SuppressWarnings("serial")
public class UserFeedback extends BmobObject {

    private String deviceInfo;
    private String country;
    private String feedbackType;
    private String deviceID;
    private String feedback;

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getFeedbackType() {
        return feedbackType;
    }

    public void setFeedbackType(String feedbackType) {
        this.feedbackType = feedbackType;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }
}
