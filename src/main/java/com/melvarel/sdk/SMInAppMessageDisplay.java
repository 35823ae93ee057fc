package com.melvarel.sdk;

/**
 * Lets the app decide whether the SDK displays an in-app message opened from a notification.
 */
public interface SMInAppMessageDisplay {
    /**
     * @return true to let the SDK display the message.
     */
    boolean onBeforeDisplay(SMInAppMessage message);
}
