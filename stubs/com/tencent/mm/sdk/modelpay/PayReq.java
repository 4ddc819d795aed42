package com.tencent.mm.sdk.modelpay;

/**
 * Stand-in for the WeChat SDK's payment request (a billing service, not rebuilt): the fields that
 * NativeActivity sets, and checkArgs, true only when all of them are non-empty.
 */
public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    public boolean checkArgs() {
        for (String s : new String[]{appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign}) {
            if (s == null || s.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
