/*
 * Keeps in-memory copies of in-app messages, in-app contents grouped by category, recorded events
 * and the last notification bundle. Each is persisted through CacheStorage under a fixed key.
 * Caches are loaded either all at once and synchronously by loadAllCaches, or one at a time
 * asynchronously, where the load methods queue callbacks until the storage read finishes and then
 * merge the result with anything added meanwhile. Event and message changes write the whole
 * collection back each time. Expired messages are purged at most about once a day, using a
 * lifespan resolved from SMManager settings.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

class CacheManager {
    /**
     * Created lazily by getStorage; every read and write goes through that getter.
     */
    private CacheStorage storage;
    HashMap<String, SMInAppMessage> inAppMessages = new HashMap<>();
    /**
     * Keyed by category; addContents keeps each list sorted newest creation first.
     */
    HashMap<String, ArrayList<SMInAppContent>> inAppContents = new HashMap<>();
    CopyOnWriteArrayList<SMEvent> events = new CopyOnWriteArrayList<>();
    ConcurrentLinkedQueue<SMEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * Callbacks waiting for an in-flight content load; onContentCacheLoaded runs them and then
     * sets this to null, after which contentLoaded keeps loadContentCache from adding more.
     */
    ArrayList<CacheCallback> contentCallbacks = new ArrayList<>();
    ArrayList<CacheCallback> messageCallbacks = new ArrayList<>();
    Bundle notificationBundle;
    SMClearCache clearCache;
    /**
     * Each Loaded/Loading pair lets a load method start only one storage read and queue later
     * callers until it finishes.
     */
    boolean messagesLoaded = false;
    boolean messagesLoading = false;
    boolean contentLoaded = false;
    boolean contentLoading = false;
    boolean eventsLoaded = false;
    boolean notificationLoaded = false;
    /**
     * Bundle keys saved and restored for the notification; readNotificationCache treats an empty
     * "aps" value as no cached notification.
     */
    private final String[] cacheKeys = new String[]{"aps", "btn", "mainAction", "pushMedia", "pushType", "sm"};

    /**
     * The lifespan is resolved once here, so later changes to SMManager settings apply only after
     * initClearCache runs again.
     */
    CacheManager() {
        initClearCache();
    }

    CacheStorage getStorage() {
        if (storage == null) {
            storage = new CacheStorage();
        }

        return storage;
    }

    /**
     * Single clock source for reception dates, expiry checks and the last clear time.
     */
    long currentTime() {
        return System.currentTimeMillis();
    }

    void initClearCache() {
        clearCache = resolveClearCache();
    }

    /**
     * True when no last clear time is stored or more than a day has passed; e.g. a clear stored at
     * 10:00 makes this true from just after 10:00 the next day.
     */
    boolean isCacheExpired(Context context) {
        String lastClear = getStorage().getValue(context, "SMLastClearTime");

        if (TextUtils.isEmpty(lastClear)) {
            return true;
        } else {
            return currentTime() - Long.parseLong(lastClear) > DateUtils.DAY_IN_MILLIS;
        }
    }

    /**
     * Unlike the asynchronous loaders, this replaces the in-memory collections outright instead of
     * merging with entries added before it ran.
     */
    void loadAllCaches(Context context) {
        SMLogger.info("SM_SDK", "All cache loading...");

        getStorage();

        inAppMessages = readCache(context, HashMap.class, "SMInAppMessagesCache");
        messagesLoaded = true;

        inAppContents = readCache(context, HashMap.class, "SMInAppContentCache");
        contentLoaded = true;

        events = readCache(context, CopyOnWriteArrayList.class, "SMEventsCache");
        eventsLoaded = true;

        try {
            notificationBundle = readNotificationCache(context);
        } catch (Exception e) {
            notificationBundle = null;

            SMLogger.error("SM_SDK", "An error occurred while reading the cache", e);
        }

        notificationLoaded = true;

        SMLogger.info("SM_SDK", "All cache loaded");

        // The purge runs after messages are read so it sees the stored messages, and it records
        // the clear time for the next check.
        if (isCacheExpired(context)) {
            clearExpiredMessages(context);
        }
    }

    <T> T readCache(Context context, Class<T> type, String key) {
        // Any read or conversion failure falls back to a new empty instance of type, so callers
        // get a non-null collection unless instantiation also fails.
        Object returnObject = null;

        try {
            returnObject = convertCache(getStorage().readObject(context, key), key);
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "An error occurred while reading the cache", e);
        }

        if (returnObject == null) {
            try {
                returnObject = type.newInstance();
            } catch (Exception e) {
                SMLogger.error("SM_SDK", "An error occurred while instantiating a cache object", e);
            }
        }

        return (T) returnObject;
    }

    /**
     * Prefers the bundle already in memory; otherwise it rebuilds one from storage and returns
     * null when its "aps" value is empty.
     */
    Bundle readNotificationCache(Context context) {
        Bundle bundle = notificationBundle;

        if (bundle == null) {
            Bundle fallback = getStorage().readBundle(context, cacheKeys);

            if (fallback.getString("aps").equals("")) {
                fallback = null;
            }

            return fallback;
        } else {
            return bundle;
        }
    }

    void writeEventCache(Context context) {
        try {
            // Skipped until events are loaded, so an in-memory list that is still empty cannot
            // overwrite stored events; a plain ArrayList copy is written and convertCache turns it
            // back into a concurrent list on read.
            if (eventsLoaded) {
                getStorage().writeObject(context, "SMEventsCache", new ArrayList<>(events));
            }
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    void writeContentCache(Context context) {
        try {
            getStorage().writeObject(context, "SMInAppContentCache", new HashMap<>(inAppContents));
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    void writeMessageCache(Context context) {
        try {
            getStorage().writeObject(context, "SMInAppMessagesCache", new HashMap<>(inAppMessages));
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    void writeNotificationCache(Context context, Bundle bundle) {
        // The in-memory bundle is replaced even when the write below fails.
        this.notificationBundle = bundle;

        try {
            getStorage().writeBundle(context, this.notificationBundle, cacheKeys);
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    /**
     * For the events key, an ArrayList becomes a CopyOnWriteArrayList. For the messages key, only
     * the first value is checked: if it is not an SMInAppMessage, the whole map is treated as
     * holding InAppMessage values and each one is wrapped. Other keys pass through unchanged.
     */
    Object convertCache(Object obj, String key) {
        if (key.equals("SMEventsCache") && obj instanceof ArrayList<?>) {
            return toConcurrentList((ArrayList<SMEvent>) obj);
        } else if (key.equals("SMInAppMessagesCache")) {
            HashMap<String, ?> hashMap = (HashMap<String, ?>) obj;

            if (hashMap != null &&
                    !hashMap.isEmpty() &&
                    !(hashMap.get((hashMap.keySet().toArray())[0]) instanceof SMInAppMessage)) {
                return toMessageMap((HashMap<String, InAppMessage>) obj);
            }
        }

        return obj;
    }

    private CopyOnWriteArrayList<SMEvent> toConcurrentList(ArrayList<SMEvent> list) {
        return new CopyOnWriteArrayList<>(list);
    }

    private HashMap<String, SMInAppMessage> toMessageMap(HashMap<String, InAppMessage> map) {
        HashMap<String, SMInAppMessage> resultMap = new HashMap<>();

        for (String key : map.keySet()) {
            resultMap.put(key, new SMInAppMessage(map.get(key)));
        }

        return resultMap;
    }

    void addEvent(Context context, SMEvent event) {
        // Every add or remove rewrites the whole event list to storage.
        events.add(event);

        writeEventCache(context);
    }

    void removeEvent(Context context, SMEvent event) {
        events.remove(event);

        writeEventCache(context);
    }

    /**
     * A null list is ignored; contents are not persisted here. After grouping, every category list
     * is re-sorted, not only the ones touched; e.g. creations 5 and 9 end up as [9, 5].
     */
    void addContents(ArrayList<SMInAppContent> contentList) {
        if (contentList != null) {
            for (SMInAppContent content : contentList) {
                if (!inAppContents.containsKey(content.category)) {
                    inAppContents.put(content.category, new ArrayList<>());
                }

                inAppContents.get(content.category).add(content);
            }

            for (Map.Entry<String, ArrayList<SMInAppContent>> entry : inAppContents.entrySet()) {
                Collections.sort(entry.getValue(), (lhs, rhs) -> {
                    if (lhs.creation > rhs.creation) {
                        return -1;
                    } else if (lhs.creation == rhs.creation) {
                        return 0;
                    } else {
                        return 1;
                    }
                });
            }
        }
    }

    void addMessage(Context context, SMInAppMessage message) {
        // With SMClearCache.None, messages are not cached at all.
        if (clearCache != SMClearCache.None) {
            // The reception date is reset to now even when a message with this id already exists;
            // addMessages keeps the old one instead.
            message.receptionDate = currentTime();

            inAppMessages.put(message.id, message);

            writeMessageCache(context);
        }
    }

    void addMessages(Context context, ArrayList<SMInAppMessage> messageList) {
        if (clearCache != SMClearCache.None) {
            long currentTime = currentTime();

            for (SMInAppMessage message : messageList) {
                // A message already cached keeps its reception date, seen and deleted state, so
                // fetching it again neither restarts its lifespan nor resets what the user did
                // with it.
                if (inAppMessages.containsKey(message.id)) {
                    SMInAppMessage oldMessage = inAppMessages.get(message.id);

                    message.receptionDate = Objects.requireNonNull(oldMessage).receptionDate;
                    message.seen = oldMessage.seen;
                    message.deleted = oldMessage.deleted;
                } else {
                    message.receptionDate = currentTime;
                }

                inAppMessages.put(message.id, message);
            }

            writeMessageCache(context);
        }
    }

    /**
     * If events were added before the stored list arrived, the stored ones come first and the new
     * ones are appended, with no duplicate check; e.g. 3 stored plus 2 added gives 5.
     */
    private void onEventCacheLoaded(CacheCallback callback, Object loadedEvents) {
        if (events.isEmpty()) {
            events = (CopyOnWriteArrayList<SMEvent>) loadedEvents;

            SMLogger.debug("SM_SDK", "Cache finished loading (" + events.size() + "), no event sent in the meantime");
        } else {
            CopyOnWriteArrayList<SMEvent> cacheEvents = events;

            events = (CopyOnWriteArrayList<SMEvent>) loadedEvents;

            SMLogger.debug("SM_SDK", "Cache finished loading (" + events.size() + "), " + cacheEvents.size() + " event(s) sent in the meantime");

            events.addAll(cacheEvents);

            SMLogger.debug("SM_SDK", "Total events in cache: " + events.size());
        }

        eventsLoaded = true;

        SMLogger.info("SM_SDK", "Event cache loaded");

        if (callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * There is no loading flag for events, and the callback must be non-null once events are
     * loaded, because it is then called without a check.
     */
    void loadEventCache(Context context, CacheCallback callback) {
        if (!eventsLoaded) {
            SMLogger.info("SM_SDK", "Loading event cache...");

            loadCache(context, CopyOnWriteArrayList.class, "SMEventsCache", loadedEvents -> onEventCacheLoaded(callback, loadedEvents));
        } else {
            callback.onResult(null);
        }
    }

    private void onContentCacheLoaded(Object loadedContents) {
        // Stored contents are used only when nothing was added meanwhile; otherwise the in-memory
        // contents win and the stored ones are dropped.
        if (inAppContents.isEmpty()) {
            inAppContents = (HashMap<String, ArrayList<SMInAppContent>>) loadedContents;
        }

        contentLoading = false;
        contentLoaded = true;

        SMLogger.info("SM_SDK", "In-App content cache loaded");

        for (CacheCallback callback : contentCallbacks) {
            try {
                callback.onResult(null);
            } catch (Exception e) {
                SMLogger.error("SM_SDK", "Error while executing callback", e);
            }
        }

        contentCallbacks = null;
    }

    void loadContentCache(Context context, CacheCallback callback) {
        // Three cases: the first call starts the read and queues its callback, calls during the
        // read only queue, and calls after loading run the callback at once.
        boolean immediateLoading = contentLoaded || contentLoading;

        if (!immediateLoading) {
            contentLoading = true;
        }

        if (!contentLoaded && callback != null) {
            contentCallbacks.add(callback);
        }

        if (!immediateLoading) {
            SMLogger.info("SM_SDK", "Loading In-App content cache...");

            loadCache(context, HashMap.class, "SMInAppContentCache", loadedContents -> onContentCacheLoaded(loadedContents));
        } else if (contentLoaded && callback != null) {
            callback.onResult(null);
        }
    }

    private void onMessageCacheLoaded(Context context, Object loadedMessages) {
        if (inAppMessages.isEmpty()) {
            inAppMessages = (HashMap<String, SMInAppMessage>) loadedMessages;
        }

        messagesLoaded = true;
        messagesLoading = false;

        SMLogger.info("SM_SDK", "In-App message cache loaded");

        // The purge runs before the callbacks, so waiting callers see the map without expired
        // messages.
        if (isCacheExpired(context)) {
            clearExpiredMessages(context);
        }

        for (CacheCallback callback : messageCallbacks) {
            try {
                callback.onResult(null);
            } catch (Exception e) {
                SMLogger.error("SM_SDK", "Error while executing callback", e);
            }
        }

        messageCallbacks = null;
    }

    void loadMessageCache(Context context, CacheCallback callback) {
        boolean immediateLoading = messagesLoaded || messagesLoading;

        if (!immediateLoading) {
            messagesLoading = true;
        }

        if (!messagesLoaded && callback != null) {
            messageCallbacks.add(callback);
        }

        if (!immediateLoading) {
            SMLogger.info("SM_SDK", "Loading In-App message cache...");

            loadCache(context, HashMap.class, "SMInAppMessagesCache", loadedMessages -> onMessageCacheLoaded(context, loadedMessages));
        } else if (messagesLoaded && callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * Unlike the other loaders, this reads synchronously and runs the callback in either branch.
     */
    void loadNotificationCache(Context context, CacheCallback callback) {
        if (!this.notificationLoaded) {
            SMLogger.info("SM_SDK", "Loading notification cache...");

            notificationBundle = readNotificationCache(context);
            notificationLoaded = true;

            SMLogger.info("SM_SDK", "Notification cache loaded");

            if (callback != null) {
                callback.onResult(null);
            }
        } else if (callback != null) {
            callback.onResult(null);
        }
    }

    private void onCacheObjectLoaded(String key, Class type, CacheCallback callback, Object obj) {
        // A null or empty read becomes a new instance of type; if that instantiation fails, the
        // error is only logged and callback is not called.
        Object convObj = convertCache(obj, key);

        if (convObj == null) {
            try {
                callback.onResult(type.newInstance());
            } catch (Exception e) {
                SMLogger.error("SM_SDK", "An error occurred while instantiating a cache object", e);
            }
        } else {
            callback.onResult(convObj);
        }
    }

    <T> void loadCache(Context context, Class<T> type, String key, CacheCallback callback) {
        // Only errors thrown while starting the read are caught here; the result arrives later
        // through onCacheObjectLoaded.
        try {
            getStorage().readObjectAsync(context, key, obj -> onCacheObjectLoaded(key, type, callback, obj));
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "An error occurred while reading the cache", e);
        }
    }

    void clearEvents(Context context) {
        events.clear();

        writeEventCache(context);
    }

    void clearContentCache() {
        // Clears memory only; nothing is written to storage.
        inAppContents = new HashMap<>();
    }

    CopyOnWriteArrayList<SMEvent> getEvents() {
        // Returns the live list, not a copy.
        return events;
    }

    SMInAppMessage getMessage(String id) {
        return inAppMessages.get(id);
    }

    ArrayList<SMInAppContent> getContents(String category) {
        // A missing category yields a new empty list that is not stored in the map.
        return inAppContents.containsKey(category) ? inAppContents.get(category) : new ArrayList<>();
    }

    ArrayList<SMInAppMessage> getAllMessages() {
        return new ArrayList<>(inAppMessages.values());
    }

    /**
     * A message with a positive expiration is removed once that time has passed. One with
     * expiration 0 is removed when received before now minus the lifespan; e.g. with Week, a
     * message received 8 days ago goes. Negative expirations are never removed, and with no
     * lifespan minReceptionDate stays 0.
     */
    void clearExpiredMessages(Context context) {
        long currentTime = currentTime();

        long minReceptionDate = 0;
        long lifeSpan = 0;

        switch (clearCache) {
            case Day:
                lifeSpan = DateUtils.DAY_IN_MILLIS;
                break;
            case Week:
                lifeSpan = DateUtils.WEEK_IN_MILLIS;
                break;
            case Month:
                lifeSpan = DateUtils.DAY_IN_MILLIS * 30;
                break;
            case Quarter:
                lifeSpan = DateUtils.DAY_IN_MILLIS * 90;
                break;
        }

        if (lifeSpan > 0) {
            minReceptionDate = currentTime - lifeSpan;
        }

        Iterator<Map.Entry<String, SMInAppMessage>> it = inAppMessages.entrySet().iterator();
        boolean expiredMessagesFound = false;

        while (it.hasNext()) {
            InAppMessage message = it.next().getValue();
            boolean expired = false;

            if (message.expiration > 0) {
                if (message.expiration < currentTime) {
                    expired = true;
                }
            } else if (message.expiration == 0 && message.receptionDate < minReceptionDate) {
                expired = true;
            }

            if (expired) {
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // HashMap.
                it.remove();

                expiredMessagesFound = true;
            }
        }

        if (expiredMessagesFound) {
            writeMessageCache(context);
        }

        // Recorded even when nothing expired, so isCacheExpired waits another day.
        getStorage().setValue(context, "SMLastClearTime", String.valueOf(currentTime));
    }

    HashMap<String, Bitmap> getBitmaps() {
        HashMap<String, Bitmap> map = new HashMap<>();

        for (Map.Entry<String, ArrayList<SMInAppContent>> pair : inAppContents.entrySet()) {
            ArrayList<SMInAppContent> contentList = pair.getValue();

            for (SMInAppContent content : contentList) {
                Bitmap bitmap = content.image;

                if (bitmap != null) {
                    // Keyed by content id; a repeated id keeps the bitmap seen last.
                    map.put(content.id, bitmap);
                }
            }
        }

        return map;
    }

    SMClearCache resolveClearCache() {
        // Auto becomes Week when in-app messages are activated and Day otherwise; any other
        // setting is used as is.
        if (SMManager.CACHE_ITEM_LIFE_SPAN == SMClearCache.Auto) {
            if (SMManager.inAppMessagesActivated) {
                return SMClearCache.Week;
            } else {
                return SMClearCache.Day;
            }
        } else {
            return SMManager.CACHE_ITEM_LIFE_SPAN;
        }
    }

    Bundle getNotificationBundle() {
        return notificationBundle;
    }
}
