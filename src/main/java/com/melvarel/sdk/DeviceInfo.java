/*
 * Thin wrappers over Build, Locale, TimeZone, ConnectivityManager, NotificationManagerCompat and
 * PackageManager. Each call reads the current value, and nothing is cached, so a change of locale,
 * time zone or network shows on the next call.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device and the app that the SDK reports or checks.
 */
class DeviceInfo {
    int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    boolean hasConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as no
        // connectivity. A network that is present but not connected also gives false.
        NetworkInfo network = manager.getActiveNetworkInfo();

        return network != null && network.isConnected();
    }

    String getPlatformName() {
        return "Android";
    }

    String getCountry(Context context) {
        // This is a country code such as "FR", or "" when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            // start() compares it with the stored value, so it must not be null.
            return version == null ? "" : version;
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "Could not retrieve the app version", e);

            // Any failure, such as the package not being found, also yields "", like a null
            // versionName.
            return "";
        }
    }

    String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    boolean isEmulator(Context context) {
        // Only substring checks on these two build strings decide the result; no other property is
        // consulted.
        return Build.FINGERPRINT.contains("generic") || Build.PRODUCT.contains("sdk");
    }
}
