/*
 * Copies the string values of the work input into a Bundle, which becomes the push message; input
 * values that are not strings are dropped. When NeedsDecryption is set, it first waits for
 * fetchDecryptionKey, then builds the message and reports it through notifyPushReceived. It then
 * downloads the media image if mediaUrl is set and passes message, bundle and image to
 * NotificationDisplayer. Any exception is logged and the work still ends in success, so only the
 * key path ever asks for a retry.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Posts the notification of a push that needs its decryption key or its media image first
 * (scheduled by PushMessageProcessor), in the foreground too. The key and the image arrive on the
 * main thread; this worker's thread waits for them, 30 seconds at most each. Retries when the key
 * could not be fetched.
 */
public class SMNotificationListenableWorker extends Worker {

    public SMNotificationListenableWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> entry : getInputData().getKeyValueMap().entrySet()) {
                if (entry.getValue() instanceof String) {
                    bundle.putString(entry.getKey(), (String) entry.getValue());
                }
            }
            PushMessageProcessor processor = new PushMessageProcessor();

            boolean needsDecryption = getInputData().getBoolean("NeedsDecryption", false);
            if (needsDecryption) {
                // A one-count latch turns the callback into a blocking wait; the flag separates
                // success from error, since both count down.
                CountDownLatch latch = new CountDownLatch(1);
                AtomicBoolean fetched = new AtomicBoolean(false);
                SMManager.getInstance().fetchDecryptionKey(new SMCallback() {
                    @Override
                    public void onSuccess(String response) {
                        fetched.set(true);
                        latch.countDown();
                    }

                    @Override
                    public void onError(int statusCode, Exception exception) {
                        latch.countDown();
                    }
                });
                // Retries on a timeout and on an error reply alike: await returns false after 30
                // seconds, and fetched stays false when onError ran.
                if (!latch.await(30, TimeUnit.SECONDS) || !fetched.get()) {
                    SMLogger.info("SM_SDK", "The security key could not be fetched, the work will be retried");
                    return Result.retry();
                }
            }

            SMNotificationMessage message = new SMNotificationMessage(bundle);
            // Only encrypted pushes are reported to notifyPushReceived from this worker.
            if (needsDecryption) {
                processor.notifyPushReceived(context, message, bundle);
            }

            // Stays null when there is no mediaUrl, when the download times out or when the
            // callback delivers null; display then receives a null picture.
            AtomicReference<Bitmap> picture = new AtomicReference<>();
            if (message.mediaUrl != null && !message.mediaUrl.equals("")) {
                CountDownLatch latch = new CountDownLatch(1);
                new DownloadImage().execute(message.mediaUrl, bitmap -> {
                    picture.set(bitmap);
                    latch.countDown();
                });
                // The result of await is ignored: after 30 seconds the notification is posted
                // without the image.
                latch.await(30, TimeUnit.SECONDS);
            }

            new NotificationDisplayer().display(context, message, bundle, picture.get());
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "An error occurred while preparing the notification", e);
        }
        // Also reached after a caught exception, so a failed preparation is not retried.
        return Result.success();
    }
}
