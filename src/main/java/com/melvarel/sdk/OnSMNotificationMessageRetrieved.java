/*
 * Reports a retrieved push message, or the error that stopped retrieval.
 */
package com.melvarel.sdk;

public interface OnSMNotificationMessageRetrieved {
    void onSuccess(SMNotificationMessage msg);

    void onError(Exception e);
}
