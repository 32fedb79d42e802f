/*
 * Row of a Bmob table holding a user name, a password and a payOrderObjectId string. The password
 * can be written but has no getter, so it is only ever sent, never read back here.
 */
package com.melmeno.scannerpro.data.bmob;

import cn.bmob.v3.BmobObject;

@SuppressWarnings("serial")
public class PayUser extends BmobObject {

    private String userName;
    private String userPassword;
    private String payOrderObjectId;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getPayOrderObjectId() {
        return payOrderObjectId;
    }

    public void setPayOrderObjectId(String payOrderObjectId) {
        this.payOrderObjectId = payOrderObjectId;
    }
}
