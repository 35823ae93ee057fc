/*
 * Plain holder of public fields; a field the app leaves alone keeps the default shown here.
 */
package com.melvarel.sdk;

/**
 * Settings given to SMManager.start and SMManager.reload.
 */
public class SMSettings {
    public String WebServiceUrl = "";
    public String ClientId = "";
    public String ApiKey = "";
    public String PrivateKey = "";
    public SMClearCache ClearCacheIntervalValue = SMClearCache.Auto;
    public SMInAppRefreshType InAppMessageRefreshType = null;
    public SMInAppRefreshType InAppContentRefreshType = null;
    /**
     * With true, the tests show that start returns before the cache is loaded, so synchronous
     * content lookups come back empty until loading ends.
     */
    public boolean LoadCacheAsynchronously = false;
    public SMRemoteMessageDisplayType RemoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;
    public boolean DoNotFetchTheToken = false;
    public boolean DoNotListenToThePush = false;
    public boolean EnableNotifications = true;
    public boolean AddInAppMessageFromPushToInAppMessageList = false;
    public SMWebViewNavigationOverride WebViewNavigationOverride = null;
    public String NotificationChannelId = "";
    public String NotificationChannelName = "";
    public String NotificationChannelDescription = "";
    public SMFrameworkType FrameworkType = SMFrameworkType.none;
}
