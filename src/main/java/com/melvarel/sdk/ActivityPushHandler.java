package com.melvarel.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Shows messages inside an activity, in SMViewActivity.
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
     * A push shown inside the activity. PushMessageProcessor shows pushes this way only directly,
     * which it does for ShowInApp pushes alone; the others become system notifications.
     */
    void displayPush(Activity activity, NotificationMessage message) {
        displayMessage(activity, message);
    }
}
