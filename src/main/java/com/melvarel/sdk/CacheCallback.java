package com.melvarel.sdk;

/**
 * Called once cached data has been read.
 */
interface CacheCallback {
    void onResult(Object object);
}
