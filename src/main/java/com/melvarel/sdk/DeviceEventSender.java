/*
 * Turns SDK events into HTTP requests for one of two backends, sends them, and keeps the event
 * cache in step with the outcome. sendEventInternal picks buildSdcRequest when SMManager.useSDC is
 * set and buildLegacyRequest otherwise. Each builder returns a RequestData whose body Gson
 * serializes before sendRequest hands it to a new WebServiceClient. Until
 * SMManager.firstSetInfoSent is true, sendRequest lets through only the first SetInfo of a new
 * device and refuses every other call. Events that fail with a server error or are refused are
 * marked Failed, and retryFailedEvents resends them later.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

class DeviceEventSender {
    /**
     * Base paths passed to sendRequest. registerDevicePath is the only one sent without the device
     * id, and sdkDevicesPath is the base for every SDC call.
     */
    final String iacPath = "/IAC";
    final String registerDevicePath = "/Devices/Register";
    final String sdkDevicesPath = "/api/mobile/v1/sdk/devices";
    final String devicesPath = "/Devices";
    final String eventsPath = "/Events";
    final String iamPath = "/IAM";

    /**
     * Created lazily by getStorage, so read it through that method: the field stays null until the
     * first call.
     */
    private CacheStorage storage;

    private static void startServiceSafely(final Context context, final Intent intent) {
        context.startService(intent);
    }

    /**
     * Adds CloudEvents-style envelope attributes to an SDC event body. The device id comes from
     * the stored SMUniqueID and appears in both source and sdkdevice, and time is the event's Time
     * rendered in UTC by formatDate.
     */
    void addCloudEventAttributes(LinkedHashMap<String, Object> body, SMEvent event, Context context) {
        String deviceId = getStorage().getValue(context, "SMUniqueID");

        body.put("id", event.id.toString());
        body.put("source", "sdc/mobile/sdk/device/" + deviceId);
        body.put("datacontenttype", "application/json");
        body.put("time", formatDate(event.Time));
        body.put("specversion", "1.0");

        body.put("sdktype", "android-library");
        body.put("sdkos", "android");
        body.put("sdkversion", SMManager.VERSION_LIB);
        body.put("sdkdevice", deviceId);
    }

    /**
     * Builds the flat body used by the legacy API. Every request is a POST to eventsPath except
     * SetInfo, which goes to registerDevicePath, and suffix stays empty. The fields added after
     * the switch (Action, DeviceID, Time, LastTry, TryCount) appear on every body, whatever the
     * action.
     */
    RequestData buildLegacyRequest(SMEvent event, Context context) {
        LinkedHashMap<String, Object> body = new LinkedHashMap<String, Object>();
        String path = eventsPath;
        String suffix = "";
        EventType action = event.getAction();
        String method = "POST";
        CacheStorage cacheStorage = getStorage();
        DeviceInfo deviceInfo = getDeviceInfo();

        if (event.Data != null) {
            body.put("Data", event.Data);
        }

        switch (action) {
            // The button cases have no break, so after the button fields they fall through into
            // the push cases and also carry PushID and the IAC/IAM flags. The event must therefore
            // be both a ButtonClickEvent and an ActionEvent, or a cast throws ClassCastException.
            case ClickButton:
            case ClickButtonCancel:
                if (action == EventType.ClickButton) {
                    body.put("BtnLabel", ((ButtonClickEvent) event).label);
                }
                ButtonClickEvent btnEvent = (ButtonClickEvent) event;
                if (btnEvent.data != null) {
                    body.put("BtnData", btnEvent.data);
                }
                body.put("BtnID", btnEvent.buttonId);
            case PushReceived:
            case PushOpened:
                ActionEvent pushEvent = (ActionEvent) event;
                body.put("PushID", pushEvent.action);
                switch (pushEvent.type) {
                    case inAppContent:
                        body.put("IsIAC", Boolean.TRUE);
                        if (action.equals(EventType.PushOpened)) {
                            if (((EventPushOpenedEvent) pushEvent).displayMode != null) {
                                // The display mode is sent as its enum ordinal, so reordering that
                                // enum's constants changes the number the server receives.
                                body.put("DisplayMode", ((EventPushOpenedEvent) pushEvent).displayMode.ordinal());
                            }
                        }
                        break;
                    case inAppMessage:
                        body.put("IsIAM", Boolean.TRUE);
                        break;
                    default:
                        break;
                }
                break;
            case InAppOptOut:
                path = eventsPath;
                // Sends "1" (opted out) unless the stored InAppMessageEnabled value is exactly
                // "true". equals is called on the stored value, so getValue must not return null
                // here.
                body.put("InAppOptOut", (!cacheStorage.getValue(context, "InAppMessageEnabled").equals("true") ? "1" : "0"));
                break;
            case SetInfo:
                path = registerDevicePath;
                body.put("PlatformName", deviceInfo.getPlatformName());
                body.put("ProviderName", (SMManager.useHMS ? "Huawei" : "Google"));
                // An empty string is sent before any token is known, so the DeviceToken key is
                // always present.
                body.put("DeviceToken", SMManager.googleToken == null ? "" : SMManager.googleToken);
                body.put("Identity", Build.MODEL+ "");
                body.put("SystemVersion", Build.VERSION.RELEASE + "");
                body.put("DeviceType", Build.MANUFACTURER + " " + Build.MODEL);
                body.put("Country", deviceInfo.getCountry(context));
                body.put("SDKVersion", SMManager.VERSION_LIB);
                // This is the long English display name of the default zone, not its id; the SDC
                // body sends the id instead.
                body.put("TimeZone", getDefaultTimeZone().getDisplayName(Locale.ENGLISH));
                // OptOut is "0" only when the stored NotificationEnabled flag is "true" and the
                // system also reports notifications enabled. If either is off, the value is "1".
                body.put("OptOut", (cacheStorage.getValue(context, "NotificationEnabled").equals("true") && deviceInfo.areNotificationsEnabled(context)) ? "0" : "1");
                body.put("IAMOptOut", (cacheStorage.getValue(context, "InAppMessageEnabled").equals("true") ? "0" : "1"));
                body.put("IACOptOut", (SMManager.inAppContentActivated ? "0" : "1"));
                body.put("GeofencingOptOut", getSMManager().isGeolocationEnabled() ? "0" : "1");
                body.put("LocationPermission", cacheStorage.getValue(context, "SMLocationPermission").equals("true") ? "1" : "0");
                body.put("ExternalId", cacheStorage.getValue(context, "SMExternalId"));
                break;
            case UserLogin:
                // All four user cases fill Email the same way: Profile when it is non-empty,
                // otherwise Email. Profile must not be null, since equals is called on it.
                body.put("Email", !((UserEvent) event).Profile.equals("") ? ((UserEvent) event).Profile : ((UserEvent) event).Email);
                break;
            case UserLogout:
                body.put("Email", !((UserEvent) event).Profile.equals("") ? ((UserEvent) event).Profile : ((UserEvent) event).Email);
                break;
            case UserRegistration:
                body.put("Email", !((UserEvent) event).Profile.equals("") ? ((UserEvent) event).Profile : ((UserEvent) event).Email);
                break;
            case UserUnregistration:
                body.put("Email", !((UserEvent) event).Profile.equals("") ? ((UserEvent) event).Profile : ((UserEvent) event).Email);
                break;
            default:
                break;
        }

        body.put("Action", action.toString());
        body.put("DeviceID", cacheStorage.getValue(context, "SMUniqueID"));
        body.put("Time", event.Time);
        // LastTry is the clock at build time, so a retried event gets a fresh value while Time
        // stays the event's own.
        body.put("LastTry", getCurrentTime());
        body.put("TryCount", event.tryCount);

        return new RequestData(path, suffix, method, body);
    }

    /**
     * Builds the SDC request. SetInfo becomes a device document sent to sdkDevicesPath with no
     * suffix, using POST for a new device and PUT otherwise. Every other action becomes an event
     * envelope sent with the "/events" suffix, with its payload nested under data.
     */
    RequestData buildSdcRequest(SMEvent event, Context context) {
        AbstractMap<String, Object> data;
        String path = sdkDevicesPath;
        LinkedHashMap<String, Object> body = new LinkedHashMap<String, Object>();
        String suffix = "";
        EventType action = event.getAction();
        String method = "POST";

        if (action == EventType.SetInfo) {
            if (!((SetInfoEvent) event).isNew) {
                method = "PUT";
            }
            addDeviceInfo(body, context);
        } else {
            String pushAction;
            String sdkEventType;
            String baseSchemaUri;
            data = new LinkedHashMap<String, Object>();
            addCloudEventAttributes(body, event, context);
            switch (action) {
                case PushReceived:
                case PushOpened:
                case ClickButton:
                    pushAction = "push";
                    // Example: a name of PushReceived lowercases to pushreceived and loses "push",
                    // giving received. For ClickButton nothing is removed, but the button branch
                    // below overwrites type and dataschema anyway.
                    sdkEventType = action.toString().toLowerCase().replace(pushAction, "");
                    // This switch has no default, so any other message type keeps the "push"
                    // prefix.
                    switch (((ActionEvent) event).type) {
                        case inAppContent:
                            pushAction = "iac";
                            break;
                        case inAppMessage:
                            pushAction = "iam";
                            break;
                    }

                    // baseSchemaUri has no trailing slash, so the event kind is appended directly.
                    // A received in-app message gives type sdc.mobile.sdk.iam.received and
                    // dataschema #/sdc/events/mobilesdk/iamreceived/v1.
                    baseSchemaUri = "#/sdc/events/mobilesdk/"+pushAction;
                    data.put("external_reference", ((ActionEvent) event).action);
                    body.put("type", "sdc.mobile.sdk." + pushAction + "." + sdkEventType);
                    body.put("dataschema", baseSchemaUri + sdkEventType + "/v1");
                    if (event.Data != null) {
                        data.put("data", event.Data);
                    }

                    // Button clicks get a type ending in .clicked for every message kind,
                    // replacing the type and dataschema set above.
                    if (action == EventType.ClickButton) {
                        body.put("type","sdc.mobile.sdk."+pushAction+".clicked");
                        body.put("dataschema",baseSchemaUri+"clicked/v1");
                        ButtonClickEvent buttonEvent = (ButtonClickEvent) event;
                        data.put("button_id",buttonEvent.buttonId);
                        if (buttonEvent.data != null) {
                            data.put("button_data", buttonEvent.data);
                        }
                    }
                    break;
                // All five user actions share the same type and dataschema; they differ only in
                // the profile, name and properties copied into data, and properties may be null
                // here.
                case UserLogin:
                case UserLogout:
                case UserRegistration:
                case UserUnregistration:
                case UserCustomEvent:
                    data.put("profile", event.Profile);
                    data.put("name", event.name);
                    data.put("properties", event.Data);
                    body.put("type","sdc.mobile.sdk.custom");
                    body.put("dataschema","#/sdc/events/mobilesdk/customevent/v1");
                    break;
            }

            body.put("data", data);
            // Retry fields appear only from the second try: tryCount 3 gives retrycount 2 and
            // lastretrytime set to now. A tryCount of 1 or less adds neither.
            if (event.tryCount > 1) {
                body.put("lastretrytime", formatDate(getCurrentTime()));
                body.put("retrycount", (event.tryCount - 1));
            }
            suffix = "/events";
        }

        return new RequestData(path, suffix, method, body);
    }

    /**
     * Fills the SDC device document. Unlike the legacy SetInfo body, push_optin is the text optin
     * or optout, while iam_enabled and iac_enabled are booleans. push_optin needs both the stored
     * NotificationEnabled flag and the system setting, as the legacy OptOut does.
     */
    void addDeviceInfo(LinkedHashMap<String, Object> body, Context context) {
            CacheStorage cacheStorage = getStorage();
            DeviceInfo deviceInfo = getDeviceInfo();

            body.put("operating_system", "android");
            body.put("provider", (SMManager.useHMS ? "huawei" : "google"));
            body.put("name", Build.MODEL + "");
            body.put("identity", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("app_id", SMManager.APP_ID);
            body.put("push_token", SMManager.googleToken == null ? "" : SMManager.googleToken);
            body.put("system_version", Build.VERSION.RELEASE + "");
            body.put("language", deviceInfo.getLanguage(context));
            body.put("sdk_version", SMManager.VERSION_LIB);
            body.put("timezone", deviceInfo.getTimeZoneId());
            body.put("push_optin", (cacheStorage.getValue(context, "NotificationEnabled").equals("true") && deviceInfo.areNotificationsEnabled(context)) ? "optin" : "optout");
            body.put("iam_enabled", cacheStorage.getValue(context, "InAppMessageEnabled").equals("true"));
            body.put("iac_enabled", SMManager.inAppContentActivated);
            body.put("app_version", deviceInfo.getAppVersion(context));
            body.put("framework_type", SMManager.frameworkType);
    }

    /**
     * Renders epoch milliseconds in UTC with millisecond precision and a literal Z suffix. A new
     * SimpleDateFormat is made on each call because that class is not thread-safe and holds its
     * time zone on the instance.
     */
    String formatDate(final long time) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(time));
    }

    /**
     * Returns true only when the call was handed to a WebServiceClient. False means no request
     * went out, so the caller must report the failure itself. Without connectivity, it also sets
     * smManager.noConnectivity.
     */
    boolean sendRequest(final Context context, final String path, final String httpMethod, final String bodyJson, final String type, final SMCallback callback, final String suffixPath, boolean isFirstSetInfo) {
        SMManager smManager = getSMManager();
        DeviceInfo deviceInfo = getDeviceInfo();
        String deviceId = "";

        if (deviceInfo.hasConnectivity(context)) {
            // Java binds && before ||, so this reads as (not yet sent AND type SetInfo AND first
            // SetInfo) OR already sent. Before SMManager.firstSetInfoSent is set, only that first
            // SetInfo passes; afterwards every call does.
            if (!(SMManager.firstSetInfoSent) && (type.equals("SetInfo") && isFirstSetInfo) || (SMManager.firstSetInfoSent)) {
                SMLogger.debug("SM_SDK", "Execute call: " + type);
                WebServiceClient webServiceClient = createWebServiceCaller();
                // Only the register path goes out without a device id. Every other path also
                // passes "/" plus the stored SMUniqueID to the client.
                if (path.equals(registerDevicePath)) {
                    webServiceClient.execute(path, httpMethod, bodyJson, type, suffixPath, "", context, callback);
                } else {
                    deviceId = getStorage().getValue(context, "SMUniqueID");
                    webServiceClient.execute(path, httpMethod, bodyJson, type, suffixPath, "/" + deviceId, context, callback);
                }
                return true;
            } else {
                SMLogger.debug("SM_SDK", "1st SetInfo not done yet. Call not executed: " + type);
            }
        } else {
            smManager.noConnectivity = true;
        }

        return false;
    }

    /**
     * SDC uses the device endpoint with an "/iac" suffix, while the legacy API has a path of its
     * own.
     */
    void getInAppContent(Context context, SMCallback callback) {
        if (SMManager.useSDC) {
            sendRequest(context, sdkDevicesPath, "GET", "", "Get In-App content", callback, "/iac", false);
        } else {
            sendRequest(context, iacPath, "GET", "", "Get In-App content", callback, "", false);
        }
    }

    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    DeviceInfo getDeviceInfo() {
        if(deviceInfo == null){
            deviceInfo = new DeviceInfo();
        }
        return deviceInfo;
    }

    private DeviceInfo deviceInfo;

    /**
     * A lastUpdated of 0 fetches with the bare "/iam" suffix; any other value appends "/date/"
     * plus formatDate of it. The legacy path ignores lastUpdated.
     */
    void getInAppMessages(Context context, long lastUpdated, SMCallback callback) {
        if (SMManager.useSDC) {
            sendRequest(context, sdkDevicesPath, "GET", "", "Get In-App messages", callback, "/iam" + ((lastUpdated == 0) ? "" : ("/date/" + formatDate(lastUpdated))), false);
        } else {
            sendRequest(context, iamPath, "GET", "", "Get In-App messages", callback, "", false);
        }
    }

    /**
     * Main-thread executor; retryFailedEvents uses it to start SMUserEventService.
     */
    Executor getExecutor(final Context context) {
        return androidx.core.content.ContextCompat.getMainExecutor(context);
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    void getSecurityKey(Context context, SMCallback callback) {
        sendRequest(context, devicesPath, "GET", "", "Get security key", callback, "", false);
    }

    CacheStorage getStorage() {
        if(storage == null){
            storage = new CacheStorage();
        }
        return storage;
    }

    TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }

    WebServiceClient createWebServiceCaller() {
        return new WebServiceClient();
    }

    /**
     * Resends events marked Failed, but only with connectivity and after the first SetInfo went
     * out. eventList is a CopyOnWriteArrayList, so the loop walks a snapshot, and removals made by
     * callbacks during it do not disturb the iteration.
     */
    void retryFailedEvents(final Context context) {
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo.hasConnectivity(context) && SMManager.firstSetInfoSent) {
            CacheManager cacheManager = getSMManager().getCacheManager();
            CopyOnWriteArrayList<SMEvent> eventList = cacheManager.getEvents();
            ConcurrentLinkedQueue<SMEvent> pendingEvents = cacheManager.pendingEvents;
            // pendingEvents is rebuilt from scratch on each retry, so earlier runs cannot leave
            // the same event queued twice.
            pendingEvents.clear();

            SMLogger.debug("SM_SDK", "Retry sending " + eventList.size() + " stored events");

            for(SMEvent event: eventList) {
                if (event.getStatus() == SMEvent.Status.Failed) {
                    // With SDC, a failed user event is put in the pending list
                    // and SMUserEventService is started to send it
                    if(SMManager.useSDC && event.Action.toString().startsWith("User")) {
                        // One service start is posted for each failed user event, and the start
                        // itself runs on the main thread through getExecutor.
                        pendingEvents.add(event);

                        final Intent intent = new Intent(context.getApplicationContext(), SMUserEventService.class);
                        getExecutor(context.getApplicationContext()).execute(() -> startServiceSafely(context, intent));
                    } else{
                        // The try count is raised before building the request, so the body
                        // reflects it. retry=true keeps sendEventInternal from adding the event to
                        // the cache a second time.
                        event.tryCount++;
                        sendEventInternal(context, event, true, null);
                    }
                }
            }

            // Persists the cache once, after every resend has been started.
            cacheManager.writeEventCache(context);
        }
    }

    void sendEvent(Context context, SMEvent event) {
        sendEventInternal(context, event, false, null);
    }

    /**
     * Sends one event and reports the result to both event.Callback and callback. Each call is
     * wrapped so an exception from one is logged and the other still runs. When the SDK is not
     * correctly started, the method only logs.
     */
    void sendEventInternal(final Context context, final SMEvent event, boolean retry, SMCallback callback) {
        if (getSMManager().correctlyStarted) {
            RequestData data;
            boolean firstSetInfo = false;
            EventType action = event.getAction();
            // A SetInfo for a new device counts as the first SetInfo. It is the only call
            // sendRequest accepts before SMManager.firstSetInfoSent, and it is not added to the
            // event cache.
            if ((action == EventType.SetInfo) && (((SetInfoEvent) event).isNew)) {
                firstSetInfo = true;
            }

            if (SMManager.useSDC) {
                data = buildSdcRequest(event, context);
            } else {
                data = buildLegacyRequest(event, context);
            }

            // New events are cached before sending, so a failed send leaves them for
            // retryFailedEvents; retried events are already in the cache.
            if (!retry && !firstSetInfo) {
                getSMManager().getCacheManager().addEvent(context, event);
            }

            GsonBuilder builder = new GsonBuilder();
            // With complex map key serialization, Gson writes maps with non-string keys as arrays
            // of key/value pairs instead of using the keys' toString. The body's own keys are
            // strings, so they are unaffected.
            builder.enableComplexMapKeySerialization();
            Gson gson = builder.create();
            String postJsonString = gson.toJson(data.body);
            SMLogger.debug("SM_SDK", "Sending event " + action.toString() + " with data : " + postJsonString);
            if (!sendRequest(context, data.path, data.method, postJsonString, action.toString(), new SMCallback() {
                @Override
                public void onSuccess(String response) {
                    getSMManager().getCacheManager().removeEvent(context, event);

                    SMCallback eventCallback = event.Callback;
                    if (eventCallback != null) {
                        try {
                            eventCallback.onSuccess(response);
                        } catch (Exception e) {
                            SMLogger.error("SM_SDK", "Error while executing event callback", e);
                        }
                    }

                    if (callback != null) {
                        try {
                            callback.onSuccess(response);
                        } catch (Exception e) {
                            SMLogger.error("SM_SDK", "Error while executing callback", e);
                        }
                    }
                }

                @Override
                public void onError(int statusCode, Exception e) {
                    // A status code below 500 is considered permanent and the event is removed
                    // from the stored list; otherwise it is marked as failed and retried later
                    if (statusCode < 500) {
                        getSMManager().getCacheManager().removeEvent(context, event);
                    } else {
                        // Example: a 503 marks the event Failed and saves the cache, while a 404,
                        // or any other code below 500 including 0, drops the event for good.
                        event.setStatus(SMEvent.Status.Failed);
                        getSMManager().getCacheManager().writeEventCache(context);
                    }

                    SMCallback eventCallback = event.Callback;
                    if (eventCallback != null) {
                        try {
                            eventCallback.onError(statusCode, e);
                        } catch (Exception exc) {
                            SMLogger.error("SM_SDK", "Error while executing event callback", exc);
                        }
                    }

                    if (callback != null) {
                        try {
                            callback.onError(statusCode, e);
                        } catch (Exception exc) {
                            SMLogger.error("SM_SDK", "Error while executing callback", exc);
                        }
                    }
                }
            }, data.suffix, firstSetInfo)) {
                // Reached when sendRequest refused the call, for lack of connectivity or because
                // the first SetInfo was not yet sent. The event is marked Failed so
                // retryFailedEvents resends it, and both callbacks receive status 0.
                event.setStatus(SMEvent.Status.Failed);
                getSMManager().getCacheManager().writeEventCache(context);

                SMCallback eventCallback = event.Callback;
                if (eventCallback != null) {
                    try {
                        eventCallback.onError(0, new Exception("Event not sent"));
                    } catch (Exception e) {
                        SMLogger.error("SM_SDK", "Error while executing event callback", e);
                    }
                }

                if (callback != null) {
                    try {
                        callback.onError(0, new Exception("Event not sent"));
                    } catch (Exception e) {
                        SMLogger.error("SM_SDK", "Error while executing callback", e);
                    }
                }
            }
        } else {
            SMLogger.debug("SM_SDK", "The SDK is not correctly started! No event was sent. Please check the documentation or contact the support.");
        }
    }

    /**
     * Carries a builder's result to sendEventInternal: the base path, the HTTP method, the body
     * that becomes JSON, and the suffix. The suffix is "" for legacy requests and SDC SetInfo, and
     * "/events" for other SDC events.
     */
    static class RequestData {
        String path;
        String suffix;
        String method;
        LinkedHashMap<String, Object> body;
        RequestData(String path, String suffix, String method, LinkedHashMap<String, Object> body) {
            this.path = path;
            this.suffix = suffix;
            this.method = method;
            this.body = body;
        }
    }
}
