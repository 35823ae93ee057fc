/*
 * Receives the result of an in-app content fetch: on success it passes the response and the time
 * taken before the request to InAppContentManager.processResponse, while errors are only logged.
 */
package com.melvarel.sdk;

import android.content.Context;

class ContentFetchCallback implements SMCallback {
    final InAppContentManager manager;
    final Context context;
    final long time;

    ContentFetchCallback(InAppContentManager manager, Context context, long time) {
        this.manager = manager;
        this.context = context;
        this.time = time;
    }

    @Override
    public void onError(int code, Exception exception) {
        SMLogger.debug("SM_SDK", "Could not retrieve the content from the server");
    }

    @Override
    public void onSuccess(String response) {
        SMLogger.info("SM_SDK", "Content retrieved from the server");
        manager.processResponse(context, response, time);
    }
}
