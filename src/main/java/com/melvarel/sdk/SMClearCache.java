package com.melvarel.sdk;

/**
 * How long in-app messages stay in the cache. Auto is Week when in-app messages are enabled, Day
 * otherwise; None does not cache them.
 */
public enum SMClearCache {
    Auto, None, Day, Week, Month, Quarter
}
