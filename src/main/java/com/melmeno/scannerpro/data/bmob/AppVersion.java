/*
 * Row of a Bmob table describing a release: version text, update_log, an isforce flag and
 * android_url. Only version can be set from code here; the other fields are read-only.
 */
package com.melmeno.scannerpro.data.bmob;

import cn.bmob.v3.BmobObject;

@SuppressWarnings("serial")
public class AppVersion extends BmobObject {

    private String version;
    private String update_log;
    private boolean isforce;
    private String android_url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUpdate_log() {
        return update_log;
    }

    public boolean isIsforce() {
        return isforce;
    }

    public String getAndroid_url() {
        return android_url;
    }
}
