/*
 * Each call starts its own thread, which opens the URL, decodes the whole response with
 * BitmapFactory and always disconnects. The bitmap, or null after any exception, is then posted to
 * the main looper, so the callback never runs on the download thread.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image on a background thread and hands it to the callback on the main thread,
 * null on failure.
 */
class DownloadImage {
    interface Callback {
        void onResult(Bitmap bitmap);
    }

    void execute(String url, Callback callback) {
        new Thread(() -> {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(url).openConnection();

                try (InputStream in = connection.getInputStream()) {
                    // decodeStream also returns null when the bytes are not a decodable image,
                    // which reaches the callback just like a failed download.
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                SMLogger.error("SM_SDK", "Error while downloading the image " + url, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            final Bitmap result = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }).start();
    }
}
