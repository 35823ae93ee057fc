/*
 * Sends an intent through the in-process local broadcast manager and logs, rather than
 * propagating, any exception or a missing androidx class.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class LocalBroadcaster {
        void sendLocalBroadcast(Context context, Intent intent) {
                try {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Exception | NoClassDefFoundError e) {
                        SMLogger.error("SM_SDK", "Error while trying to send a local broadcast", e);
                }
        }
}
