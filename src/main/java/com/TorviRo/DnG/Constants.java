/*
 * Holds the WeChat app identifier and partner identifier as static constants.
 */
package com.TorviRo.DnG;

public class Constants {
    // APP_ID 替换为你的应用从官方网站申请到的合法appID
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    //商户ID
    public static final String PartnerId="YOUR_PARTNER_ID";
}
