/*
 * Holds a remote payment-settings record read and written through the Bmob SDK: three switch
 * values and a contact field, each a plain String. The class does no parsing, so what any flag
 * means is decided by the code that compares these strings.
 */
package com.melmeno.scannerpro.data.bmob;

import cn.bmob.v3.BmobObject;

@SuppressWarnings("serial")
public class OrderPayControl extends BmobObject {

    private String isVipAlways;
    private String isWiechatEnable;
    private String isAlipayEnable;
    private String customerQQ;

    public String getIsVipAlways() {
        return isVipAlways;
    }

    public void setIsVipAlways(String isVipAlways) {
        this.isVipAlways = isVipAlways;
    }

    public String getIsWiechatEnable() {
        return isWiechatEnable;
    }

    public void setIsWiechatEnable(String isWiechatEnable) {
        this.isWiechatEnable = isWiechatEnable;
    }

    public String getIsAlipayEnable() {
        return isAlipayEnable;
    }

    public void setIsAlipayEnable(String isAlipayEnable) {
        this.isAlipayEnable = isAlipayEnable;
    }

    public String getCustomerQQ() {
        return customerQQ;
    }

    public void setCustomerQQ(String customerQQ) {
        this.customerQQ = customerQQ;
    }
}
