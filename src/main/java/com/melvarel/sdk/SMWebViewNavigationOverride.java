package com.melvarel.sdk;

import android.app.Activity;

/**
 * Lets the app decide what happens when the in-app message web view navigates to a URL.
 */
public interface SMWebViewNavigationOverride {
    SMWebViewNavigationOption shouldHandleURL(Activity activity, String url);
}
