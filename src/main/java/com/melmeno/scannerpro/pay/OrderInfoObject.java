/*
 * Turns data into text: a JSON primitive gives its raw value, an object or array gives its JSON
 * text, and a missing or JSON null value gives null.
 */
package com.melmeno.scannerpro.pay;

import com.google.gson.JsonElement;

/**
 * 支付网关下单/查询接口返回的数据, data 可能是字符串, 也可能是JSON对象
 */
public class OrderInfoObject {

    private JsonElement data;

    public String getData() {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }
}
