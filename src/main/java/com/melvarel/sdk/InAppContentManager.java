/*
 * Manages in-app contents held in the SDK cache manager. It filters them by type, expiry and seen
 * state, and delivers results to callbacks after an asynchronous cache load. It also refetches
 * from the server once the refresh interval has passed. The server response returns through
 * ContentFetchCallback into processResponse, which replaces the cached contents, starts image
 * downloads and announces per-category counts. markSeen writes seen state back to the cache.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

class InAppContentManager extends ContentManagerBase {
    public InAppContentManager() {
        super("SMInAppContent");
    }

    /**
     * A null bitmap is ignored; otherwise the content cache is rewritten with the image attached.
     */
    private void cacheImage(SMInAppContent content, Context context, Bitmap bitmap) {
        if (bitmap != null) {
            content.image = bitmap;
            getSdkManager().getCacheManager().writeContentCache(context);
        }
    }

    /**
     * The time is taken before the request and saved by processResponse only if the request
     * succeeds.
     */
    private void fetchIfDue(Context context, Object obj) {
        long lastFetchIfDue = getLastFetchIfDue(context, SMManager.IN_APP_CONTENT_REFRESH_TYPE);
        long currentTime = currentTime();
        // Both never (0) and a past fetch time start a request; only noFetch skips it.
        if (lastFetchIfDue != noFetch) {
            getFetcher().getInAppContent(context, new ContentFetchCallback(this, context, currentTime));
        } else {
            SMLogger.debug("SM_SDK", "In-App contents: no fetch needed");
        }
    }

    private void deliverContents(String category, SMContentType contentType, int maxCount, CacheCallback cacheCallback, Object obj) {
        ArrayList<SMInAppContent> contents = getSdkManager().getCacheManager().getContents(category);
        ArrayList<SMInAppContent> filterContents = filterContents(contents, contentType, maxCount);
        if (cacheCallback != null) {
            cacheCallback.onResult(filterContents);
        }
    }

    void loadImage(Context context, SMInAppContent content) {
        createImageDownloader().execute(content.body, bitmap -> {
            cacheImage(content, context, bitmap);
        });
    }

    void loadCacheAndRefresh(Context context) {
        getSdkManager().getCacheManager().loadContentCache(context, obj -> {
            fetchIfDue(context, obj);
        });
    }

    // A maxCount of -1 means no limit on the number of returned contents.
    ArrayList<SMInAppContent> filterContents(ArrayList<SMInAppContent> list, SMContentType contentType, int maxCount) {
        ArrayList<SMInAppContent> result = new ArrayList<>();
        long currentTime = currentTime();
        int size = list.size();
        int index = 0;
        int count = 0;
        // list must not be null. The loop stops at maxCount matches or at the end of the list:
        // maxCount 2 over five matches returns the first two in list order, and maxCount 0 returns
        // an empty list.
        while (true) {
            if (maxCount != -1) {
                if (count >= maxCount) {
                    break;
                }
            }
            if (index < size) {
                SMInAppContent content = list.get(index);
                if (content.type.equals(contentType)) {
                    long expiration = content.expiration;
                    // Expiration 0 means no expiry. A seen content stays listed while
                    // firstSeenInCurrentSession is true, which markSeen sets.
                    if ((expiration == 0 || expiration > currentTime) && (content.displayMode == SMInAppContent.DisplayMode.UntilReplaced || !content.seen || content.firstSeenInCurrentSession)) {
                        result.add(list.get(index));
                        count++;
                    }
                }
                index++;
            } else {
                break;
            }
        }
        return result;
    }

    DownloadImage createImageDownloader() {
        return new DownloadImage();
    }

    ArrayList<SMInAppContent> getContents(String category, SMContentType contentType, int maxCount) {
        ArrayList<SMInAppContent> contents = getSdkManager().getCacheManager().getContents(category);
        return filterContents(contents, contentType, maxCount);
    }

    void loadContents(Context context, String category, SMContentType contentType, int maxCount, CacheCallback cacheCallback) {
        getSdkManager().getCacheManager().loadContentCache(context, obj -> {
            deliverContents(category, contentType, maxCount, cacheCallback, obj);
        });
    }

    void markSeen(Context context, SMInAppContent content) {
        if (!content.seen) {
            content.seen = true;
            content.firstSeenInCurrentSession = true;
            getSdkManager().getCacheManager().writeContentCache(context);
        }
    }

    void processResponse(Context context, String response, long fetchTime) {
        // The time is saved first, even for an empty or unparsable response, so the next fetch
        // waits a full interval.
        saveLastFetch(context, fetchTime);
        if (response != null && !response.equals("")) {
            ArrayList<SMInAppContent> contents = new ArrayList<>();
            CacheManager cacheManager = getSdkManager().getCacheManager();
            HashMap<String, Integer> categoryCounts = new HashMap<>();
            HashMap<String, Bitmap> bitmaps = cacheManager.getBitmaps();
            try {
                JSONArray array = new JSONArray(response);
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    SMInAppContent content = new SMInAppContent(array.get(i).toString());
                    contents.add(content);
                    // Counts per category: categories A, B, A give {A=2, B=1}, the map that is
                    // later broadcast.
                    if (!categoryCounts.containsKey(content.category)) {
                        categoryCounts.put(content.category, 1);
                    } else {
                        categoryCounts.put(content.category, categoryCounts.get(content.category) + 1);
                    }
                    // Bitmaps already held are reused by id. Others download asynchronously, and
                    // cacheImage stores each one when it arrives.
                    if (content.type.equals(SMContentType.Image) && content.toBeDownloaded) {
                        if (bitmaps.containsKey(content.id)) {
                            content.image = bitmaps.get(content.id);
                        } else {
                            loadImage(context, content);
                        }
                    }
                }
                bitmaps.clear();
                // Cleared only once the whole response is parsed, so a bad response keeps the
                // contents already held.
                cacheManager.clearContentCache();
                cacheManager.addContents(contents);
                cacheManager.writeContentCache(context);
                // The same counts go out both as a local broadcast and through the observer
                // manager's live data.
                sendBroadcast(context, "SMReceivedInAppContent", "SMDataInAppContents", categoryCounts);
                getSdkManager().getObserverManager().getInAppContentLiveData().postValue(categoryCounts);
            } catch (Exception e) {
                SMLogger.error("SM_SDK", "An error occurred while parsing the content", e);
            }
        }
    }
}
