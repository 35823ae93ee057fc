/*
 * Each notification goes on the channel from getChannelId, with a tap intent and one action per
 * button, each a PendingIntent made by createPendingIntent. Because the message id is the tag, a
 * second push with the same id replaces the first. Any exception while building or posting is
 * logged and that push is not shown. On API 26 and later the channel has to exist, through
 * createNotificationChannel, for notifications posted to it to appear.
 */
package com.melvarel.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

/**
 * Shows a push as a system notification, posted with the message id as tag and 0 as id.
 */
class NotificationDisplayer {
    static final String DEFAULT_CHANNEL_ID = "SMDefaultChannel";

    static String getChannelId() {
        // Falls back to "SMDefaultChannel" when the app set no channel id or an empty one. The
        // same id is used both to create the channel and to post to it.
        return TextUtils.isEmpty(SMManager.notificationChannelId) ? DEFAULT_CHANNEL_ID : SMManager.notificationChannelId;
    }

    void display(Context context, NotificationMessage message, Bundle pushBundle) {
        // Without a picture the notification is shown without the big-picture style.
        display(context, message, pushBundle, null);
    }

    /**
     * The icon colour set with SMManager.setNotificationIconColor is a colour resource id.
     */
    void display(Context context, NotificationMessage message, Bundle pushBundle, Bitmap picture) {
        try {
            SMManager manager = SMManager.getInstance();
            // mainAction may be null; createPendingIntent then opens the notification activity for
            // a tap on the body.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId())
                    .setSmallIcon(manager.getNotificationSmallIcon())
                    .setContentTitle(message.notificationTitle)
                    .setContentText(message.notificationBody)
                    .setAutoCancel(true)
                    .setContentIntent(createPendingIntent(context, message, pushBundle, message.mainAction, null));
            // 0 counts as unset, so the system's default colour stays.
            if (manager.getNotificationIconColor() != 0) {
                builder.setColor(ContextCompat.getColor(context, manager.getNotificationIconColor()));
            }
            Bitmap largeIcon = manager.getNotificationLargeIcon();
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            if (picture != null) {
                // The picture appears only in the expanded notification; the collapsed one keeps
                // the title and text.
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
            }
            if (message.notificationButtons != null) {
                for (SMNotificationButton button : message.notificationButtons) {
                    // Each button gets its own PendingIntent, carrying its id as buttonId; 0 means
                    // the action has no icon.
                    builder.addAction(0, button.label, createPendingIntent(context, message, pushBundle, button, button.id));
                }
            }
            NotificationManagerCompat.from(context).notify(message.id, 0, builder.build());
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "An error occurred while displaying the notification", e);
        }
    }

    /**
     * A deeplink opens its URI inside the app; anything else opens SMManager.NOTIFICATION_ACTIVITY.
     * Both carry the extras checkAndDisplayMessage reads. buttonId is null for the tap on the body.
     */
    private PendingIntent createPendingIntent(Context context, NotificationMessage message, Bundle pushBundle,
                                              SMNotificationButton action, String buttonId) {
        Intent intent;
        // A null action, or any action other than deeplink (url and simple included), opens the
        // notification activity.
        if (action != null && action.action == SMLinkAction.deeplink) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.value));
            intent.setPackage(context.getPackageName());
        } else {
            intent = new Intent(context, SMManager.NOTIFICATION_ACTIVITY);
        }
        // A new task is needed because the PendingIntent is started from outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The push extras go in first, so the NotificationId, DisplayMessage and buttonId extras
        // set next overwrite any push keys with the same names.
        intent.putExtras(pushBundle);
        intent.putExtra("NotificationId", message.id);
        intent.putExtra("DisplayMessage", message.displayType == NotificationMessage.DisplayType.ShowInApp);
        if (buttonId != null) {
            intent.putExtra("buttonId", buttonId);
        }
        // PendingIntents are matched by intent and request code, not by extras. Using
        // Objects.hash(message.id, buttonId) as the request code keeps the body tap, each button
        // and each message apart. Otherwise FLAG_UPDATE_CURRENT would overwrite the buttonId of an
        // earlier PendingIntent. For example, the body and button "b1" of message "m1" hash
        // differently, so tapping the body carries no buttonId.
        return PendingIntent.getActivity(context, Objects.hash(message.id, buttonId), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26 (O); older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String name = TextUtils.isEmpty(SMManager.notificationChannelName)
                        ? context.getString(R.string.sm_default_channel_name) : SMManager.notificationChannelName;
                NotificationChannel channel = new NotificationChannel(getChannelId(), name, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(SMManager.notificationChannelDescription);
                // Calling this again with an existing channel id updates its name and description
                // but keeps the importance the user chose.
                context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            } catch (Exception e) {
                SMLogger.error("SM_SDK", "An error occurred while creating the notification channel", e);
            }
        }
    }

    /**
     * Nothing to prepare beyond the channel made by createNotificationChannel: only logs whether
     * the SDK handles received pushes itself (SMManager.doNotListenToThePush).
     */
    void onSdkStarted() {
        SMLogger.debug("SM_SDK", SMManager.doNotListenToThePush
                ? "The app handles the received pushes itself" : "The SDK displays the received pushes");
    }
}
