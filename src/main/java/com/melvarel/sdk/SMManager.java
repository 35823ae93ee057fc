/*
 * Singleton entry point of a push and in-app messaging SDK. It keeps configuration and runtime
 * flags in static fields, creates its collaborators lazily or per call, and exposes the public
 * API, which mostly logs failures instead of throwing. start copies SMSettings into the statics
 * and validates them with isCorrectlyStarted. It then loads caches, retries pending events, and
 * sends a device-info SetInfo when stored info changed or no first SetInfo has succeeded. Finally
 * it fetches a push token from FCM or HMS. Most calls read and write a key-value CacheStorage
 * through the PROPERTY_ keys and need a non-null application, so start or setApplication must run
 * before them.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import com.google.android.gms.tasks.Task;

public class SMManager {
    /**
     * Reported to the backend as the SDK version: getSDKVersion returns it and
     * getInfoCurrentValues stores it under SDK_VERSION, so changing it makes the next start see a
     * changed value and send SetInfo.
     */
    public static final String VERSION_LIB = "4.5.0";

    @Deprecated(forRemoval = true, since = "3.0.0")
    public final static String BROADCAST_DATA_IN_APP_CONTENTS="SMDataInAppContents";
    @Deprecated(forRemoval = true, since = "3.0.0")
    public final static String BROADCAST_DATA_GCM_TOKEN="SMDataGCMToken";
    @Deprecated(forRemoval = true, since = "3.0.0")
    public final static String BROADCAST_DATA_BUTTON="SMDataButton";
    @Deprecated(forRemoval = true, since = "3.0.0")
    public final static String BROADCAST_DATA_IN_APP_MESSAGES="SMDataInAppMessages";
    @Deprecated(forRemoval = true, since = "3.0.0")
    public final static String BROADCAST_EVENT_WILL_DISPLAY_NOTIFICATION="SMEventWillDisplayNotification";
    @Deprecated(forRemoval = true, since = "3.0.0")
    public final static String BROADCAST_EVENT_WILL_DISMISS_NOTIFICATION="SMEventWillDismissNotification";
    @Deprecated(forRemoval = true, since = "3.0.0")
    public final static String BROADCAST_EVENT_BUTTON_CLICKED="SMEventButtonClicked";
    @Deprecated(forRemoval = true, since = "3.0.0")
    public final static String BROADCAST_EVENT_RECEIVED_IN_APP_CONTENTS="SMReceivedInAppContent";
    @Deprecated(forRemoval = true, since = "3.0.0")
    public final static String BROADCAST_EVENT_RECEIVED_GCM_TOKEN="SMReceivedGCMToken";
    @Deprecated(forRemoval = true, since = "3.0.0")
    public final static String BROADCAST_EVENT_RECEIVED_IN_APP_MESSAGE="SMReceivedInAppMessage";

    /**
     * Public and mutable, so an app can reassign these activity classes before notifications are
     * handled; MAIN_ACTIVITY stays null unless the app sets it.
     */
    public static Class<? extends Activity> NOTIFICATION_ACTIVITY= SMNotificationActivity.class;
    public static Class<? extends Activity> MAIN_ACTIVITY= null;

    /**
     * Set by setApplication or by start when an Application is passed; nearly every storage, cache
     * and web-service call here passes it along, and isCorrectlyStarted fails while it is null.
     */
    Application application;
    /**
     * Credentials and endpoint shared by the whole SDK. start fills each one only while it is null
     * or empty, so values set earlier win, while reload overwrites them unconditionally.
     */
    static String SECURITY_PRIVATE_KEY = "";
    static String SECURITY_API_KEY = "";
    static String APP_ID = "";
    static String SECURITY_DECRYPTION_KEY = "";
    static String WEB_SERVICE_URL = "";
    /**
     * Auto acts as the "not yet configured" marker: start replaces this value from settings only
     * while it is still Auto or null.
     */
    static SMClearCache CACHE_ITEM_LIFE_SPAN = SMClearCache.Auto;
    /**
     * Both refresh types start at None; start replaces them only when the settings provide a
     * non-null value, and reload copies whatever the settings hold, null included.
     */
    static SMInAppRefreshType IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;
    static SMInAppRefreshType IN_APP_CONTENT_REFRESH_TYPE = SMInAppRefreshType.None;
    static SMRemoteMessageDisplayType REMOTE_MESSAGE_DISPLAY_TYPE = SMRemoteMessageDisplayType.Automatic;

    /**
     * Runtime flags shared across the SDK. firstSetInfoSent is reloaded from storage in start and
     * set to true by afterFirstSetInfo once a device id comes back.
     */
    static boolean enableNotifications=true;
    static boolean firstSetInfoSent=false;
    static boolean inAppContentActivated=false;
    static boolean inAppMessagesActivated=false;
    /**
     * Created on first use by getWebServiceManager and then reused, so all event sending goes
     * through one DeviceEventSender.
     */
    private DeviceEventSender webServiceManager;
    /**
     * Keys under which device info is both sent and stored. getInfoCurrentValues builds its map
     * with these keys and checkStoredInfos compares each entry with the stored value under the
     * same key, so renaming a key makes the next start treat it as changed.
     */
    static final String TIME_ZONE = "SMTimeZone";
    static final String PROPERTY_LOCATION_PERMISSION = "SMLocationPermission";
    static final String SDK_VERSION = "SMSDKVersion";
    static final String SYSTEM_VERSION = "SMSystemVersion";
    static final String PROPERTY_UNIQUE_ID = "SMUniqueID";
    static final String PROPERTY_EXTERNAL_ID = "SMExternalId";
    /**
     * Stored push registration token; start copies it into googleToken and logs it when SetInfo is
     * skipped.
     */
    static final String PROPERTY_REG_ID = "RegistrationID";
    static final String PROPERTY_TOKEN_SENT = "SMTokenSent";
    static final String PROPERTY_NOTIFICATION_ENABLED = "NotificationEnabled";
    static final String PROPERTY_IN_APP_MESSAGE_ENABLED = "InAppMessageEnabled";
    static final String PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE = "InAppMessageRefreshType";
    static final String PROPERTY_NOTIFICATION_ALLOWED_BY_OS = "NotificationAllowedByOS";
    /**
     * Stored under FIRST_SET_INFO_STATUS after a device id is received; start compares against it
     * to decide whether the first SetInfo still has to be sent.
     */
    static final String STATUS_SENT = "sent";
    final static String TAG ="SM_SDK";
    final String COUNTRY = "SMCountry";
    final String FIRST_LAUNCH = "FirstLaunch";
    final String FIRST_SET_INFO_STATUS = "SMFirstSetInfoStatus";
    /**
     * Eagerly created singleton returned by getInstance; the package-private constructor still
     * allows other instances inside the package.
     */
    private static final SMManager INSTANCE =new SMManager();
    private CacheManager cacheManager;
    private InAppContentManager inAppContentManager;
    private NotificationManagerCompat notificationManager;
    private CacheStorage storageManager;
    private LifecycleCallbacks applicationStateHandler;
    /**
     * Settings-driven switches copied in start and reload; doNotFetchTheToken makes both
     * fetchFCMToken and fetchHMSToken return without doing anything.
     */
    static boolean plotApiStarted=false;
    static boolean loadCacheAsynchronously=false;
    static boolean doNotFetchTheToken =false;
    static boolean doNotListenToThePush =false;
    static boolean addInAppMessageFromPushToInAppMessageList =false;
    /**
     * Defaults to 0 and is not written by any method shown here.
     */
    static int securityProviderUpdateErrorCode=0;
    boolean correctlyStarted;
    boolean noConnectivity = false;
    /**
     * Restored from PROPERTY_REG_ID during start.
     */
    static String googleToken="";
    /**
     * Set in start from DeviceInfo.isEmulator once the configuration is valid.
     */
    static boolean isEmulator;
    static boolean newTokenAlreadyReceived=false;
    static SMWebViewNavigationOverride webViewNavigationOverride=null;
    /**
     * Filled only on API levels below JELLY_BEAN_MR2 by setUserAgent; stays null otherwise.
     */
    static String userAgent;
    /**
     * Chosen in start by shouldUseHms; true routes the token fetch to HMS instead of FCM.
     */
    static boolean useHMS;
    /**
     * True whenever a non-empty API key is configured. It switches the device-id JSON key, the
     * info map contents, whether InAppMessagesStatusRequest is sent and how sendSMEvent delivers
     * events.
     */
    static boolean useSDC=false;
    static String notificationChannelId ="";
    static String notificationChannelName="";
    static String notificationChannelDescription="";
    static SMFrameworkType frameworkType= SMFrameworkType.none;
    /**
     * Send-failure state; cleanUpEvents resets sendingStoppedDueTo5xx to false after the event
     * cache is cleared.
     */
    static long lastFailedSendAttempt = 0;
    static boolean sendingStoppedDueTo5xx=false;
    public static boolean DEBUG = false;


    /**
     * Resource ids for notification icons; the small icon has a bundled default, while the large
     * icon and colour stay 0 until set.
     */
    int notificationSmallIconResource= R.drawable.ic_stat_name;
    int notificationLargeIconResource;
    int notificationColorIconResource;

    SMManager()
    {

    }

    String getSDKVersion(){
        return VERSION_LIB;
    }

    String getSystemVersion()
    {
        return Build.VERSION.RELEASE;
    }

    TimeZone  getTimeZone()
    {
        return TimeZone.getDefault();
    }

    /**
     * Builds a snapshot of the device values that SetInfo reports, every value as a string. The
     * SDC branch adds language, app version and the two in-app activation flags; the legacy branch
     * adds only the country. For example, with an API key configured and in-app messages active,
     * the map holds "iam_enabled" -> "true" and no SMCountry entry.
     */
    private HashMap<String,String> getInfoCurrentValues()
    {
        HashMap<String,String> infos= new HashMap<>();


        // Always "false", so once stored it compares equal on every later start and never triggers
        // a SetInfo by itself.
        infos.put(FIRST_LAUNCH, "false");

        // Only fine location is checked; the answer is stored as the string "true" or "false" so
        // checkStoredInfos can compare it with the stored text.
        boolean permissionGranted =getPermissionManager().arePermissionsGranted(application, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});

        infos.put(PROPERTY_LOCATION_PERMISSION, permissionGranted ? "true" : "false");

        boolean areNotificationsEnabledOnDevice= getDeviceManager().areNotificationsEnabled(application);
        infos.put(SMManager.PROPERTY_NOTIFICATION_ALLOWED_BY_OS, areNotificationsEnabledOnDevice ? "true" : "false");

        infos.put(SDK_VERSION, getSDKVersion());
        infos.put(SYSTEM_VERSION, getSystemVersion());
        // Uses the English display name of the default zone rather than its ID, so a change of
        // zone or of the zone's display name both count as a change.
        infos.put(TIME_ZONE, getTimeZone().getDisplayName(Locale.ENGLISH));
        if (useSDC) {
            infos.put("language", getDeviceManager().getLanguage(application));
            infos.put("app_version", getDeviceManager().getAppVersion(application));
            infos.put("iac_enabled", String.valueOf(inAppContentActivated));
            infos.put("iam_enabled", String.valueOf(inAppMessagesActivated));
        }
        else
            infos.put(COUNTRY, getDeviceManager().getCountry(application));
        return infos;
    }

    public static SMManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param application instance of the android app running this sdk.
     */
    public void setApplication(Application application) {
        this.application = application;
    }


    /**
     * Lazily created and kept, like the next four getters, so the event sender, lifecycle handler,
     * caches and storage are shared by every caller.
     */
    DeviceEventSender getWebServiceManager()
    {
        if(webServiceManager==null)
        {
            webServiceManager=new DeviceEventSender();
        }
        return webServiceManager;
    }

    LifecycleCallbacks getApplicationStateHandler()
    {
        if(applicationStateHandler ==null)
        {
            applicationStateHandler =new LifecycleCallbacks();
        }
        return applicationStateHandler;
    }

    CacheManager getCacheManager()
    {
        if(cacheManager ==null)
        {
            cacheManager = new CacheManager();
        }
        return cacheManager;
    }

    InAppContentManager getInAppContentManager()
    {
        if(inAppContentManager ==null)
        {
            inAppContentManager = new InAppContentManager();
        }
        return inAppContentManager;
    }

    CacheStorage getStorageManager()
    {
        if(storageManager ==null)
        {
            storageManager = new CacheStorage();
        }
        return storageManager;
    }

    /**
     * Unlike the getters above, these factories return a fresh object on each call and keep
     * nothing; being package-private and non-final, they can be replaced by a subclass in the same
     * package.
     */
    ButtonFactory getButtonFactory()
    {
        return new ButtonFactory();
    }

    InAppMessageManager getInAppMessageManager()
    {
        return new InAppMessageManager();
    }

    PushTokenHandler getRegistrationManager()
    {
        return  new PushTokenHandler();
    }

    /**
     * Wraps the Firebase singleton so fetchFCMToken can be exercised through an overridable
     * method.
     */
    FirebaseMessaging getFirebaseMessaging(){
        return FirebaseMessaging.getInstance();
    }

    PushMessageProcessor getPushManager()
    {
        return  new PushMessageProcessor();
    }

    NotificationDisplayer getSMNotificationManager()
    {
        return new NotificationDisplayer();
    }

    PermissionManager getPermissionManager()
    {
        return new PermissionManager();
    }

    DeviceInfo getDeviceManager()
    {
        return new DeviceInfo();
    }

    /**
     * Cached after the first call; it is built from application, so it must not be reached before
     * an Application is set.
     */
    NotificationManagerCompat getNotificationManager()
    {
        if(notificationManager==null)
            notificationManager= NotificationManagerCompat.from(application);

        return notificationManager;
    }

    /**
     * Recreates the observer manager if the field was nulled; the field below is already
     * initialised when the instance is built.
     */
    public SMObserverManager getObserverManager() {
        if(observerManager == null) {
            this.observerManager = new SMObserverManager();
        }

        return observerManager;
    }

    SMObserverManager observerManager = new SMObserverManager();

    public int getNotificationSmallIcon()
    {
        return notificationSmallIconResource;
    }

    public void setNotificationSmallIcon(int smallIcon)
    {
        this.notificationSmallIconResource = smallIcon;
    }

    public int getNotificationIconColor()
    {
        return notificationColorIconResource;
    }


    public void setNotificationIconColor(int iconColor)
    {
        this.notificationColorIconResource = iconColor;
    }

    /**
     * Decodes the resource on each call instead of caching a Bitmap; any exception during decoding
     * is logged and null is returned.
     */
    public Bitmap getNotificationLargeIcon()
    {
        Bitmap bitmap = null;

        try
        {
            bitmap = BitmapFactory.decodeResource(application.getResources(), this.notificationLargeIconResource);
        }
        catch (Exception e)
        {
            SMLogger.error(TAG, "An error occurred while decoding the resource for the notification large icon", e);
        }

        return bitmap;
    }

    public void setNotificationLargeIcon(int largeIcon)
    {
        this.notificationLargeIconResource = largeIcon;
    }

    /**
     * Thin factories over constructors, kept as methods so callers such as checkAndDisplayMessage
     * and setInAppMessageAsSeen can have them replaced.
     */
    NotificationMessage getNotificationMessage(Bundle extras){
        return new NotificationMessage(extras);
    }

    EventPushOpenedEvent getEventPushOpened(String notificationId, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode){
        return new EventPushOpenedEvent(notificationId,data,displayMode);
    }

    /**
     * This overload tags the opened event as an in-app message, while the one above carries the
     * content's display mode.
     */
    EventPushOpenedEvent getEventPushOpened(String notificationId, Hashtable<String, String> data){
        return new EventPushOpenedEvent(notificationId, BaseMessage.LogicalType.inAppMessage,data);
    }

    ActivityPushHandler getNotificationMessageDisplayer(){
        return new ActivityPushHandler();
    }

    /**
     * Wrappers over the HMS and Google Play services availability singletons, used by shouldUseHms
     * and fetchHMSToken.
     */
    HuaweiApiAvailability getHuaweiApiAvailability()
    {
        return HuaweiApiAvailability.getInstance();
    }

    GoogleApiAvailability getGoogleApiAvailability()
    {
        return GoogleApiAvailability.getInstance();
    }

    HmsInstanceId getHmsInstanceId(Context context)
    {
        return HmsInstanceId.getInstance(context);
    }

    com.huawei.agconnect.AGConnectOptionsBuilder getAGConnectOptionsBuilder()
    {
        return new com.huawei.agconnect.AGConnectOptionsBuilder();
    }

    /**
     * Checks all four requirements without stopping at the first failure, so every missing item
     * gets its own log line. Either key is enough: with URL and client id set, ApiKey "" and
     * PrivateKey "abc" passes, while both empty fails.
     */
    boolean isCorrectlyStarted()
    {
        boolean ret =true;

        if(this.application==null) {
            SMLogger.debug(SMManager.TAG, "The instance of Application is missing, the Marigold Engage Mobile SDK will not start correctly");
            ret = false;
        }


        // WEB_SERVICE_URL here has already had one trailing slash removed by start or reload.
        if( WEB_SERVICE_URL ==null|| SMManager.WEB_SERVICE_URL.equals("")) {
            SMLogger.debug(SMManager.TAG, "The web service URL is missing, the Marigold Engage Mobile SDK will not start correctly");
            ret = false;
        }

        if( APP_ID ==null||SMManager.APP_ID.equals(""))
        {
            SMLogger.debug(SMManager.TAG, "The client id is missing, the Marigold Engage Mobile SDK will not start correctly");
            ret = false;
        }

        if((SMManager.SECURITY_PRIVATE_KEY==null||SMManager.SECURITY_PRIVATE_KEY.equals(""))&&(SMManager.SECURITY_API_KEY==null||SMManager.SECURITY_API_KEY.equals("")))
        {
            SMLogger.debug(SMManager.TAG, "The API key and the legacy private key are both missing, you need one of them. The Marigold Engage Mobile SDK will not start correctly");
            ret = false;
        }

        return ret;
    }

    /**
     * Tells whether HMS should be used: only when HMS is available and GMS is not
     * @param context context used to check the HMS/GMS availabilities
     * @return True if HMS should be used
     */
    boolean shouldUseHms(Context context)
    {
        boolean isHMSAvailable;
        boolean isGMSAvailable;

        try
        {
            // Any exception or missing HMS classes at runtime makes HMS count as unavailable, so
            // apps without the HMS library still start.
            HuaweiApiAvailability availability = getHuaweiApiAvailability();
            int resultCode = availability.isHuaweiMobileServicesAvailable(context);
            // The codes 3, 1 and 9 count as unavailable; every other result code, success
            // included, counts as available.
            isHMSAvailable= !Arrays.asList(3, 1, 9).contains(resultCode);
        }
        catch (NoClassDefFoundError | Exception e)
        {
            SMLogger.debug(TAG, "Huawei HMS not available");
            isHMSAvailable=false;
        }

        try
        {
            GoogleApiAvailability availability = getGoogleApiAvailability();
            int resultCode = availability.isGooglePlayServicesAvailable(context);
            // Only disabled, missing or invalid services count as unavailable, so a result such as
            // "update required" still counts as available.
            isGMSAvailable= !Arrays.asList(ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_INVALID).contains(resultCode);
        }
        catch (NoClassDefFoundError | Exception e)
        {
            SMLogger.error(TAG, "Google Play Services not available", e);
            isGMSAvailable=false;
        }

        // HMS is picked only on devices that have HMS and lack Google Play services; when both are
        // available, Google wins and FCM is used.
        return isHMSAvailable && !isGMSAvailable;
    }

    /**
     * Reads the "EncryptionKey" field from the security-key response; bad JSON or a missing field
     * is logged and gives "".
     */
    String getDecryptionKeyFromJson(String json)
    {
        String decryptionKey = "";

        try
        {
            JSONObject jObject = new JSONObject(json);

            decryptionKey = jObject.getString("EncryptionKey");
        }
        catch (Exception e)
        {
            SMLogger.error(TAG, "Error while parsing the json containing the security key", e);
        }

        return decryptionKey;
    }


    /**
     * The field name depends on the backend: "device_id" with an API key, "Id" otherwise. A parse
     * failure gives "", which afterFirstSetInfo treats as a failed first SetInfo.
     */
    String getDeviceIdFromJson(String json)
    {
        String id="";
        try
        {
            JSONObject jObject  = new JSONObject(json);
            id  = jObject.getString(useSDC ? "device_id" : "Id");

        }
        catch (Exception e)
        {
            SMLogger.error(TAG, "Error while parsing the json returned by the SetInfo", e);
        }

        return id;
    }

    /**
     * Asynchronous: the key is written to SECURITY_DECRYPTION_KEY before the caller's onSuccess
     * runs, so code in that callback can already read it; errors are logged and forwarded
     * unchanged.
     */
    void fetchDecryptionKey(SMCallback callback) {
        getWebServiceManager().getSecurityKey(application, new SMCallback() {
            @Override
            public void onSuccess(String object) {
                SMManager.SECURITY_DECRYPTION_KEY = getDecryptionKeyFromJson(object);
                callback.onSuccess(SMManager.SECURITY_DECRYPTION_KEY);
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                SMLogger.error(SMManager.TAG, "Could not retrieve the security key", exception);
                callback.onError(errorCode, exception);
            }
        });
    }


    /**
     * Passes no Application, so setApplication must have been called earlier or isCorrectlyStarted
     * fails.
     */
    public void start(SMSettings smSettings)
    {
        start(smSettings,null);
    }

    /**
     * Live query of the OS notification setting, not the stored value; an exception yields false.
     */
    public boolean areNotificationsAllowedByOS(){
         boolean isAllowedByOS=false;
         try {
            isAllowedByOS = getDeviceManager().areNotificationsEnabled(application);
         } catch (Exception e) {
             SMLogger.error(SMManager.TAG, "An error occurred while retrieving the notifications status", e);
         }
         return isAllowedByOS;
    }

    /**
     * Reads the app-level choice stored under PROPERTY_NOTIFICATION_ENABLED; only the exact string
     * "true" counts, and anything else or an exception yields false.
     */
    public boolean areNotificationEnabled()
    {
        boolean isEnabledByChoice= false;
        try {
            isEnabledByChoice= (getStorageManager().getValue(application, SMManager.PROPERTY_NOTIFICATION_ENABLED).equals("true"));

        } catch (Exception e) {
            SMLogger.error(SMManager.TAG, "An error occurred while retrieving the notifications status", e);
        }
        return isEnabledByChoice;
    }

    public boolean areInAppMessagesEnabled()
    {
        boolean isEnabledByChoice= false;
        try {
            isEnabledByChoice= (getStorageManager().getValue(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true"));

        } catch (Exception e) {
            SMLogger.error(SMManager.TAG, "An error occurred while retrieving the In App Messages status", e);
        }
        return isEnabledByChoice;
    }

    /**
     * Sends a SetInfo when the stored choice is not "true" or when the OS permission differs from
     * the last stored value. For example, stored choice "true", stored OS value "false" and
     * current OS value "true" stores both values and sends one SetInfo. Both values are written
     * before the event is queued.
     */
    public void enableNotifications() {
        try {
            if (correctlyStarted) {
                String isEnabledByChoice = getStorageManager().getValue(application, SMManager.PROPERTY_NOTIFICATION_ENABLED);
                String previousValueNotificationAllowedByOS = getStorageManager().getValue(application, SMManager.PROPERTY_NOTIFICATION_ALLOWED_BY_OS);
                String newNotificationAllowedByOS = String.valueOf(getDeviceManager().areNotificationsEnabled(application));

                if (isEnabledByChoice.equals("true") && previousValueNotificationAllowedByOS.equals(newNotificationAllowedByOS)) {
                    SMLogger.info(SMManager.TAG, "Notifications already enabled.");
                } else {
                    SMLogger.info(SMManager.TAG, "Enabling notifications...");

                    getStorageManager().setValue(application, SMManager.PROPERTY_NOTIFICATION_ENABLED, "true");
                    getStorageManager().setValue(application, SMManager.PROPERTY_NOTIFICATION_ALLOWED_BY_OS, newNotificationAllowedByOS);

                    getWebServiceManager().sendEvent(application, new SetInfoEvent());
                }
            } else {
                SMLogger.debug(SMManager.TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
            }
        } catch (Exception e) {
            SMLogger.error(SMManager.TAG, "An error occurred while enabling the notifications", e);
        }
    }

    /**
     * Unlike enableNotifications it does not require correctlyStarted; it acts only when the
     * stored choice is "true".
     */
    public void disableNotifications() {
        try {
            if ((getStorageManager().getValue(application, SMManager.PROPERTY_NOTIFICATION_ENABLED).equals("true"))) {
                SMLogger.info(SMManager.TAG, "Disabling notifications...");

                getStorageManager().setValue(application, SMManager.PROPERTY_NOTIFICATION_ENABLED, "false");
                getWebServiceManager().sendEvent(application, new SetInfoEvent());
            } else {
                SMLogger.info(SMManager.TAG, "Notifications already disabled.");
            }
        } catch (Exception e) {
            SMLogger.error(SMManager.TAG, "An error occurred while disabling the notifications", e);
        }
    }

    /**
     * The enabled flag and SetInfo are written only on the first enable, but the refresh type is
     * stored, applied and followed by a message refresh on every call, so calling it again just
     * changes the refresh type.
     */
    public void enableInAppMessages(SMInAppRefreshType refreshType) {
        try {
            if (correctlyStarted) {

                CacheStorage cacheStorage = getStorageManager();

                if (!cacheStorage.getValue(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true")) {
                    SMLogger.info(SMManager.TAG, "Enabling In-App messages..");

                    DeviceEventSender webServiceManager = getWebServiceManager();

                    cacheStorage.setValue(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED, "true");

                    // Only the legacy backend (no API key) also receives the explicit in-app
                    // status request.
                    if (!SMManager.useSDC)
                        getWebServiceManager().sendEvent(application, new InAppMessagesStatusRequest());

                    webServiceManager.sendEvent(application, new SetInfoEvent());
                } else {
                    SMLogger.info(SMManager.TAG, "In-App messages already enabled.");
                }

                cacheStorage.setValue(application, SMManager.PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, refreshType.toString());

                SMManager.inAppMessagesActivated = true;
                SMManager.IN_APP_MESSAGES_REFRESH_TYPE = refreshType;

                getInAppMessageManager().refreshMessages(application);
            } else {
                SMLogger.debug(SMManager.TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
            }
        } catch (Exception e) {
            SMLogger.error(SMManager.TAG, "An error occurred while enabling the In App Messages", e);
        }
    }

    /**
     * Requires no successful start; acts only when the stored flag is "true".
     */
    public void disableInAppMessages() {
        try {
            CacheStorage cacheStorage = getStorageManager();
            DeviceEventSender webServiceManager = getWebServiceManager();

            if (cacheStorage.getValue(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true")) {
                SMLogger.info(SMManager.TAG, "Disabling In-App messages...");

                cacheStorage.setValue(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED, "false");
                // Stores "None" so that start's SMInAppRefreshType.valueOf restores None on the
                // next launch.
                cacheStorage.setValue(application, SMManager.PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, "None");

                SMManager.inAppMessagesActivated = false;
                SMManager.IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;

                if(!SMManager.useSDC)
                    webServiceManager.sendEvent(application, new InAppMessagesStatusRequest());

                webServiceManager.sendEvent(application, new SetInfoEvent());
            } else {
                SMLogger.info(SMManager.TAG, "In-App messages already disabled.");
            }
        } catch (Exception e) {
            SMLogger.error(SMManager.TAG, "An error occurred while disabling the In App Messages", e);
        }
    }

    // ========================================================================================================================
// ========================================================================================================================
    // Notifications
// ========================================================================================================================
// ========================================================================================================================
    public boolean isPostNotificationPermissionGranted(){
        // Only API levels above S_V2 need the POST_NOTIFICATIONS runtime permission; older devices
        // and any exception report the permission as granted.
        try {
            return getDeviceManager().getApiLevel() > Build.VERSION_CODES.S_V2 ? getPermissionManager().arePermissionsGranted(application, new String[]{Manifest.permission.POST_NOTIFICATIONS}) : true;
        } catch (Exception e) {
            SMLogger.error(SMManager.TAG, "Error while checking the post notification permission", e);
        }
        return true;
    }

    public boolean isExplanationNeededForPostNotificationPermission(Activity activity){
        try {
            // Below the permission's API level there is no rationale to show, so false is
            // returned; an exception also gives false.
            return getDeviceManager().getApiLevel() > Build.VERSION_CODES.S_V2 ? getPermissionManager().shouldShowRequestPermissionRationale(activity, android.Manifest.permission.POST_NOTIFICATIONS) : false;
        } catch (Exception e) {
            SMLogger.error(SMManager.TAG, "Error while checking if an explanation is needed before requesting the notification permission", e);
        }
        return false;
    }

    public void requestPostNotificationPermission(Activity activity, int requestCode){
        try {
            // Does nothing on older API levels; otherwise the result arrives in the activity's
            // permission callback under the given requestCode.
            if (getDeviceManager().getApiLevel() > Build.VERSION_CODES.S_V2)
                getPermissionManager().requestPermissions(activity , new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        } catch (Exception e) {
            SMLogger.error(SMManager.TAG, "Error while requesting the post notification permission",e);
        }
    }

    // ========================================================================================================================
// ========================================================================================================================
    // Notifications
// ========================================================================================================================
// ========================================================================================================================
    public void setFirebaseToken(String token) {
        try {
            // Hands an externally obtained token to PushTokenHandler, the same path the FCM and
            // HMS fetchers use.
            getRegistrationManager().updateToken(application, token);
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occured while seeting the token", e);
        }
    }

    public void displayNotification(Context context, Intent intent)
    {

        try {
                // Processing of a raw push intent is delegated to PushMessageProcessor; failures
                // are logged, not thrown.
                getPushManager().handlePushIntent(intent, context);
            } catch (Exception e) {
                SMLogger.error(SMManager.TAG, "An error occured while treating the push.", e);
            }
    }

    public void displayLastReceivedNotification()
    {
        // The bundle comes from CacheManager's notification cache, which start loads; with nothing
        // cached only an info line is logged.
        Bundle bundle = getCacheManager().getNotificationBundle();

        if (bundle != null)
        {
            NotificationMessage message = new NotificationMessage(bundle);

            this.getSMNotificationManager().display(application, message, bundle);
        }
        else
        {
            SMLogger.info(TAG, "No notification to display");
        }
    }

    /**
     * Deprecated alias kept for callers of the old name; it forwards unchanged.
     */
    @Deprecated(since = "4.1.0", forRemoval=true)
    public void displayMessage(String notificationId, Activity activity) {
        displayInAppMessage(notificationId, activity);
    }

    public void displayInAppMessage(String notificationId, Activity activity) {
        try {
            getInAppMessageManager().showMessage(notificationId, activity);
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred while trying to display a message", e);
        }
    }

    @Deprecated(since = "4.1.0", forRemoval=true)
    public void displayLastReceivedRemotePushNotification(Activity activity) {
        displayLastReceivedNotificationContent(activity);
    }

    /**
     * Only notifications whose display type is ShowInApp are shown in the activity; other types
     * are logged, and a missing cached bundle does nothing.
     */
    public void displayLastReceivedNotificationContent(Activity activity) {
        try {
            Bundle bundle = getCacheManager().getNotificationBundle();

            if (bundle != null) {
                NotificationMessage message = new NotificationMessage(bundle);

                if (message.displayType == NotificationMessage.DisplayType.ShowInApp) {
                    this.getNotificationMessageDisplayer().displayMessage(activity, message);
                }
                else {
                    SMLogger.info(TAG, "No content to display");
                }
            }
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred while trying to display a message", e);
        }
    }

    @Deprecated(since = "4.1.0", forRemoval=true)
    public HashMap<String, String> getLastRemotePushNotification() {
        // Returns null when no notification is cached or parsing fails, otherwise a two-entry map
        // with "id" and "title".
        HashMap<String, String> notification = null;

        try {
            Bundle bundle = getCacheManager().getNotificationBundle();

            if (bundle != null) {
                NotificationMessage message = new NotificationMessage(bundle);

                notification = new HashMap<>();
                notification.put("id", message.id);
                notification.put("title", message.notificationTitle);
            }
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred while retrieving the latest notification", e);
        }

        return notification;
    }

    /**
     * Synchronous variant: on any exception the empty list created here is returned instead of
     * null.
     */
    public ArrayList<SMInAppContent> getInAppContents(String placeholder, SMContentType contentType, int limit)
    {
        ArrayList<SMInAppContent> contents = new ArrayList<>();

        try
        {
            contents = getInAppContentManager().getContents(placeholder, contentType, limit);
        }
        catch(Exception e)
        {
            SMLogger.error(TAG, "An error occurred while retrieving and filtering the In App Contents", e);
        }

        return contents;
    }

    public void getInAppContents(String placeholder, SMContentType contentType, int limit, SMInAppContentReturn block)
    {
        try
        {
            // The callback is skipped when block is null; if loadContents throws synchronously,
            // block receives null instead of a list.
            getInAppContentManager().loadContents(application, placeholder, contentType, limit, contents -> {
                if (block != null) {
                    block.onRetrieve((ArrayList<SMInAppContent>) contents);
                }
            });
        }
        catch(Exception e)
        {
            if (block != null) {
                block.onRetrieve(null);
            }

            SMLogger.error(TAG, "An error occurred while retrieving and filtering the In App Contents", e);
        }
    }

    public void getInAppMessages(SMInAppMessageReturn block)
    {
        try
        {
            // Same contract as the asynchronous content lookup: the result is passed through to
            // block, or null when the manager throws.
            getInAppMessageManager().getMessages(application, messages -> {
                if (block != null) {
                    block.onRetrieve((ArrayList<SMInAppMessage>) messages);
                }
            });
        }
        catch(Exception e)
        {
            if (block != null) {
                block.onRetrieve(null);
            }

            SMLogger.error(TAG, "An error occurred while retrieving the In App Messages", e);
        }
    }

    /**
     * Acts only on unseen messages, so the opened event is sent once per unseen-to-seen change;
     * the local state is updated before the event is queued.
     */
    public void setInAppMessageAsSeen(SMInAppMessage message) {
        try {
            if (!message.seen) {
                getInAppMessageManager().markSeen(application, message);

                EventPushOpenedEvent readEvent = getEventPushOpened(
                        message.id,
                        message.data);
                getWebServiceManager().sendEvent(application, readEvent);
            }
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred while marking the In App message as seen", e);
        }
    }

    /**
     * Only the local seen state changes here; no event is sent to the backend.
     */
    public void setInAppMessageAsUnseen(SMInAppMessage message) {
        try {
            if (message.seen) {
                getInAppMessageManager().markUnseen(application, message);
            }
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred while marking the In App message as unseen", e);
        }
    }

    /**
     * Like the message variant, but the opened event carries the content's display mode.
     */
    public void setInAppContentAsSeen(SMInAppContent inAppContent) {
        try {
            if (!inAppContent.seen) {
                getInAppContentManager().markSeen(application, inAppContent);

                EventPushOpenedEvent readEvent = getEventPushOpened(inAppContent.id, inAppContent.data, inAppContent.displayMode);
                getWebServiceManager().sendEvent(application, readEvent);
            }
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred while marking the In App Content as seen", e);
        }
    }

    public void deleteInAppMessage(String messageId) {
        try {
            // Deletion is delegated to InAppMessageManager; an exception is logged rather than
            // rethrown.
            getInAppMessageManager().deleteMessage(application, messageId);
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred while deleting the In-App message", e);
        }
    }

    public void deleteInAppMessages(String[] messagesId) {
        try {
            getInAppMessageManager().deleteMessages(application, messagesId);
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred while deleting the In-App messages", e);
        }
    }

    public void executeLinkAction(Context context, SMLink link, SMInAppContent inAppContent) {
        try {
            // Both overloads route to ButtonFactory, which runs the link or button action in the
            // given context.
            getButtonFactory().executeAction(context, link, inAppContent);
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred while executing the action of the link", e);
        }
    }

    public void executeButtonAction(Context context, SMNotificationButton button, SMInAppMessage inAppMessage) {
        try {
            getButtonFactory().executeAction(context, button, inAppMessage);
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred while executing the action of the button", e);
        }
    }

    /**
     * The id comes from the first SetInfo response stored by afterFirstSetInfo; reload resets it
     * to "" when credentials change, and an exception also yields "".
     */
    public String getDeviceId()
    {
        String deviceId;

        try
        {
            deviceId = getStorageManager().getValue(application, PROPERTY_UNIQUE_ID);
        }
        catch (Exception e)
        {
            SMLogger.error(SMManager.TAG, "An error occurred while retrieving the stored device id", e);
            deviceId = "";
        }

        return deviceId;
    }

    /**
     * Geolocation methods are kept for API compatibility only: the two setters do nothing and
     * isGeolocationEnabled returns false.
     */
    @Deprecated(since = "4.2.0", forRemoval=true)
    public void disableGeolocation (){

    }

    @Deprecated(since = "4.2.0", forRemoval=true)
    public void enableGeolocation () {

    }

    @Deprecated(since = "4.2.0", forRemoval=true)
    public boolean isGeolocationEnabled () {

        return false;
    }


    /**
     * Clears the cached events and then clears the 5xx flag, so sending can start again with an
     * empty queue.
     */
    void cleanUpEvents()
    {
        getCacheManager().clearEvents(application);
        SMManager.sendingStoppedDueTo5xx = false;
    }

    /**
     * Clears the in-memory list first and then writes the cache, so the stored copy matches the
     * empty list.
     */
    void cleanUpInAppMessages()
    {
        getCacheManager().inAppMessages.clear();
        getCacheManager().writeMessageCache(application);
    }

    /**
     * Runs when the first SetInfo succeeds. A non-empty device id is stored with the "sent" status
     * and posted to observers, then queued events are retried and in-app content and messages
     * refreshed. With an empty id nothing is stored, so the next start sends the first SetInfo
     * again.
     */
    void afterFirstSetInfo(String objectReturned) {
        boolean isCorrectlyHandled = true;


        String deviceId = getDeviceIdFromJson(objectReturned);
        if (!deviceId.equals("")) {
            CacheStorage smStorageManager = getStorageManager();
            SMManager.firstSetInfoSent = true;
            smStorageManager.setValue(application, PROPERTY_UNIQUE_ID, deviceId);
            smStorageManager.setValue(application, FIRST_SET_INFO_STATUS, STATUS_SENT);
            // postValue delivers the id to LiveData observers asynchronously and may be called
            // from a background thread.
            getObserverManager().getDeviceIdLiveData().postValue(deviceId);
        }
        else{
            isCorrectlyHandled = false;
        }

        // Send pending events cached
        if (isCorrectlyHandled)
        {
            // send any pending events
            getWebServiceManager().retryFailedEvents(application);
            getInAppContentManager().loadCacheAndRefresh(application);
            getInAppMessageManager().refreshMessages(application);
        }
    }

    /**
     * Sends a SetInfoEvent built with a wrapping callback and the flag true. On success
     * afterFirstSetInfo runs before the caller is told, and the caller gets "" rather than the
     * response JSON; a null callback is allowed.
     */
    void executeFirstSetInfo(final SMCallback callback)
    {
        SMLogger.debug(SMManager.TAG, "Sending first SetInfo...");
        DeviceEventSender webServiceManager = getWebServiceManager();

        SetInfoEvent eventSetInfo = new SetInfoEvent(new SMCallback(){
            @Override
            public void onSuccess(String json) {
                afterFirstSetInfo(json);
                if (callback != null)
                    callback.onSuccess("");
            }

            @Override
            public void onError(int code, Exception e){
                if (callback != null)
                    callback.onError(code,e);
            }
        }, true);

        webServiceManager.sendEvent(application, eventSetInfo);
    }

    /**
     * Returns only the entries whose current value differs from the stored one, including keys
     * never stored. For example, if only the time zone display name changed, the result holds that
     * single entry.
     */
    HashMap<String, String> checkStoredInfos(HashMap<String, String> currentValues)
    {
        HashMap<String, String> infosToStore = new HashMap<>();
        CacheStorage smStorageManager = getStorageManager();

        for (Map.Entry<String, String> newEntry : currentValues.entrySet()) {

            String storedInfoKey = newEntry.getKey();
            String newInfoValue = newEntry.getValue();

            // Compare infos previously stored to the ones just received
            String infoValue = smStorageManager.getValue(application, storedInfoKey);
            if (!newInfoValue.equals(infoValue))
                infosToStore.put(storedInfoKey, newInfoValue);
        }

        return infosToStore;
    }

    /**
     * Writes each changed entry under its own key, so the next checkStoredInfos compares against
     * these values.
     */
    void storeNewInfos(HashMap<String,String> infosToStore)
    {
        CacheStorage smStorageManager = getStorageManager();

        for (Map.Entry<String, String> newEntry : infosToStore.entrySet()) {
            smStorageManager.setValue(application, newEntry.getKey(), newEntry.getValue());
        }
    }

    @Deprecated(since = "4.0.0", forRemoval=true)
    public void sendDeviceInfos(SMDeviceInfos deviceInfos)
    {
        // Applies to the legacy backend only and reports just the external id; SetInfo is sent
        // only when that id differs from the stored one.
        if (deviceInfos != null && !useSDC) {
            try {
                HashMap<String, String> infos = new HashMap<>();
                infos.put(PROPERTY_EXTERNAL_ID, deviceInfos.ExternalId);

                HashMap<String, String> infosToStore = checkStoredInfos(infos);
                if (infosToStore.size() > 0) {
                    storeNewInfos(infosToStore);
                    SetInfoEvent eventSetInfo = new SetInfoEvent();
                    getWebServiceManager().sendEvent(application, eventSetInfo);
                }
            } catch (Exception e) {
                SMLogger.error(TAG, "An error occurred while sending an event", e);
            }
        }
    }

    /**
     * Start the SDK, you need to call this method to proceed with the initialization of the SDK
     * @param settings
     */
    public void start(SMSettings settings, Application application) {

        // Loging SDK start
        try{
            SMLogger.info(SMManager.TAG, "Starting Marigold Engage SDK...");

            // One trailing slash is removed: "host/api/" becomes "host/api", while "host/api//"
            // keeps one slash.
            if (WEB_SERVICE_URL == null || (WEB_SERVICE_URL != null && WEB_SERVICE_URL.equals(""))) {
                 if (settings.WebServiceUrl.lastIndexOf("/") == settings.WebServiceUrl.length() - 1)
                     WEB_SERVICE_URL = settings.WebServiceUrl.substring(0, settings.WebServiceUrl.length() - 1);
                 else
                    WEB_SERVICE_URL = settings.WebServiceUrl;
            }
            if(APP_ID ==null || (APP_ID !=null && APP_ID.equals("")))
                APP_ID =settings.ClientId;

            // useSDC is derived only when the API key is taken from these settings; a key set
            // earlier leaves useSDC as it was.
            if(SECURITY_API_KEY ==null || (SECURITY_API_KEY !=null && SECURITY_API_KEY.equals(""))) {
                SECURITY_API_KEY = settings.ApiKey;
                useSDC = SECURITY_API_KEY !=null && !SECURITY_API_KEY.equals("");
            }

            if(SECURITY_PRIVATE_KEY ==null || (SECURITY_PRIVATE_KEY !=null && SECURITY_PRIVATE_KEY.equals("")))
                SECURITY_PRIVATE_KEY =settings.PrivateKey;

            // A life span of Auto is taken as unset, so the settings value replaces it.
            if(CACHE_ITEM_LIFE_SPAN ==null || (CACHE_ITEM_LIFE_SPAN != null && CACHE_ITEM_LIFE_SPAN.equals(SMClearCache.Auto)))
                CACHE_ITEM_LIFE_SPAN =settings.ClearCacheIntervalValue;

            // A null refresh type in the settings keeps the current value instead of clearing it.
            if(settings.InAppMessageRefreshType != null){
                IN_APP_MESSAGES_REFRESH_TYPE = settings.InAppMessageRefreshType;
            }

            if(settings.InAppContentRefreshType != null){
                IN_APP_CONTENT_REFRESH_TYPE = settings.InAppContentRefreshType;
            }

            // Unlike the values above, these are copied on every start and overwrite earlier
            // values.
            SMManager.loadCacheAsynchronously = settings.LoadCacheAsynchronously;
            SMManager.REMOTE_MESSAGE_DISPLAY_TYPE = settings.RemoteMessageDisplayType;
            SMManager.doNotFetchTheToken = settings.DoNotFetchTheToken;
            SMManager.doNotListenToThePush = settings.DoNotListenToThePush;
            SMManager.enableNotifications = settings.EnableNotifications;
            SMManager.addInAppMessageFromPushToInAppMessageList = settings.AddInAppMessageFromPushToInAppMessageList;
            SMManager.webViewNavigationOverride = settings.WebViewNavigationOverride;
            SMManager.notificationChannelId = settings.NotificationChannelId;
            SMManager.notificationChannelName = settings.NotificationChannelName;
            SMManager.notificationChannelDescription = settings.NotificationChannelDescription;
            SMManager.frameworkType = settings.FrameworkType;

            //Register if provided
            if(application != null) {
                this.application = application;

                // Initialise event manager
                this.application.registerActivityLifecycleCallbacks(getApplicationStateHandler());
            }

            // correctlyStarted is set to true only here and in reload; when the check fails, the
            // initialisation block below is skipped.
            if(isCorrectlyStarted()){
                correctlyStarted=true;
                SMLogger.info(SMManager.TAG, "Marigold Engage Mobile SDK started correctly.");
            }
            else {
                SMLogger.debug(SMManager.TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
            }

            //Initialise SDK systems
            if(correctlyStarted) {
                SMManager.isEmulator = getDeviceManager().isEmulator(this.application);
                SMManager.useHMS = shouldUseHms(this.application);

                setUserAgent();

                DeviceEventSender webServiceManager = getWebServiceManager();
                CacheStorage smStorageManager = getStorageManager();
                SMManager.googleToken = smStorageManager.getValue(this.application, SMManager.PROPERTY_REG_ID);
                // Restores whether the first SetInfo already succeeded on an earlier launch, which
                // decides the SetInfo branch below.
                SMManager.firstSetInfoSent = smStorageManager.getValue(this.application, FIRST_SET_INFO_STATUS).equals(STATUS_SENT);

                // Captures the current Application so the asynchronous callback uses the one set
                // at this point.
                Application currentApplication = this.application;
                if (SMManager.loadCacheAsynchronously) {
                    // In asynchronous mode the retry runs inside the cache-load callback, so it
                    // sees the loaded pending events; the synchronous branch loads all caches
                    // before retrying.
                    getCacheManager().loadEventCache(this.application, (pendingEvents)->{
                        SMLogger.info(SMManager.TAG, "...starting SDK => will check and retry sending events" );
                        webServiceManager.retryFailedEvents(currentApplication);
                    });
                    // Load previous notification cache
                    getCacheManager().loadNotificationCache(this.application,null);
                } else {
                    getCacheManager().loadAllCaches(this.application);
                    SMLogger.info(SMManager.TAG, "...starting SDK => will check and retry sending events" );
                    webServiceManager.retryFailedEvents(this.application);
                }

                //manage messages
                String inAppMessagesEnabled = smStorageManager.getValue(this.application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED);
                // Stored "true" restores the refresh type from storage; if the stored text is not
                // a valid enum name, the settings value is used and written back.
                if (inAppMessagesEnabled.equals("true")) {
                    SMManager.inAppMessagesActivated = true;

                    try {
                        SMManager.IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.valueOf(smStorageManager.getValue(this.application, SMManager.PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE));
                    } catch (Exception e) {
                        SMManager.IN_APP_MESSAGES_REFRESH_TYPE = settings.InAppMessageRefreshType;
                        smStorageManager.setValue(this.application, SMManager.PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, SMManager.IN_APP_MESSAGES_REFRESH_TYPE.toString());
                    }
                }
                else if (inAppMessagesEnabled.equals("")){
                    if (settings.InAppMessageRefreshType != null){
                        SMManager.inAppMessagesActivated = true;
                        SMManager.IN_APP_MESSAGES_REFRESH_TYPE = settings.InAppMessageRefreshType;
                        smStorageManager.setValue(this.application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED, "true");
                        smStorageManager.setValue(this.application, SMManager.PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, SMManager.IN_APP_MESSAGES_REFRESH_TYPE.toString());
                    }
                }

                //Manage in app content
                if (settings.InAppContentRefreshType != null) {
                    SMManager.inAppContentActivated = true;
                }

                // Information managment
                HashMap<String, String> currentLocalValues = getInfoCurrentValues();
                HashMap<String, String> infosToStore = checkStoredInfos(currentLocalValues);

                // SetInfo goes out when any info changed, or always before the first one succeeds.
                // For example, on the first launch executeFirstSetInfo runs even with nothing
                // changed.
                if (infosToStore.size() > 0 || !firstSetInfoSent) {
                    // The new values are stored before sending, so the next launch compares
                    // against them even if this send fails.
                    storeNewInfos(infosToStore);
                    SMLogger.info(SMManager.TAG, "Sending setInfo...");

                    if (firstSetInfoSent) {
                        // When only the OS notification permission changed, send only if notifications are enabled
                        if (infosToStore.size() == 1 && infosToStore.containsKey(SMManager.PROPERTY_NOTIFICATION_ALLOWED_BY_OS)) {
                            if (smStorageManager.getValue(this.application, SMManager.PROPERTY_NOTIFICATION_ENABLED).equals("true")) {
                                // Send only if notifications are enabled by the developer's app
                                webServiceManager.sendEvent(this.application, new SetInfoEvent());
                            }
                        } else {
                            webServiceManager.sendEvent(this.application, new SetInfoEvent());
                        }
                    } else {
                        executeFirstSetInfo(null);
                    }
                } else {
                    SMLogger.info(SMManager.TAG, "Infos did not change, setInfo not sent.");
                    SMLogger.info(SMManager.TAG, "Currently stored token is: " + smStorageManager.getValue(this.application, SMManager.PROPERTY_REG_ID));
                }

                // The token source follows shouldUseHms; both fetchers return at once when
                // DoNotFetchTheToken is set.
                if (useHMS){
                    fetchHMSToken(this.application);
                }
                else {
                    fetchFCMToken(this.application);
                }

                // The notification channel is created and NotificationDisplayer informed after
                // everything else in the initialisation block.
                this.getSMNotificationManager().createNotificationChannel(this.application);

                this.getSMNotificationManager().onSdkStarted();
            }

        } catch (Exception e) {
            // Any exception during start leaves the SDK marked as not started, so methods that
            // check correctlyStarted only log.
            correctlyStarted=false;
            SMLogger.error(SMManager.TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.", e);
        }
    }


    /**
     * Reloads the SDK with the new settings. When the ids changed, the stored data is cleared and a first SetInfo is sent again.
     * @param settings
     * @param callback
     */
    public void reload(SMSettings settings, final SMCallback callback) {
        SMLogger.info(SMManager.TAG, "Reloading...");

        try {
            // Check if the ids have been changed, if so, delete stored data and reload
            boolean reloadingNeeded = false;

            // Reloading is needed when any of the client id, private key or API key differs. For
            // example, the same client id with a new API key is enough.
            if(!(SMManager.APP_ID.equals(settings.ClientId)
                    && SMManager.SECURITY_PRIVATE_KEY.equals(settings.PrivateKey)
                    && SMManager.SECURITY_API_KEY.equals(settings.ApiKey)))
                reloadingNeeded = true;

            CacheStorage smStorageManager = getStorageManager();

            if(reloadingNeeded) {
                //Delete cache
                SharedPreferences eventParams = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = eventParams.edit();
                editor.clear();
                editor.apply();

                // The device id is emptied and queued events dropped before the first SetInfo is
                // sent again.
                smStorageManager.setValue(application, PROPERTY_UNIQUE_ID, "");
                getCacheManager().clearEvents(application);
            }

            // Same single trailing-slash removal as start, but applied unconditionally.
            if (settings.WebServiceUrl.lastIndexOf("/") == settings.WebServiceUrl.length() - 1)
                WEB_SERVICE_URL = settings.WebServiceUrl.substring(0, settings.WebServiceUrl.length() - 1);
            else
                WEB_SERVICE_URL = settings.WebServiceUrl;

            // Every value is overwritten, null refresh types included. WebViewNavigationOverride,
            // EnableNotifications and FrameworkType are not copied here, so their values from
            // start stay.
            SMManager.APP_ID =settings.ClientId;
            SECURITY_API_KEY = settings.ApiKey;
            SMManager.SECURITY_PRIVATE_KEY =settings.PrivateKey;
            SMManager.CACHE_ITEM_LIFE_SPAN =settings.ClearCacheIntervalValue;
            SMManager.REMOTE_MESSAGE_DISPLAY_TYPE = settings.RemoteMessageDisplayType;
            SMManager.IN_APP_MESSAGES_REFRESH_TYPE = settings.InAppMessageRefreshType;
            SMManager.IN_APP_CONTENT_REFRESH_TYPE = settings.InAppContentRefreshType;
            SMManager.loadCacheAsynchronously = settings.LoadCacheAsynchronously;
            SMManager.doNotFetchTheToken = settings.DoNotFetchTheToken;
            SMManager.doNotListenToThePush = settings.DoNotListenToThePush;
            SMManager.addInAppMessageFromPushToInAppMessageList = settings.AddInAppMessageFromPushToInAppMessageList;
            SMManager.notificationChannelId = settings.NotificationChannelId;
            SMManager.notificationChannelName = settings.NotificationChannelName;
            SMManager.notificationChannelDescription = settings.NotificationChannelDescription;

            // Recomputed from the new API key, switching backend behaviour immediately.
            SMManager.useSDC = SMManager.SECURITY_API_KEY != null && !SMManager.SECURITY_API_KEY.equals("");

            if(isCorrectlyStarted()) {
                correctlyStarted = true;
                SMLogger.info(SMManager.TAG, "Marigold Engage Mobile SDK started correctly.");
            }
            else {
                SMLogger.debug(SMManager.TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
                // Returns before SetInfo and channel creation, so the callback is not invoked on
                // this path.
                return;
            }

            // Only a credential change stores the in-app flag and sends the first SetInfo;
            // otherwise the callback is never called.
            if (reloadingNeeded) {
                // Manage messages
                if (SMManager.IN_APP_MESSAGES_REFRESH_TYPE != null) {
                    smStorageManager.setValue(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED, "true");
                    smStorageManager.setValue(application, SMManager.PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, settings.InAppMessageRefreshType.toString());
                } else {
                    smStorageManager.setValue(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED, "false");
                }

                executeFirstSetInfo(callback);
            }

            this.getSMNotificationManager().createNotificationChannel(this.application);

        } catch (Exception e) {
            correctlyStarted=false;
            SMLogger.error(SMManager.TAG, "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.", e);
        }
    }

    /**
     * Only devices below JELLY_BEAN_MR2 get a user agent from a WebView, and creating a WebView
     * needs the UI thread.
     */
    void setUserAgent()
    {
        int api=getDeviceManager().getApiLevel();

        if (api < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            SMManager.userAgent =new WebView(application).getSettings().getUserAgentString();
        }
    }

    void fetchFCMToken(final Context context)
    {
        if (!SMManager.doNotFetchTheToken) {
            Task<String> task = null;
            try {
                // A NoClassDefFoundError here means the FirebaseMessaging classes cannot be
                // loaded; the fetch is then skipped with a debug log.
                task = getFirebaseMessaging().getToken();
            } catch (NoClassDefFoundError e) {
                SMLogger.debug(TAG,"Cannot retrieve token using FirebaseMessaging.getInstance().getToken(), Firebase dependency probably too old or missing");
            }

            if (task != null){
                try {
                    SMLogger.info(TAG,"Fetching Firebase token...");
                    // The listener runs once the task completes; failures and null tokens are only
                    // logged, and a valid token goes to PushTokenHandler.
                    task.addOnCompleteListener(completedTask->{
                        if (!completedTask.isSuccessful()){
                            SMLogger.error(TAG, "Token not retrieved", completedTask.getException());
                        }
                        else {
                            String token = completedTask.getResult();
                            if (token != null)
                                getRegistrationManager().updateToken(context, token);
                            else
                                SMLogger.debug(TAG,"Result of token fetch is null");
                        }
                    });
                } catch (Exception e) {
                    SMLogger.debug(TAG,"Cannot retrieve token using Firebase");
                }
            }
        }
    }

    void fetchHMSToken(final Context context)
    {
        if (!SMManager.doNotFetchTheToken) {
            // HmsInstanceId.getToken is a blocking call, so the fetch runs on a new background
            // thread and nothing is returned to the caller.
            new Thread() {
                @Override
                public void run() {
                    try {
                        SMLogger.info(TAG, "Fetching Huawei token...");

                        // The HMS app id is read from the AGConnect options under "client/app_id"
                        // and used with the "HCM" scope.
                        String appId = getAGConnectOptionsBuilder().build(context).getString("client/app_id");

                        String token = getHmsInstanceId(context).getToken(appId, "HCM");

                        SMLogger.info(TAG, "Huawei token:" + token);

                        if (token != null && !token.equals("")) {
                            getRegistrationManager().updateToken(context, token);
                        } else {

                            SMLogger.debug(TAG, "Result of Huawei token fetch is empty");
                        }
                    } catch (NoClassDefFoundError e) {
                        SMLogger.error(TAG, "Huawei token retrieval failed, a dependency might be missing", e);
                    } catch (NullPointerException e) {
                        SMLogger.error(TAG, "Huawei token retrieval failed, this can happen when \"apply plugin: 'com.huawei.agconnect'\" is missing from the app gradle file", e);
                    } catch (ApiException e) {
                        SMLogger.error(TAG, "Huawei token retrieval failed, this can happen when you are not connected in AppGallery on the device you are using", e);
                    } catch (Exception e) {
                        SMLogger.error(TAG, "Huawei token retrieval failed", e);
                    }
                }
            }.start();
        }
    }

    public void sendSMEvent(SMEvent smEvent) {
        try {
            // With the legacy backend, a custom event is dropped when every value matches the last
            // sent value in SMEventParams, and only changed entries are saved. For example, Data
            // {a:"1", b:"2"} against stored {a:"1", b:"3"} saves b and sends. Empty Data is never
            // sent, and a value "" counts as matching an unset key.
            if (smEvent.Action == EventType.UserCustomEvent && !SMManager.useSDC && smEvent.Data != null) {
                //Force data block when user custom event to prevent sending twice the same value
                Application application = this.application;
                SharedPreferences eventParams = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = eventParams.edit();

                boolean sameValues = true;
                for (Map.Entry<String, String> userCustomValue : smEvent.Data.entrySet()) {
                    if (!userCustomValue.getValue().equals(eventParams.getString(userCustomValue.getKey(), ""))) {
                        sameValues = false;
                        editor.putString(userCustomValue.getKey(), userCustomValue.getValue());
                    }
                }
                if (sameValues) {
                    SMLogger.info(TAG, "No value changed since the last time they were sent so this custom event will not be sent");
                    return;
                }
                else {
                    editor.apply();
                }
            }

            // With an API key, the event is queued in memory and in the event cache and
            // SMUserEventService is started to deliver it; otherwise it goes straight to
            // DeviceEventSender.
            if(SMManager.useSDC) {
                getCacheManager().pendingEvents.add(smEvent);
                getCacheManager().addEvent(application, smEvent);
                Intent intent = new Intent(application, SMUserEventService.class);
                application.startService(intent);
            }
            else
                getWebServiceManager().sendEvent(application, smEvent);
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred while sending an event", e);
        }
    }

    /**
     * Convenience overload with no display hook, so in-app messages from a push are always shown
     * by the SDK.
     */
    public void checkAndDisplayMessage(Intent intent, Context context) {
        checkAndDisplayMessage(intent, context, null);
    }

    public void checkAndDisplayMessage(Intent intent, Context context, SMInAppMessageDisplay messageDisplay) {
        //Do nothing if no extra notificationId
        String notificationId = intent.getStringExtra("NotificationId");
        // Only intents with a non-empty NotificationId that were not relaunched from recents are
        // handled, so reopening the app from history does not replay the action.
        if (notificationId != null && !notificationId.equals("") && (intent.getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)!=Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            // Dismiss the notification that was opened
            getNotificationManager().cancel(notificationId, 0);

            Bundle bundle = intent.getExtras();

            try {
                if (bundle != null) {
                    NotificationMessage notification = getNotificationMessage(bundle);
                    String buttonId = bundle.getString("buttonId","");
                    boolean isSdcMessage = bundle.getBoolean("DisplayMessage");
                    boolean sendOpenedEvent = true;

                    // A push carrying an in-app message and no button press is shown unless
                    // onBeforeDisplay returns false; when the SDK shows it, no opened event is
                    // sent here.
                    if (isSdcMessage && buttonId.equals("")) {
                        SMInAppMessage inAppMessage = new SMInAppMessage(notification);
                        boolean shouldDisplayInAppMessage = true;
                        if (messageDisplay != null) {
                            SMLogger.info(SMManager.TAG, "In-app message given to the app");
                            shouldDisplayInAppMessage = messageDisplay.onBeforeDisplay(inAppMessage);
                        }

                        if (shouldDisplayInAppMessage) {
                            SMLogger.info(SMManager.TAG, "In-app message displayed by the SDK");
                            // context must be an Activity on this path; otherwise the cast fails
                            // and is logged by the catch below.
                            this.getNotificationMessageDisplayer().displayMessage((Activity) context, notification);
                            sendOpenedEvent = false;
                        } else {
                            SMLogger.info(SMManager.TAG, "In-app message not displayed by the SDK because onBeforeDisplay returned false");
                        }
                    }

                    if (sendOpenedEvent) {
                        getWebServiceManager().sendEvent(application, new EventPushOpenedEvent(notification.id, notification.logicalType, notification.data));
                    }

                    // A pressed button is matched by id: deeplink buttons only report a click
                    // event, while other actions run through ButtonFactory; the loop stops at the
                    // first match.
                    if (!buttonId.equals("") && notification.notificationButtons != null){
                        for (SMNotificationButton button : notification.notificationButtons) {
                            if (button.id.equals(buttonId)) {
                                if (button.action == SMLinkAction.deeplink) {
                                    ButtonClickEvent buttonClickEvent = new ButtonClickEvent(
                                            buttonId,
                                            button.label,
                                            notification.id,
                                            BaseMessage.LogicalType.push,
                                            notification.data,
                                            button.data);
                                    getWebServiceManager().sendEvent(application, buttonClickEvent);
                                }
                                else {
                                    getButtonFactory().executeAction(context, button, notification);
                                }
                                break;
                            }
                        }
                    }
                    else if (notification.mainAction != null) {
                        if (notification.mainAction.action == SMLinkAction.deeplink) {
                            ButtonClickEvent buttonClickEvent = new ButtonClickEvent(
                                    "",
                                    "",
                                    notification.id,
                                    BaseMessage.LogicalType.push,
                                    notification.data,
                                    null);
                            getWebServiceManager().sendEvent(application, buttonClickEvent);
                        } else {
                            getButtonFactory().executeAction(context, notification.mainAction, notification);
                        }
                    }
                }

                // Removing the extras clears NotificationId, so a second call with the same intent
                // returns early and does not repeat the action or events.
                intent.replaceExtras((Bundle) null);
            } catch (Exception e) {
                SMLogger.error(TAG, "An error occurred while trying to display a message", e);
            }
        }
    }

    /**
     * Null arguments are logged and ignored. A bundle without a message id is treated as another
     * sender's push and the callback is never called.
     */
    public void retrieveNotificationMessage(Intent intent, OnSMNotificationMessageRetrieved notificationMessageRetrieved) {
        if (intent == null) {
            SMLogger.error(TAG, "The intent cannot be null", new IllegalArgumentException("The intent cannot be null"));
            return;
        }

        if (notificationMessageRetrieved == null) {
            SMLogger.error(TAG, "The notificationMessageRetrieved cannot be null", new IllegalArgumentException("The notificationMessageRetrieved cannot be null"));
            return;
        }

        try {
            Bundle extras = intent.getExtras();
            SMNotificationMessage notificationMessage = extras != null?new SMNotificationMessage(extras):null;

            if (notificationMessage != null && notificationMessage.id != null && !notificationMessage.id.equals("")) {
                if(notificationMessage.needsDecryption) {
                    SMLogger.info(TAG,"The message needs decrypting");

                    // Encrypted payloads are parsed again after fetchDecryptionKey has stored the
                    // key in SECURITY_DECRYPTION_KEY; a key fetch failure goes to onError.
                    fetchDecryptionKey(new SMCallback() {
                        @Override
                        public void onSuccess(String json) {
                            SMNotificationMessage decryptedNotificationMessage = new SMNotificationMessage(extras);
                            notificationMessageRetrieved.onSuccess(decryptedNotificationMessage);
                        }

                        @Override
                        public void onError(int errorCode, Exception exception) {
                            SMLogger.error(TAG, "Error while retrieving the security key", exception);
                            notificationMessageRetrieved.onError(exception);
                        }
                    });
                }
                else{
                    notificationMessageRetrieved.onSuccess(notificationMessage);
                }
            } else {
                SMLogger.debug(TAG, "Not the payload of a Marigold Engage push, nothing is done.");
            }
        } catch (Exception e) {
            notificationMessageRetrieved.onError(e);
        }
    }

    /**
     * Returns null when no notification is cached or parsing the cached bundle fails.
     */
    public SMNotificationMessage retrieveLastReceivedNotificationContent() {
        Bundle bundle = getCacheManager().getNotificationBundle();

        if (bundle != null) {
            try {
                return new SMNotificationMessage(bundle);
            } catch (Exception e) {
                SMLogger.error(TAG, "An error occurred while retrieving the latest notification message", e);
            }
        }

        return null;
    }

    /**
     * Goes through sendSMEvent, so with an API key the click is queued and sent by
     * SMUserEventService rather than directly.
     */
    public void setButtonAsClicked(SMNotificationMessage notificationMessage, SMNotificationButton notificationButton) {
        if (notificationMessage == null) {
            SMLogger.error(TAG, "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
            return;
        }

        if (notificationButton == null) {
            SMLogger.error(TAG, "notificationButton cannot be null", new IllegalArgumentException("notificationButton cannot be null"));
            return;
        }

        try {
            ButtonClickEvent buttonClickEvent = new ButtonClickEvent(
                    notificationButton.id,
                    notificationButton.label,
                    notificationMessage.id,
                    notificationMessage.logicalType,
                    notificationMessage.data,
                    notificationButton.data);
            sendSMEvent(buttonClickEvent);
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred when sending the pushReceived event", e);
        }
    }

    /**
     * The received report is an InAppEvent carrying the message id, logical type and data, sent
     * through the same sendSMEvent path.
     */
    public void setNotificationMessageAsReceived(SMNotificationMessage notificationMessage) {
        if (notificationMessage == null) {
            SMLogger.error(TAG, "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
            return;
        }

        try {
            InAppEvent pushReceivedEvent = new InAppEvent(
                notificationMessage.id,
                notificationMessage.logicalType,
                notificationMessage.data);
            sendSMEvent(pushReceivedEvent);
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred when sending the pushReceived event", e);
        }
    }

    /**
     * Reported as an opened event through sendSMEvent, in the same way as a tapped push.
     */
    public void setNotificationMessageAsSeen(SMNotificationMessage notificationMessage) {
        if (notificationMessage == null) {
            SMLogger.error(TAG, "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
            return;
        }

        try {
            EventPushOpenedEvent pushOpenedEvent = new EventPushOpenedEvent(
                notificationMessage.id,
                notificationMessage.logicalType,
                notificationMessage.data);
            sendSMEvent(pushOpenedEvent);
        } catch (Exception e) {
            SMLogger.error(TAG, "An error occurred when sending the pushReceived event", e);
        }
    }
}
