package com.melvarel.sdk;

/**
 * What the in-app message web view does with a URL, as answered by SMWebViewNavigationOverride.
 */
public enum SMWebViewNavigationOption {
    ResumeNavigation, StopNavigation, StopNavigationAndExecuteDeeplink
}
