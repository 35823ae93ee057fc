package com.melvarel.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sends the pending events (API key mode) one at a time. A 5xx stops sending: the events left are
 * marked Failed in the event cache, and retryFailedEvents sends them once the pause is over.
 */
public class SMUserEventService extends Service {
    private boolean sending = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Events added while a send is running are picked up by the running loop.
        if (!sending) {
            sending = true;
            sendNext();
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void sendNext() {
        CacheManager cacheManager = SMManager.getInstance().getCacheManager();
        SMEvent event = cacheManager.pendingEvents.poll();

        if (SMManager.sendingStoppedDueTo5xx) {
            while (event != null) {
                event.setStatus(SMEvent.Status.Failed);
                event = cacheManager.pendingEvents.poll();
            }

            cacheManager.writeEventCache(getApplicationContext());
        }

        if (event == null) {
            sending = false;
            stopSelf();
            return;
        }

        // retry=true: sendSMEvent already put the event in the cache.
        SMManager.getInstance().getWebServiceManager().sendEventInternal(getApplicationContext(), event, true, new SMCallback() {
            @Override
            public void onSuccess(String response) {
                sendNext();
            }

            @Override
            public void onError(int statusCode, Exception exception) {
                if (statusCode >= 500) {
                    SMLogger.debug("SM_SDK", "Server error, sending stopped for now");
                    SMManager.sendingStoppedDueTo5xx = true;
                    SMManager.lastFailedSendAttempt = System.currentTimeMillis();
                }

                sendNext();
            }
        });
    }
}
