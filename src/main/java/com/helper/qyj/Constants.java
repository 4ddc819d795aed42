/*
 * Holds the WeChat app ID that NativeActivity registers before paying.
 */
package com.helper.qyj;

public class Constants {

    // APP_ID 替换为你的应用从官方网站申请到的合法ID
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String PartnerId = "YOUR_PARTNER_ID";
}
