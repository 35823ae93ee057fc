/*
 * Holds one MutableLiveData per observable value and returns the same instance on every call, so
 * observers and the code that posts values share it. The getters expose the mutable type, so
 * callers can set values as well as observe them.
 */
package com.melvarel.sdk;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;

/**
 * Live data the app can observe: device id, token, received in-app messages, in-app content
 * counts per category and pushes received in the background.
 */
public class SMObserverManager {
    private final MutableLiveData<String> deviceIdLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> tokenLiveData = new MutableLiveData<>();
    private final MutableLiveData<SMInAppMessage[]> inAppMessageLiveData = new MutableLiveData<>();
    /**
     * Maps a category to its number of contents; in the tests, three contents in category home
     * give {home=3}.
     */
    private final MutableLiveData<HashMap<String, Integer>> inAppContentLiveData = new MutableLiveData<>();
    private final MutableLiveData<SMNotificationMessage> pushReceivedLiveData = new MutableLiveData<>();

    public MutableLiveData<String> getDeviceIdLiveData() {
        return deviceIdLiveData;
    }

    public MutableLiveData<String> getTokenLiveData() {
        return tokenLiveData;
    }

    public MutableLiveData<SMInAppMessage[]> getInAppMessageLiveData() {
        return inAppMessageLiveData;
    }

    public MutableLiveData<HashMap<String, Integer>> getInAppContentLiveData() {
        return inAppContentLiveData;
    }

    public MutableLiveData<SMNotificationMessage> getPushReceivedLiveData() {
        return pushReceivedLiveData;
    }
}
