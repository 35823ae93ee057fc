package com.melvarel.sdk;

/**
 * The framework the app is built with, sent with the device information.
 */
public enum SMFrameworkType {
    none
}
