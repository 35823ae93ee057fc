/*
 * Shared helpers for content managers: deciding whether a refetch is due, storing the last-fetch
 * timestamp in CacheStorage under the content name plus "LastFetch", and sending local broadcasts.
 * Collaborators come from overridable factory methods, and the fetcher is created lazily and then
 * reused.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

abstract class ContentManagerBase {
    private final String lastFetchSuffix = "LastFetch";
    private final String contentName;
    private DeviceEventSender fetcher;
    /**
     * Return values of getLastFetchIfDue: never asks for a first fetch, and noFetch means none is
     * due.
     */
    final long never = 0;
    final long noFetch = -1;

    public ContentManagerBase(String contentName) {
        this.contentName = contentName;
    }

    Intent createIntent(String action) {
        return new Intent(action);
    }

    SMManager getSdkManager() {
        return SMManager.getInstance();
    }

    LocalBroadcaster createBroadcaster() {
        return new LocalBroadcaster();
    }

    CacheStorage createPreferences() {
        return new CacheStorage();
    }

    long currentTime() {
        return System.currentTimeMillis();
    }

    DeviceEventSender getFetcher() {
        if (fetcher == null) {
            fetcher = new DeviceEventSender();
        }
        return fetcher;
    }

    // Returns 0 when never fetched, the last fetch time when the refresh interval has elapsed, -1 otherwise.
    long getLastFetchIfDue(Context context, SMInAppRefreshType refreshType) {
        if (refreshType == null || refreshType == SMInAppRefreshType.None) {
            return noFetch;
        }
        long refreshInterval;
        switch (refreshType) {
            case Minutely:
                refreshInterval = 60 * 1000;
                break;
            case Hourly:
                refreshInterval = 60 * 60 * 1000;
                break;
            case Daily:
                refreshInterval = 24 * 60 * 60 * 1000;
                break;
            default:
                // Other refresh types get an interval of 0, so any positive elapsed time makes a
                // fetch due.
                refreshInterval = 0;
        }
        String lastFetch = createPreferences().getValue(context, contentName + lastFetchSuffix);
        long lastFetchTime = 0;
        // An empty stored value counts as never fetched. A non-numeric value makes Long.parseLong
        // throw NumberFormatException.
        if (!"".equals(lastFetch)) {
            lastFetchTime = Long.parseLong(lastFetch);
        }
        if (lastFetchTime == never) {
            return never;
        } else {
            long now = currentTime();
            // Example with Hourly: a last fetch at 1,000,000 ms and now at 4,700,000 ms give
            // 3,700,000 > 3,600,000, so the stored time is returned.
            if (now - lastFetchTime > refreshInterval) {
                return lastFetchTime;
            } else {
                return noFetch;
            }
        }
    }

    void sendBroadcast(Context context, String action, String extraName, Serializable serializable) {
        Intent intent = createIntent(action);
        intent.putExtra(extraName, serializable);
        SMLogger.info("SM_SDK", "Sending broadcast " + action);
        createBroadcaster().sendLocalBroadcast(context, intent);
    }

    void saveLastFetch(Context context, long time) {
        createPreferences().setValue(context, contentName + lastFetchSuffix, String.valueOf(time));
    }
}
