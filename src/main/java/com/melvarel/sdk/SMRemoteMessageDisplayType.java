package com.melvarel.sdk;

/**
 * How a push received in the background is shown; None shows nothing.
 */
public enum SMRemoteMessageDisplayType {
    Automatic, Notification, None
}
