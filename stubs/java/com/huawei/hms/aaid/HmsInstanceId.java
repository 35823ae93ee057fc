// Stand-in for Huawei Mobile Services' HmsInstanceId: no registry here serves the HMS libraries,
// and the real getToken() asks Huawei's servers. Each install gets its own token (a random UUID,
// made once) kept in the app's SharedPreferences; with no app id it fails as HMS does.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public synchronized String getToken(String appId, String scope) throws ApiException {
        if (appId == null || appId.isEmpty()) {
            throw new ApiException(400, "No app id: agconnect-services.json lacks client/app_id");
        }
        SharedPreferences prefs = context.getSharedPreferences("HmsInstanceIdStandIn", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "hms-" + UUID.randomUUID();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
