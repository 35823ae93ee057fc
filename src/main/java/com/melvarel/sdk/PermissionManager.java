/*
 * Thin instance wrapper over the AndroidX permission helpers, so permission checks, rationale
 * checks and requests all go through one object.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

class PermissionManager {
    boolean arePermissionsGranted(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array returns true because the loop
        // never runs.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * The user's answer arrives later in the activity's onRequestPermissionsResult, tagged with
     * this requestCode.
     */
    void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
