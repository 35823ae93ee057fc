package com.melvarel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Default SMManager.NOTIFICATION_ACTIVITY: opened by a tap on a notification, it opens the app,
 * handles the tap with checkAndDisplayMessage and finishes. The app is started first so that an
 * in-app message shown by checkAndDisplayMessage lands on top of it.
 */
public class SMNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = SMManager.MAIN_ACTIVITY != null
                    ? new Intent(this, SMManager.MAIN_ACTIVITY)
                    : getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                startActivity(intent);
            }
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "An error occurred while opening the app", e);
        }
        SMManager.getInstance().checkAndDisplayMessage(getIntent(), this);
        finish();
    }
}
