package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;

class InAppMessageManager extends ContentManagerBase {

        /**
         * Store the new fetched in-app messages.
         * @param context Context on which it operates.
         * @param result Response retrieved from the call.
         * @param callTimestamp Time at which the call was made.
         */
        void parseMessages(Context context, String result, long callTimestamp) {
                // The fetch time is saved before the empty check, so an empty or null response
                // still counts as a completed fetch.
                saveLastFetch(context, callTimestamp);

                if (result == null || "".equals(result)) return;

                ArrayList<SMInAppMessage> list = new ArrayList<>();
                try {
                        // Any exception, including one from a single bad entry, abandons the whole
                        // batch: nothing is cached, broadcast or posted to the live data. Events
                        // already sent for earlier entries stay sent.
                        JSONArray arr = new JSONArray(result);
                        //we create an array from the parsed messages.
                        SMInAppMessage[] messages = new SMInAppMessage[arr.length()];
                        for(int i = 0; i < arr.length(); ++i) {
                                SMInAppMessage message = new SMInAppMessage(arr.get(i).toString());

                                list.add(message);
                                messages[i] = message;

                                // One event is sent per received message, as each one is parsed.
                                getFetcher().sendEvent(context, buildEvent(message.id, message.data));
                        }

                        getSdkManager().getCacheManager().addMessages(context, list);
                        // Listeners receive the array in server order, the same order as the list
                        // given to the cache.
                        sendBroadcast(context, "SMReceivedInAppMessage", "SMDataInAppMessages", messages);

                        getSdkManager().getObserverManager().getInAppMessageLiveData().postValue(messages);
                }catch(Exception e) {
                        SMLogger.error("SM_SDK", "An error occurred while parsing the messages", e);
                }
        }

        /**
         * Create and initialize a new instance of the InAppMessageManager object.
         */
        public InAppMessageManager() {
                super("SMInAppMessage");
        }

        /**
         * Retrieve the available in-app messages form the server.
         * @param context Context on which it operates.
         * @param messages List of currently stored messages.
         */
        private void fetchMessages(final Context context, Object messages) {
                final long timeStamp = getLastFetchIfDue(context, SMManager.IN_APP_MESSAGES_REFRESH_TYPE);

                // noFetch means the refresh interval has not elapsed, so no request is made.
                if (timeStamp != noFetch) {
                        // Record the calls timestamp
                        final long callTimestamp = currentTime();

                        // Make the http request
                        FetchCallback callback = new FetchCallback(this, context, callTimestamp);

                        // callTimestamp is taken before the request and carried by the callback,
                        // so the stored fetch time is when the call was made, not when the answer
                        // arrived.
                        getFetcher().getInAppMessages(context, timeStamp, callback);
                } else {
                        SMLogger.debug("SM_SDK", "In-App messages: no fetch needed");
                }
        }

        /**
         * Orders by ascending creation time, equivalent to Long.compare and avoiding a subtraction
         * that could overflow.
         */
        private static int compareByCreation(SMInAppMessage msg1, SMInAppMessage msg2) {
                if( msg1.creation < msg2.creation ){
                        return -1;
                }else if(msg1.creation == msg2.creation){
                        return 0;
                }else{
                        return 1;
                }
        }

        /**
         * Send in-app messages to the callback.
         * @param callback Callback to send the messages to.
         * @param messages Stored messages from the call.
         */
        private void deliverCachedMessages(CacheCallback callback, Object messages) {
                // A null callback means nothing is read or delivered.
                if (callback != null) {
                        List<SMInAppMessage> msgs = getSdkManager().getCacheManager().getAllMessages();
                        final List<SMInAppMessage> filtered = new ArrayList<SMInAppMessage>();

                        final long time = currentTime();

                        for(SMInAppMessage sm : msgs){
                                // Deleted messages stay in the cache but are never delivered.
                                if( sm.deleted ){
                                        continue;
                                }

                                // An expiration of 0 means the message never expires. Otherwise it
                                // is kept up to and including the expiration instant.
                                if( sm.expiration == 0 || sm.expiration >= time ){
                                        filtered.add(sm);
                                }
                        }
                        // Oldest first.
                        Collections.sort(filtered, (msg1, msg2) -> compareByCreation(msg1, msg2) );

                        callback.onResult(filtered);
                }
        }

        /**
         * Create and return an InAppEvent object.
         * @return An InAppEvent object.
         */
        InAppEvent buildEvent(String messageId, Hashtable<String, String> data) {
                return new InAppEvent(
                        messageId,
                        BaseMessage.LogicalType.inAppMessage,
                        data);
        }

        @Override
        Intent createIntent(String intentName) {
                return new Intent(intentName);
        }

        ActivityPushHandler getPresenter() {
                return new ActivityPushHandler();
        }

        /**
         * Display an in-app message in a webview
         * @param msgId Message Identifier to be shown
         * @param activity: Activity on which the message will be displayed
         */
        void showMessage(String msgId, Activity activity) {
                // Null and empty ids are both rejected, and only messages already in the cache can
                // be displayed.
                if (msgId != null && !msgId.equals("")){
                        SMInAppMessage msg = getSdkManager().getCacheManager().getMessage(msgId);

                        if (msg != null){
                                getPresenter().display(activity, msg);
                        }else{
                            SMLogger.info("SM_SDK", "The InApp Message '" + msgId + "' was not found in the SDK cache");
                        }
                } else {
                        SMLogger.info("SM_SDK", "Message id is null, nothing will be done");
                }
        }

        /**
         * Refresh the stored in-app messages by calling the server for updated information.
         * @param context The context on which it operates.
         */
        void refreshMessages(final Context context) {
                // The fetch starts from the cache-load callback, so it runs only after the cache
                // has been loaded.
                getSdkManager().getCacheManager().loadMessageCache(context, (list) -> fetchMessages(context, list) );
        }

        /**
         * Provide a list of the current in-app messages from the cache
         * @param context The context on which it operates.
         * @param callback List to return the in-app messages to.
         */
        void getMessages(Context context, CacheCallback callback) {
                getSdkManager().getCacheManager().loadMessageCache(context, list -> deliverCachedMessages(callback, list) );
        }

        /**
         * Mark a message as deleted
         * @param context The context on which the process is active.
         * @param msgId Id of the desired in-app message.
         */
        void deleteMessage(Context context, String msgId) {
                CacheManager cacheManager = getSdkManager().getCacheManager();
                SMInAppMessage msg = cacheManager.getMessage(msgId);

                // The cache is written only when the flag actually changes. Unknown or already
                // deleted ids are ignored.
                if (msg != null && !msg.deleted) {
                        msg.deleted = true;

                        cacheManager.writeMessageCache(context);
                }
        }

        /**
         * Mark multiple messages as deleted
         * @param context The context on which the process is active.
         * @param msgId Array containing all the messages to delete.
         */
        void deleteMessages(Context context, String[] msgId) {
                // The cache is written once, at the end, and only if at least one message changed.
                // A duplicate id is harmless because its second lookup finds deleted already set.
                boolean save = false;
                CacheManager cacheManager = getSdkManager().getCacheManager();

                for(String id : msgId){
                        SMInAppMessage msg = cacheManager.getMessage(id);

                        if (msg != null && !msg.deleted) {
                                save = true;
                                msg.deleted = true;
                        }
                }

                if (save) {
                        cacheManager.writeMessageCache(context);
                }
        }

        /**
         * Mark a message as seen
         * @param context The context on which the process is active.
         * @param msg SMInAppMessage to mark as seen.
         */
        void markSeen(Context context, SMInAppMessage msg) {
                // The cached instance and the caller's msg may be different objects, so both are
                // updated. The cache is written only when its copy changes.
                SMInAppMessage storedMessage = getSdkManager().getCacheManager().getMessage(msg.id);

                if(storedMessage != null && !storedMessage.seen) {
                    storedMessage.seen = true;

                    getSdkManager().getCacheManager().writeMessageCache(context);
                }

                msg.seen = true;
        }

        /**
         * Mark a message as unseen
         * @param context The context on which the process is active.
         * @param msg SMInAppMessage to mark as unseen.
         */
        void markUnseen(Context context, SMInAppMessage msg) {
                // Same rules as markSeen, with the flag cleared instead of set.
                SMInAppMessage storedMessage = getSdkManager().getCacheManager().getMessage(msg.id);

                if(storedMessage != null && storedMessage.seen) {
                    storedMessage.seen = false;

                    getSdkManager().getCacheManager().writeMessageCache(context);
                }

                msg.seen = false;
        }
}
