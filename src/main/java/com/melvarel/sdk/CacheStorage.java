/*
 * Two stores are kept: strings in SharedPreferences, read with "" as the default, and serialised
 * objects in files named after their key. Objects can be read synchronously, or through
 * readObjectAsync, which queues the read on one shared background thread and posts the result to
 * the main thread. Bundles are copied key by key to and from the string store.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Strings in the "SMStorage" shared preferences, objects in one file per key under the app's files
 * directory.
 */
class CacheStorage {
    /**
     * Having one thread means queued async reads run one at a time in submission order; direct
     * readObject and writeObject calls do not go through it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("SMStorage", Context.MODE_PRIVATE);
    }

    String getValue(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    void setValue(Context context, String key, String value) {
        // apply() writes to disk in the background, but getValue sees the new value at once.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    Object readObject(Context context, String key) throws Exception {
        File file = new File(context.getFilesDir(), key);

        // A key that was never written is reported as null, not as an exception.
        if (!file.exists()) {
            return null;
        }

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    void writeObject(Context context, String key, Object object) throws Exception {
        // Any file already stored under the key is replaced.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), key)))) {
            out.writeObject(object);
        }
    }

    /**
     * Reads on a background thread and calls back on the main thread, with null when the read
     * fails.
     */
    void readObjectAsync(Context context, String key, CacheCallback callback) {
        executor.execute(() -> {
            Object object = null;

            try {
                object = readObject(context, key);
            } catch (Exception e) {
                SMLogger.error("SM_SDK", "An error occurred while reading the cache", e);
            }

            final Object result = object;
            // The final copy is needed because the lambda can capture only effectively final
            // variables, and object is reassigned in the try.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        });
    }

    Bundle readBundle(Context context, String[] keys) {
        Bundle bundle = new Bundle();

        for (String key : keys) {
            bundle.putString(key, getValue(context, key));
        }

        return bundle;
    }

    void writeBundle(Context context, Bundle bundle, String[] keys) {
        for (String key : keys) {
            // Keys absent from the bundle are stored as "", overwriting any previous value.
            setValue(context, key, bundle.getString(key, ""));
        }
    }
}
