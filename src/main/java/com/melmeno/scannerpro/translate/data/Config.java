/*
 * Pairs an app id with a secret key; PicTranslateRequest hands this pair to PicSigner to sign each
 * request.
 */
package com.melmeno.scannerpro.translate.data;

/**
 * 图片翻译服务的应用账号（appId和密钥用于请求签名）
 */
public class Config {
    private String appId;
    private String secretKey;

    public Config(String appId, String secretKey) {
        this.appId = appId;
        this.secretKey = secretKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
