/*
 * Signs a request with HMAC-SHA256 over the method, the URL and the current time in milliseconds,
 * so two calls made at different times give different tokens. Any failure, such as a null private
 * key, is logged and returns an empty string instead of throwing.
 */
package com.melvarel.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the legacy Authorization token: appId:timestamp:base64(HMAC-SHA256 of
 * method + "\n" + url + "\n" + timestamp, keyed with the private key).
 */
class SignatureGenerator {

    String generateToken(String privateKey, String appId, String url, String method) {
        long timestamp = System.currentTimeMillis();

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal((method + "\n" + url + "\n" + timestamp).getBytes(StandardCharsets.UTF_8));

            // NO_WRAP keeps the base64 on one line, as a header value needs.
            return appId + ":" + timestamp + ":" + Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "Could not sign the request", e);
        }

        return "";
    }
}
