package com.melvarel.sdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.work.Data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * A push, read from its payload: "sm" (the message and its in-app part), "aps" (the notification
 * title and body, possibly encrypted), "pushType", "btn", "mainAction" and "pushMedia". Every
 * value is a string, JSON text for objects and arrays.
 */
public class NotificationMessage extends BaseMessage {
    static final long serialVersionUID = 1L;

    /**
     * The payload's "pushType" number.
     */
    public enum DisplayType { NotificationOnly, ShowInApp, Hidden }

    public String notificationTitle = "";
    public String notificationBody = "";
    SMMessageType type = SMMessageType.Undefined;
    DisplayType displayType = DisplayType.NotificationOnly;
    SMNotificationButton mainAction = null;
    SMNotificationButton[] notificationButtons = null;
    String mediaUrl = "";
    /**
     * The notification part is encrypted and could not be decrypted with the current key.
     */
    boolean needsDecryption = false;

    NotificationMessage(Bundle bundle) {
        try {
            Gson gson = new Gson();
            String value = bundle.getString("sm");

            if (!TextUtils.isEmpty(value)) {
                JSONObject sm = new JSONObject(value);

                if (!sm.isNull("id"))
                    this.id = sm.getString("id");
                if (!sm.isNull("type"))
                    this.type = gson.fromJson(sm.get("type").toString(), SMMessageType.class);
                if (!sm.isNull("title"))
                    this.title = sm.getString("title");
                if (!sm.isNull("body"))
                    this.body = sm.getString("body");
                if (!sm.isNull("data"))
                    this.data = gson.fromJson(sm.get("data").toString(), new TypeToken<Hashtable<String, String>>(){}.getType());
            }

            value = bundle.getString("aps");

            if (!TextUtils.isEmpty(value)) {
                JSONObject aps = new JSONObject(value);

                if (!aps.isNull("encrypted")) {
                    try {
                        aps = new JSONObject(decrypt(aps.getString("encrypted")));
                    } catch (Exception e) {
                        SMLogger.info("SM_SDK", "The push could not be decrypted with the current key");
                        this.needsDecryption = true;
                    }
                }

                if (!aps.isNull("title"))
                    this.notificationTitle = aps.getString("title");
                if (!aps.isNull("body"))
                    this.notificationBody = aps.getString("body");
            }

            value = bundle.getString("pushType");

            if (!TextUtils.isEmpty(value))
                this.displayType = DisplayType.values()[Integer.parseInt(value)];

            value = bundle.getString("btn");

            if (!TextUtils.isEmpty(value))
                this.notificationButtons = gson.fromJson(value, SMNotificationButton[].class);

            value = bundle.getString("mainAction");

            if (!TextUtils.isEmpty(value))
                this.mainAction = gson.fromJson(value, SMNotificationButton.class);

            this.mediaUrl = bundle.getString("pushMedia", "");
        } catch (Exception e) {
            // Parse errors are only logged. Fields not reached keep their defaults.
            SMLogger.error("SM_SDK", e.getMessage(), e);
        }
    }

    NotificationMessage(String json) {
        this(transformIntoBundle(json));
    }

    /**
     * Base64 of a 12-byte IV followed by the AES/GCM ciphertext (128-bit tag), with the key
     * fetched from the platform.
     */
    private static String decrypt(String encrypted) throws Exception {
        byte[] key = Base64.decode(SMManager.SECURITY_DECRYPTION_KEY, Base64.DEFAULT);
        byte[] bytes = Base64.decode(encrypted, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, bytes, 0, 12));

        return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    }

    /**
     * Turns a JSON payload into push extras: each top-level key becomes a string, objects and
     * arrays as their JSON text.
     */
    static Bundle transformIntoBundle(String json) {
        Bundle bundle = new Bundle();

        try {
            JSONObject jObject = new JSONObject(json);
            Iterator<String> keys = jObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                bundle.putString(key, jObject.get(key).toString());
            }
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "An error occurred while reading the push payload", e);
        }

        return bundle;
    }

    /**
     * Copies the string extras of a push into worker input data.
     */
    static Data.Builder transformIntoDataBuilder(Bundle bundle) {
        Data.Builder builder = new Data.Builder();

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            if (value instanceof String)
                builder.putString(key, (String) value);
        }

        return builder;
    }
}
