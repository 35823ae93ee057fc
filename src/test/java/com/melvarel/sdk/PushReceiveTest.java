/*
 * Tests how a received push is reported to the server, shown as a notification, kept as the last
 * push, turned into an SMNotificationMessage or copied into the in-app list. Each push is an
 * Intent with "sm", "aps", "btn" and other string extras. Payloads come from the constants and
 * push(), and encrypted "aps" values come from encrypt(), which uses the base class's
 * ENCRYPTION_KEY. Results are read from the shadow NotificationManager, the events the test server
 * records for this device, WorkManager and callbacks.
 */
package com.melvarel.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Base64;

import androidx.work.WorkManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushReceiveTest extends SdkTestBase {
    /**
     * Message part of a push: id "p1", type 3 (read below as Html), an HTML body and a custom data
     * map. Tests change the id with replace to send distinct pushes.
     */
    static final String SM = "{\"id\":\"p1\",\"type\":3,\"title\":\"In-app\",\"body\":\"<p>Hi</p>\",\"data\":{\"k\":\"v\"}}";
    /**
     * Visible part of the push, holding the notification title and text.
     */
    static final String APS = "{\"title\":\"Hello\",\"body\":\"World\"}";
    /**
     * Two buttons: "b1" with action 1 and a URL, and "b2" with action 0 and no value.
     */
    static final String BTN = "[{\"id\":\"b1\",\"label\":\"Open\",\"action\":1,\"value\":\"https://example.com/b1\"},"
            + "{\"id\":\"b2\",\"label\":\"Later\",\"action\":0}]";

    /**
     * Pairs the arguments as an extra key followed by its value, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static Intent push(String... keysAndValues) {
        Intent intent = new Intent();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    /**
     * Notifications are enabled after registration; the disabled case below shows that a push is
     * then reported but not posted.
     */
    void start(SMSettings settings) {
        startAndRegister(settings);
        sdk.enableNotifications();
    }

    ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    List<String> events() {
        return server.events(sdk.getDeviceId());
    }

    boolean eventSent(String action, String id) {
        // Matches substrings of the recorded event JSON, so the action and the id only need to
        // appear in the same event.
        return events().stream().anyMatch(e -> e.contains("\"Action\":\"" + action + "\"") && e.contains("\"PushID\":\"" + id + "\""));
    }

    static String encrypt(String json) throws Exception {
        // A fresh random 12-byte IV on each call makes two encryptions of the same JSON differ.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(ENCRYPTION_KEY, 0), "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // The result is the IV followed by the ciphertext with its 128-bit GCM tag, encoded as
        // base64 without line breaks inside an "encrypted" field.
        byte[] all = new byte[12 + sealed.length];
        System.arraycopy(iv, 0, all, 0, 12);
        System.arraycopy(sealed, 0, all, 12, sealed.length);
        return "{\"encrypted\":\"" + Base64.encodeToString(all, Base64.NO_WRAP) + "\"}";
    }

    @Test
    public void pushIsReportedAndShownAsNotification() {
        SMSettings settings = settings(false);
        settings.NotificationChannelId = "news";
        settings.NotificationChannelName = "News";
        settings.NotificationChannelDescription = "Daily news";
        start(settings);
        sdk.setNotificationIconColor(android.R.color.holo_red_dark);
        sdk.setNotificationLargeIcon(R.drawable.ic_stat_name);

        // The notification is posted with tag "p1" and id 0 and the channel is created from the
        // settings. Its title and text come from "aps" rather than "sm".
        sdk.displayNotification(app, push("sm", SM, "aps", APS, "btn", BTN));

        await(() -> eventSent("PushReceived", "p1"));
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("news");
        assertEquals("News", channel.getName().toString());
        assertEquals("Daily news", channel.getDescription());
        Notification n = notifications().getNotification("p1", 0);
        assertEquals("news", n.getChannelId());
        assertEquals(R.drawable.ic_stat_name, n.getSmallIcon().getResId());
        assertEquals(app.getColor(android.R.color.holo_red_dark), n.color);
        assertNotNull(n.getLargeIcon());
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, n.actions.length);
        assertEquals("Later", n.actions[1].title.toString());
        // Tapping opens SMNotificationActivity with the raw "sm" JSON, no button id and
        // DisplayMessage false, while each action's intent carries its own buttonId.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SMNotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p1", tap.getStringExtra("NotificationId"));
        assertFalse(tap.getBooleanExtra("DisplayMessage", true));
        assertNull(tap.getStringExtra("buttonId"));
        assertEquals(SM, tap.getStringExtra("sm"));
        assertEquals("b2", shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("buttonId"));
    }

    @Test
    public void lastNotificationIsKept() {
        start(settings(false));
        assertNull(sdk.retrieveLastReceivedNotificationContent());
        assertNull(sdk.getLastRemotePushNotification());

        sdk.displayNotification(app, push("sm", SM, "aps", APS));

        // The stored content takes its title from "sm", while the remote push map holds the "sm"
        // id alongside the "aps" title.
        assertEquals("In-app", sdk.retrieveLastReceivedNotificationContent().title);
        assertEquals("p1", sdk.getLastRemotePushNotification().get("id"));
        assertEquals("Hello", sdk.getLastRemotePushNotification().get("title"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // With no channel in the settings, the default "SMDefaultChannel" named "Notifications" is
        // created.
        assertEquals("Notifications", manager.getNotificationChannel("SMDefaultChannel").getName());
        manager.cancelAll();
        // Reposts the kept push after every notification was cancelled.
        sdk.displayLastReceivedNotification();
        assertEquals("World", notifications().getNotification("p1", 0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void retrieveNotificationMessageDecryptsAfterFetchingTheKey() throws Exception {
        start(settings(false));
        List<Object> got = new ArrayList<>();
        OnSMNotificationMessageRetrieved callback = new OnSMNotificationMessageRetrieved() {
            public void onSuccess(SMNotificationMessage msg) { got.add(msg); }
            public void onError(Exception e) { got.add(e); }
        };

        sdk.retrieveNotificationMessage(push("sm", SM, "aps", APS, "btn", BTN, "pushType", "1",
                "mainAction", "{\"action\":2,\"value\":\"app://x\"}", "pushMedia", "http://m/p.png"), callback);
        // A plain push reaches the callback before retrieveNotificationMessage returns, so no
        // await is needed. pushType "1" maps to ShowInApp and mainAction action 2 maps to
        // deeplink.
        SMNotificationMessage plain = (SMNotificationMessage) got.get(0);
        assertEquals("p1", plain.id);
        assertEquals("<p>Hi</p>", plain.body);
        assertEquals("v", plain.data.get("k"));
        assertEquals(SMMessageType.Html, plain.type);
        assertEquals(NotificationMessage.DisplayType.ShowInApp, plain.displayType);
        assertEquals(SMLinkAction.deeplink, plain.mainAction.action);
        assertEquals("https://example.com/b1", plain.notificationButtons[0].value);
        assertEquals("http://m/p.png", plain.mediaUrl);

        // For an encrypted "aps", the SDK fetches the key with one GET /Devices/ request and keeps
        // it in SECURITY_DECRYPTION_KEY. It then delivers the decrypted title asynchronously.
        sdk.retrieveNotificationMessage(push("sm", SM, "aps", encrypt(APS)), callback);
        await(() -> got.size() == 2);
        SMNotificationMessage decrypted = (SMNotificationMessage) got.get(1);
        assertFalse(decrypted.needsDecryption);
        assertEquals("Hello", decrypted.notificationTitle);
        assertEquals(ENCRYPTION_KEY, SMManager.SECURITY_DECRYPTION_KEY);
        assertEquals(1, bodies("GET /Devices/").size());

        // With the key cleared and the key fetch failing with 500, the callback gets an exception
        // instead of a message.
        SMManager.SECURITY_DECRYPTION_KEY = "";
        server.failNext(1, 500);
        sdk.retrieveNotificationMessage(push("sm", SM, "aps", encrypt(APS)), callback);
        await(() -> got.size() == 3);
        assertTrue(got.get(2) instanceof Exception);
    }

    @Test
    public void messageEventsReachTheServer() {
        start(settings(false));
        sdk.retrieveNotificationMessage(push("sm", SM, "aps", APS, "btn", BTN), new OnSMNotificationMessageRetrieved() {
            public void onSuccess(SMNotificationMessage msg) {
                // These calls run inside onSuccess so they get the fully read message, and the
                // click event carries the button's id and label.
                sdk.setNotificationMessageAsReceived(msg);
                sdk.setNotificationMessageAsSeen(msg);
                sdk.setButtonAsClicked(msg, msg.notificationButtons[0]);
            }
            public void onError(Exception e) { }
        });

        await(() -> eventSent("PushReceived", "p1") && eventSent("PushOpened", "p1") && eventSent("ClickButton", "p1"));
        assertTrue(events().stream().anyMatch(e -> e.contains("\"BtnID\":\"b1\"") && e.contains("\"BtnLabel\":\"Open\"")));
    }

    @Test
    public void hiddenUndefinedAndDisabledPushesAreReportedButNotShown() {
        start(settings(false));
        // A push with pushType "2", one whose "sm" type is changed from 3 to 5, and one whose "sm"
        // has no type are each reported as received but not posted. After disableNotifications, a
        // normal push is likewise reported but not posted.
        sdk.displayNotification(app, push("sm", SM.replace("p1", "h1"), "aps", APS, "pushType", "2"));
        sdk.displayNotification(app, push("sm", SM.replace("p1", "h2").replace("3", "5"), "aps", APS));
        sdk.displayNotification(app, push("sm", "{\"id\":\"u1\"}", "aps", APS));
        sdk.disableNotifications();
        sdk.displayNotification(app, push("sm", SM, "aps", APS));

        await(() -> eventSent("PushReceived", "h1") && eventSent("PushReceived", "h2")
                && eventSent("PushReceived", "u1") && eventSent("PushReceived", "p1"));
        assertEquals(0, notifications().size());
        // None of these pushes is kept as the last received content.
        assertNull(sdk.retrieveLastReceivedNotificationContent());
    }

    @Test
    public void mediaAndEncryptedPushesAreShownOnceReady() throws Exception {
        // Gives the app a process name and an active network with internet and validated
        // capabilities, so the work queued below has a network to run on.
        ShadowApplication.setProcessName(app.getApplicationInfo().processName);
        start(settings(false));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);

        String media = server.baseUrl() + "/images/content.png";
        sdk.displayNotification(app, push("sm", SM, "aps", APS, "pushMedia", media));
        sdk.displayNotification(app, push("sm", SM.replace("p1", "e1"), "aps", encrypt(APS)));
        sdk.displayNotification(app, push("sm", SM.replace("p1", "e2"), "aps", encrypt(APS), "pushType", "1"));

        // A media push is queued as unique work named after the message id. It is posted with its
        // picture once the image has been fetched from the test server.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("p1").get().size());
        await(() -> notifications().size() == 3);
        assertNotNull(notifications().getNotification("p1", 0).extras.get(Notification.EXTRA_PICTURE));
        // Both encrypted pushes are decrypted before posting, and "e2" is still posted as a
        // notification despite pushType "1".
        assertEquals("World", notifications().getNotification("e1", 0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Hello", notifications().getNotification("e2", 0).extras.getString(Notification.EXTRA_TITLE));

        // An activity handed in while the app is in the background shows a ShowInApp push itself.
        Activity background = Robolectric.buildActivity(Activity.class).create().get();
        // With an Activity as context and pushType "1", the SDK starts an activity carrying the
        // message as an SMInAppMessage extra instead of posting it.
        sdk.displayNotification(background, push("sm", SM.replace("p1", "d1"), "aps", APS, "pushType", "1"));
        assertEquals("d1", ((SMInAppMessage) shadowOf(background).getNextStartedActivity().getSerializableExtra("SMInAppMessage")).id);

        // In the foreground, a media push is still posted as a notification with its picture.
        Robolectric.buildActivity(Activity.class).setup();
        sdk.displayNotification(app, push("sm", SM.replace("p1", "f1"), "aps", APS, "btn", BTN, "pushMedia", media));
        await(() -> notifications().size() == 4);
        assertNotNull(notifications().getNotification("f1", 0).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void pushCopiedToInAppMessages() {
        SMSettings settings = settings(false);
        // Only the push with pushType "1" is copied, so "n1", which has no type, stays out and the
        // list holds just "p1".
        settings.AddInAppMessageFromPushToInAppMessageList = true;
        start(settings);

        sdk.displayNotification(app, push("sm", SM.replace("p1", "n1"), "aps", APS));
        sdk.displayNotification(app, push("sm", SM, "aps", APS, "pushType", "1"));

        List<SMInAppMessage> list = new ArrayList<>();
        sdk.getInAppMessages(list::addAll);
        await(() -> !list.isEmpty());
        assertEquals(1, list.size());
        assertEquals("In-app", list.get(0).title);
    }
}
