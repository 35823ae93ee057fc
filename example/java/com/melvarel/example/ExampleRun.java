/*
 * Drives the example end to end under Robolectric. It builds ExampleActivity, then pumps the main
 * looper until the SDK has a device id, a token, in-app messages and contents, and every fragment
 * has content. It then asks for the in-app messages, waits for the callback, and prints the device
 * id, the token, the messages, the "home" contents per type and each fragment's count. Every wait
 * goes through await, which fails the test when the server never answers.
 */
package com.melvarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvarel.sdk.SMContentType;
import com.melvarel.sdk.SMInAppContent;
import com.melvarel.sdk.SMInAppContentFragment;
import com.melvarel.sdk.SMInAppMessage;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMObserverManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric against the stub server (mvn test -Pexample) and prints
 * what the app received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, sdk = 35)
public class ExampleRun {
    @Test
    public void run() {
        SMManager sdk = SMManager.getInstance();
        SMObserverManager live = sdk.getObserverManager();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // All five conditions must hold in the same pass; a null live-data value is treated as not
        // yet received.
        await(() -> !sdk.getDeviceId().isEmpty() && live.getTokenLiveData().getValue() != null
                && live.getInAppMessageLiveData().getValue() != null && live.getInAppContentLiveData().getValue() != null
                && activity.fragments.stream().allMatch(SMInAppContentFragment::hasContent));

        List<SMInAppMessage> messages = new ArrayList<>();
        // The result comes through a callback, so the list is polled through await until it is
        // non-empty rather than read straight after the call.
        sdk.getInAppMessages(messages::addAll);
        await(() -> !messages.isEmpty());

        System.out.println("Device id: " + sdk.getDeviceId());
        System.out.println("Token: " + live.getTokenLiveData().getValue());
        for (SMInAppMessage message : messages) {
            System.out.println("In-app message: " + message.id + " \"" + message.title + "\"");
        }
        for (SMContentType type : SMContentType.values()) {
            for (SMInAppContent content : sdk.getInAppContents("home", type, -1)) {
                System.out.println("In-app content: " + content.getId() + " " + content.getType() + " " + content.getCategory());
            }
        }
        for (SMInAppContentFragment fragment : activity.fragments) {
            System.out.println("Shown by ExampleActivity: " + fragment.getContentCount() + " " + fragment.getContentType() + " content(s) of \"home\"");
        }
    }

    /** Runs the main looper, where the SDK answers, until the condition holds (30 s at most). */
    private static void await(BooleanSupplier condition) {
        // The condition is tested before the deadline on each pass, so a condition that turns true
        // right at 30000 ms still passes.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // idle() runs the tasks queued on the main looper, which is how results posted there
            // by the SDK get delivered under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Nothing came from the server: is it running at " + System.getProperty("example.server", "http://127.0.0.1:8080") + "?");
            }
            try {
                // The 50 ms pause lets background work progress without a busy loop; that gives at
                // most about 600 passes before the 30 s timeout.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure that keeps the original exception as its
                // cause.
                throw new AssertionError(e);
            }
        }
    }
}
