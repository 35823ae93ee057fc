/*
 * Handles an incoming push, whether it arrives as an Intent, a JSON payload or a parsed message,
 * and decides whether and how it is shown. handlePushIntent and processPushPayload both build an
 * SMNotificationMessage plus a Bundle and call processPushMessage. That method reports every push
 * with an id through DeviceEventSender. Unless the push is hidden or notifications are off, it
 * then caches the push and shows it in an activity, hands it to NotificationDisplayer, or queues a
 * WorkManager job when media or decryption is needed. The create and get methods supply each
 * collaborator from a single place.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

class PushMessageProcessor {

    /**
     * Shows the push inside an activity when one is available: the context itself if it is an
     * Activity, otherwise the current activity from ApplicationStateHandler. With no activity, it
     * falls back to a system notification.
     */
    void displayPush(Context context, NotificationMessage message, Bundle pushBundle) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            SMLogger.debug("SM_SDK", "Retrieving current activity from ApplicationStateHandler");
            activity = getSMManager().getApplicationStateHandler().getCurrentActivity();
        }

        if (activity == null) {
            createNotificationDisplayer().display(context, message, pushBundle);
        } else {
            createActivityPushHandler().displayPush(activity, message);
        }
    }

    Constraints.Builder createConstraintsBuilder() {
        return new Constraints.Builder();
    }

    SMNotificationMessage createNotificationMessage(Bundle pushBundle) {
        return new SMNotificationMessage(pushBundle);
    }

    SMNotificationMessage createNotificationMessageFromJson(String json) {
        return new SMNotificationMessage(json);
    }

    ActivityPushHandler createActivityPushHandler() {
        return new ActivityPushHandler();
    }

    OneTimeWorkRequest.Builder createWorkRequestBuilder() {
        return new OneTimeWorkRequest.Builder(SMNotificationListenableWorker.class);
    }

    InAppEvent createPushReceivedEvent(String id, BaseMessage.LogicalType logicalType,
                                       Hashtable<String, String> data) {
        return new InAppEvent(id, logicalType, data);
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    NotificationDisplayer createNotificationDisplayer() {
        return new NotificationDisplayer();
    }

    DeviceEventSender createEventSender() {
        return new DeviceEventSender();
    }

    WorkManager getWorkManager(Context context) {
        return WorkManager.getInstance(context.getApplicationContext());
    }

    boolean isAppInForeground() {
        return !getSMManager().getApplicationStateHandler().isInBackground();
    }

    /**
     * Stores the raw bundle in the notification cache and publishes the message to push-received
     * observers only while the app is in background. postValue allows the call from a non-main
     * thread. Unless the message is NotificationOnly or copying is turned off, it is also saved as
     * an in-app message.
     */
    void notifyPushReceived(Context context, SMNotificationMessage message, Bundle pushBundle) {
        getSMManager().getCacheManager().writeNotificationCache(context, pushBundle);

        if (getSMManager().getApplicationStateHandler().isInBackground()) {
            getSMManager().getObserverManager().getPushReceivedLiveData().postValue(message);
        }

        if (message.displayType != NotificationMessage.DisplayType.NotificationOnly &&
                SMManager.addInAppMessageFromPushToInAppMessageList) {
            SMInAppMessage inAppMessage = new SMInAppMessage(message);
            SMLogger.info("SM_SDK", "In-app message from push notification copied to In-app message cache");
            getSMManager().getCacheManager().addMessage(context, inAppMessage);
        }
    }

    void handlePushIntent(Intent intent, Context context) {
        Bundle pushBundle = intent.getExtras();
        // Extras may be null, in which case the message is null and processPushMessage only logs.
        SMNotificationMessage message = pushBundle != null ? createNotificationMessage(pushBundle) : null;
        processPushMessage(message, context, pushBundle);
    }

    void processPushMessage(SMNotificationMessage message, Context context, Bundle pushBundle) {
        SMLogger.info("SM_SDK", "Push about to be treated");
        // Foreground state is sampled once, so both branches below use the same value even if the
        // state changes while the push is handled.
        boolean isInForeground = isAppInForeground();
        DeviceEventSender eventSender = createEventSender();

        // A push with no id is treated as not meant for this SDK and dropped without sending any
        // event.
        if (message == null || message.id == null || message.id.equals("")) {
            SMLogger.debug("SM_SDK", "Not the payload of a Pushwave push, nothing is done.");
        } else {
            // Any valid message is reported to the platform with an event
            eventSender.sendEvent(context, createPushReceivedEvent(message.id,
                    message.logicalType, message.data));
            // Hidden pushes, or pushes received while notifications are disabled, are not displayed
            if ((message.displayType == NotificationMessage.DisplayType.Hidden) ||
                    (message.type == SMMessageType.Hidden) ||
                    (message.type == SMMessageType.Undefined) ||
                    !getSMManager().areNotificationEnabled()) {

            } else {
                // We only cache the push notification content if there is no decryption required,
                // otherwise, this will be done in the decryption step
                if (!message.needsDecryption) {
                    notifyPushReceived(context, message, pushBundle);
                }

                // In background with the Automatic display type, a push without specific main action,
                // buttons or media is displayed directly
                if (!isInForeground && (
                        message.displayType != NotificationMessage.DisplayType.NotificationOnly &&
                                SMManager.REMOTE_MESSAGE_DISPLAY_TYPE == SMRemoteMessageDisplayType.Automatic) &&
                        (message.mainAction == null || message.mainAction.action == SMLinkAction.simple) &&
                        (message.notificationButtons == null || message.notificationButtons.length <= 0) &&
                        (message.mediaUrl == null || message.mediaUrl.equals(""))) {

                    // On the direct path the key comes first: only after fetchDecryptionKey
                    // succeeds is the message rebuilt from the same bundle, cached and shown. On
                    // error, the push is only logged and never shown.
                    if (message.needsDecryption) {
                        SMLogger.info("SM_SDK", "The message needs decrypting");
                        getSMManager().fetchDecryptionKey(new SMCallback() {
                            @Override
                            public void onError(int statusCode, Exception e) {
                                SMLogger.error("SM_SDK",
                                        "Error while retrieving the security key", e);
                            }

                            @Override
                            public void onSuccess(String response) {
                                SMNotificationMessage message = createNotificationMessage(pushBundle);
                                notifyPushReceived(context, message, pushBundle);
                                displayPush(context, message, pushBundle);
                            }
                        });
                    } else {
                        // No decryption is needed and the message was already cached above, so it
                        // is shown at once.
                        displayPush(context, message, pushBundle);
                    }

                } else { // In foreground, not automatic, or a push with action, buttons or media
                    // Outside the direct path, a background push is dropped when the display type
                    // is None; in foreground, it is always handled here.
                    if (isInForeground || SMManager.REMOTE_MESSAGE_DISPLAY_TYPE != SMRemoteMessageDisplayType.None) {
                        if ((message.mediaUrl != null &&
                                !message.mediaUrl.equals("")) || message.needsDecryption) {
                            // If the WorkManager library is absent, the class lookup fails with
                            // NoClassDefFoundError, which is logged, and the push is then not
                            // shown.
                            WorkManager workManager = null;
                            try {
                                workManager = getWorkManager(context);
                            } catch (NoClassDefFoundError error) {
                                SMLogger.error("SM_SDK",
                                        "WARNING: The Pushwave SDK cannot instantiate " +
                                                "the androidx.work.WorkManager class, " +
                                                "are you missing the 'androidx.work:work-runtime' dependency?",
                                        error);
                            }
                            if (workManager != null) {
                                try {
                                    SMLogger.debug("SM_SDK", "Schedule a worker to create the notification");
                                    OneTimeWorkRequest.Builder requestBuilder = createWorkRequestBuilder();
                                    Constraints.Builder constraintsBuilder = createConstraintsBuilder();
                                    Data.Builder b = NotificationMessage.transformIntoDataBuilder(pushBundle);
                                    // The job input is the push bundle converted to Data, plus the
                                    // NeedsDecryption flag; the job runs only with a connected
                                    // network.
                                    b.putBoolean("NeedsDecryption", message.needsDecryption);
                                    constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);

                                    requestBuilder.setInputData(b.build());
                                    requestBuilder.setConstraints(constraintsBuilder.build());
                                    requestBuilder.setInitialDelay(0, TimeUnit.MILLISECONDS);
                                    requestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR,
                                            3000L, TimeUnit.MILLISECONDS);

                                    // Work is unique per message id with APPEND, so a second job
                                    // for the same push is chained after the first instead of
                                    // replacing it or running alongside it.
                                    workManager.enqueueUniqueWork(message.id, ExistingWorkPolicy.APPEND, requestBuilder.build());
                                    SMLogger.debug("SM_SDK", "Worker enqueued");
                                } catch (Exception e) {
                                    SMLogger.error("SM_SDK", "Error while creating a worker", e);
                                }
                            }
                        } else {
                            // Without media or decryption, the notification is built right away,
                            // even when the app is in foreground.
                            createNotificationDisplayer().display(context, message, pushBundle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point for a push delivered as a JSON string. It is parsed twice, once into a message
     * and once into a Bundle for caching and display, then follows the same path as an intent.
     */
    void processPushPayload(String payload, Context context) {
        SMNotificationMessage message = createNotificationMessageFromJson(payload);
        Bundle bundle = NotificationMessage.transformIntoBundle(payload);
        processPushMessage(message, context, bundle);
    }
}
