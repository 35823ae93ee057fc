/*
 * Routes the result of an in-app message fetch: on success the response and the call timestamp go
 * to the manager for parsing, and an error is only logged.
 */
package com.melvarel.sdk;

import android.content.Context;

class FetchCallback implements SMCallback {
        final InAppMessageManager manager;
        final Context context;
        /**
         * Taken just before the request was sent, and saved by parseMessages as the last fetch
         * time.
         */
        final long time;

        FetchCallback(InAppMessageManager manager, Context context, long time) {
                this.manager = manager;
                this.context = context;
                this.time = time;
        }

        @Override
        public void onError(int error, Exception e) {
                SMLogger.debug("SM_SDK", "Could not retrieve the messages from the server");
        }

        @Override
        public void onSuccess(String result) {
                SMLogger.info("SM_SDK", "Messages retrieved from the server");
                manager.parseMessages(context, result, time);
        }
}
