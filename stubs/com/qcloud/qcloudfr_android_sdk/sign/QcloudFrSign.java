/*
 * Stand-in for the Tencent cloud face recognition SDK (not served by any registry here): makes the
 * request signature, an HMAC-SHA1 over the signed fields followed by those fields, in Base64.
 */
package com.qcloud.qcloudfr_android_sdk.sign;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QcloudFrSign {

    /**
     * @return 0 when the signature was written to mySign, -1 otherwise
     */
    public static int appSign(String appId, String secretId, String secretKey, long expired, String userId,
            StringBuffer mySign) {
        try {
            String plain = "a=" + appId + "&k=" + secretId + "&e=" + expired + "&t=" + System.currentTimeMillis() / 1000
                    + "&r=" + new SecureRandom().nextInt(Integer.MAX_VALUE) + "&u=" + userId;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
            byte[] hmac = mac.doFinal(plain.getBytes("UTF-8"));
            byte[] plainBytes = plain.getBytes("UTF-8");
            byte[] all = new byte[hmac.length + plainBytes.length];
            System.arraycopy(hmac, 0, all, 0, hmac.length);
            System.arraycopy(plainBytes, 0, all, hmac.length, plainBytes.length);
            mySign.append(Base64.encodeToString(all, Base64.NO_WRAP));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
