/*
 * Each executeAction overload maps its source to an id, a LogicalType and that source's data, then
 * calls execute. execute always sends the ClickButton event and the SMEventButtonClicked local
 * broadcast before anything is opened. Only the url and deeplink actions start an activity. A
 * failure there is only logged, after the event and broadcast are already out.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Hashtable;

/**
 * Carries out the action of a button or a link: reports the click, broadcasts it, then opens the
 * URL (url) or the URI inside the app (deeplink); simple does nothing more.
 */
class ButtonFactory {

    void executeAction(Context context, SMNotificationButton button, NotificationMessage message) {
        execute(context, button, message.id, BaseMessage.LogicalType.push, message.data);
    }

    void executeAction(Context context, SMNotificationButton button, SMInAppMessage message) {
        execute(context, button, message.id, BaseMessage.LogicalType.inAppMessage, message.data);
    }

    void executeAction(Context context, SMLink link, SMInAppContent content) {
        execute(context, link, content.id, BaseMessage.LogicalType.inAppContent, content.data);
    }

    private void execute(Context context, SMLink link, String messageId, BaseMessage.LogicalType type,
                         Hashtable<String, String> messageData) {
        new DeviceEventSender().sendEvent(context, new ButtonClickEvent(link.id, link.label, messageId, type, messageData, link.data));

        Intent broadcast = new Intent("SMEventButtonClicked");
        broadcast.putExtra("SMDataButton", link);
        new LocalBroadcaster().sendLocalBroadcast(context, broadcast);

        // Any other action, simple included, stops after the event and the broadcast.
        if (link.action == SMLinkAction.url || link.action == SMLinkAction.deeplink) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.value));
                if (link.action == SMLinkAction.deeplink) {
                    // Setting the package makes a deeplink resolve only to this app's activities,
                    // while a url may open in any app that handles it.
                    intent.setPackage(context.getPackageName());
                }
                if (!(context instanceof Activity)) {
                    // Starting an activity from a context that is not an activity, such as the
                    // application, requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                SMLogger.error("SM_SDK", "An error occurred while opening the link " + link.value, e);
            }
        }
    }
}
