package com.melvarel.sdk;

/**
 * Result of a call to the platform.
 */
public interface SMCallback {
    void onSuccess(String response);

    void onError(int statusCode, Exception exception);
}
