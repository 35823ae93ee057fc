package com.melvarel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Shows messages inside an activity: in-app messages in SMViewActivity, other pushes in a dialog.
 */
class ActivityPushHandler {

    void display(Activity activity, SMInAppMessage message) {
        Intent intent = new Intent(activity, SMViewActivity.class);
        intent.putExtra("SMInAppMessage", message);
        activity.startActivity(intent);
    }

    void displayMessage(Activity activity, NotificationMessage message) {
        display(activity, new SMInAppMessage(message));
    }

    /**
     * A push received while the app is in the foreground. An AlertDialog holds at most three
     * buttons (positive, negative, neutral), so further buttons are not shown.
     */
    void displayPush(Activity activity, NotificationMessage message) {
        if (message.displayType == NotificationMessage.DisplayType.ShowInApp) {
            displayMessage(activity, message);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(message.notificationTitle)
                .setMessage(message.notificationBody);
        SMNotificationButton[] buttons = message.notificationButtons;
        if (buttons != null) {
            for (int i = 0; i < buttons.length && i < 3; i++) {
                SMNotificationButton button = buttons[i];
                DialogInterface.OnClickListener listener = (dialog, which) ->
                        new ButtonFactory().executeAction(activity, button, message);
                if (i == 0) {
                    builder.setPositiveButton(button.label, listener);
                } else if (i == 1) {
                    builder.setNegativeButton(button.label, listener);
                } else {
                    builder.setNeutralButton(button.label, listener);
                }
            }
        }
        builder.show();
    }
}
