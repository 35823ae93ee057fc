/*
 * Tests start-up, registration, device-info updates and event delivery in both modes: legacy
 * (private key, /Devices and /Events routes) and API key (/api/mobile/v1/sdk routes). newProcess
 * clears the statics start checks, so a second sdk.start in one test acts as a restart while other
 * statics and stored state remain. runStartedServices acts as the system by running
 * SMUserEventService for each started intent; API-key events wait in a pending list until then.
 * Assertions read the stub server's request log, device map and per-device event lists.
 */
package com.melvarel.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubserver.PlatformServer.Request;

public class StartAndEventsTest extends SdkTestBase {

    /**
     * Arguments go in key-value pairs; with an odd count kv[i + 1] runs past the array and throws
     * ArrayIndexOutOfBoundsException.
     */
    static Hashtable<String, String> data(String... kv) {
        Hashtable<String, String> d = new Hashtable<>();
        for (int i = 0; i < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
        return d;
    }

    /** What a new process would have: statics unset, so start reads the settings again. */
    static void newProcess() {
        // Other statics, such as firstSetInfoSent and the token state, keep their values.
        SMManager.WEB_SERVICE_URL = SMManager.APP_ID = SMManager.SECURITY_API_KEY = SMManager.SECURITY_PRIVATE_KEY = "";
    }

    /** Runs the services the SDK started, as the system would. */
    void runStartedServices() {
        ServiceController<SMUserEventService> service = null;
        // Drains every start the SDK queued since the last call, oldest first.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // One service instance is created for the first intent and gets all later intents, as
            // a running service would.
            if (service == null) service = Robolectric.buildService(SMUserEventService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
    }

    /**
     * The path includes any query, as the server logged it.
     */
    String request(int i) {
        Request r = server.requests().get(i);
        return r.method + " " + r.path;
    }

    /** Registers once, sends nothing on an unchanged restart, and an update when the infos change. */
    void startRegistersOnceThenUpdates(boolean apiKey, String register, String update) {
        startAndRegister(settings(apiKey));
        String id = sdk.getDeviceId();
        // Exactly one device is registered, under the id the SDK now reports.
        assertEquals(List.of(id), List.copyOf(server.devices().keySet()));
        assertEquals(id, sdk.getObserverManager().getDeviceIdLiveData().getValue());
        assertEquals(register, request(0));
        // A restart with identical settings must send nothing, leaving the count at 1.
        newProcess();
        sdk.start(settings(apiKey), app);
        settle();
        assertEquals(1, server.requests().size());
        Locale locale = Locale.getDefault();
        // Changing the default locale changes the device infos, so the next restart must send an
        // update.
        Locale.setDefault(Locale.JAPAN);
        try {
            newProcess();
            sdk.start(settings(apiKey), app);
            await(() -> server.requests().size() == 2);
        } finally {
            // Restored in finally so a timed-out await does not leave Japanese as the default for
            // later tests.
            Locale.setDefault(locale);
        }
        // ID in the expected route stands for the registered id; in legacy mode the update is
        // another Register post.
        assertEquals(update.replace("ID", id), request(1));
        // For legacy mode this 200 means the server found the DeviceID in the body already
        // registered and kept it, instead of making a new device with 201.
        assertEquals(200, server.requests().get(1).status);
        assertEquals(id, sdk.getDeviceId());
    }

    @Test
    public void legacyStartRegistersOnceThenUpdates() {
        startRegistersOnceThenUpdates(false, "POST /Devices/Register", "POST /Devices/Register");
        // Locale.JAPAN is ja_JP, so the legacy body carries Country JP.
        assertTrue(server.devices().values().iterator().next().contains("\"Country\":\"JP\""));
    }

    @Test
    public void apiKeyStartRegistersOnceThenUpdates() {
        startRegistersOnceThenUpdates(true, "POST /api/mobile/v1/sdk/devices/", "PUT /api/mobile/v1/sdk/devices/ID");
        assertTrue(server.devices().values().iterator().next().contains("\"language\":\"ja\""));
    }

    @Test
    public void startWithoutUrlClientIdOrKeyDoesNotStartNorSend() {
        // Case 0 blanks the URL, 1 the client id, 2 the private key; each must leave the SDK not
        // started.
        for (int i = 0; i < 3; i++) {
            SMSettings s = settings(false);
            if (i == 0) s.WebServiceUrl = ""; else if (i == 1) s.ClientId = ""; else s.PrivateKey = "";
            newProcess();
            sdk.start(s, app);
            assertFalse(sdk.correctlyStarted);
        }
        // Even with a login event after the failed starts, nothing reaches the server and no
        // device id exists.
        sdk.sendSMEvent(UserEvent.login("a@b.c"));
        settle();
        assertTrue(server.requests().isEmpty());
        assertEquals("", sdk.getDeviceId());
    }

    static final String[] USER_ACTIONS = {"UserLogin", "UserLogout", "UserRegistration", "UserUnregistration"};

    /** The four user events for a@b.c, in USER_ACTIONS' order, then a custom event "cart". */
    void sendUserAndCustomEvents() {
        sdk.sendSMEvent(UserEvent.login("a@b.c"));
        sdk.sendSMEvent(UserEvent.logout("a@b.c"));
        sdk.sendSMEvent(UserEvent.registration("a@b.c"));
        sdk.sendSMEvent(UserEvent.unregistration("a@b.c"));
        sdk.sendSMEvent(UserEvent.custom("cart", data("k", "v")));
    }

    /**
     * Legacy events go out without running any service and arrive in the order sent.
     */
    @Test
    public void legacyUserAndCustomEventsReachTheServer() {
        startAndRegister(settings(false));
        sendUserAndCustomEvents();
        await(() -> server.events(sdk.getDeviceId()).size() == 5);
        List<String> events = server.events(sdk.getDeviceId());
        for (int i = 0; i < 4; i++) {
            assertTrue(events.get(i), events.get(i).contains("\"Action\":\"" + USER_ACTIONS[i] + "\""));
            assertTrue(events.get(i).contains("\"Email\":\"a@b.c\""));
        }
        assertTrue(events.get(4).contains("\"Data\":{\"k\":\"v\"}"));
        assertTrue(events.get(4).contains("\"Action\":\"UserCustomEvent\""));
    }

    /**
     * Only "a" and "d" arrive: "b" differs from "a" only by name and "c" has no data, so neither
     * counts as a change.
     */
    @Test
    public void legacyCustomEventIsSentOnlyWhenAValueChanged() {
        startAndRegister(settings(false));
        sdk.sendSMEvent(UserEvent.custom("a", data("k", "v")));
        sdk.sendSMEvent(UserEvent.custom("b", data("k", "v")));
        sdk.sendSMEvent(UserEvent.custom("c", data()));
        sdk.sendSMEvent(UserEvent.custom("d", data("k", "v", "n", "1")));
        settle();
        List<String> events = server.events(sdk.getDeviceId());
        assertEquals(2, events.size());
        assertTrue(events.get(1).contains("\"n\":\"1\""));
    }

    /**
     * API-key events wait in the pending list until the service runs, then arrive in order.
     */
    @Test
    public void apiKeyEventsGoThroughThePendingListAndTheService() {
        startAndRegister(settings(true));
        sendUserAndCustomEvents();
        assertEquals(5, sdk.getCacheManager().pendingEvents.size());
        runStartedServices();
        await(() -> server.events(sdk.getDeviceId()).size() == 5);
        List<String> events = server.events(sdk.getDeviceId());
        for (int i = 0; i < 4; i++) {
            assertTrue(events.get(i), events.get(i).contains("\"data\":{\"profile\":\"a@b.c\",\"name\":\"" + USER_ACTIONS[i] + "\""));
        }
        String custom = events.get(4);
        assertTrue(custom.contains("\"type\":\"sdc.mobile.sdk.custom\""));
        assertTrue(custom.contains("\"name\":\"cart\",\"properties\":{\"k\":\"v\"}"));
        await(() -> sdk.getCacheManager().getEvents().isEmpty());
        SMDeviceInfos infos = new SMDeviceInfos();
        infos.ExternalId = "ext";
        sdk.sendDeviceInfos(infos);
        settle();
        // Six is the registration plus five event posts, so the ExternalId change sent no request
        // before settle ended.
        assertEquals(6, server.requests().size());
    }

    /**
     * A 503 on the first event post stops sending: only that post goes out, and both events stay
     * Failed until a retry later.
     */
    @Test
    public void apiKey5xxStopsSendingUntilTheRetry() {
        startAndRegister(settings(true));
        server.failNext(1, 503);
        sdk.sendSMEvent(UserEvent.custom("a", data("k", "1")));
        sdk.sendSMEvent(UserEvent.custom("b", data("k", "2")));
        runStartedServices();
        await(() -> SMManager.sendingStoppedDueTo5xx);
        settle();
        assertTrue(SMManager.lastFailedSendAttempt > 0);
        // The registration and the failed post; the second event was not attempted.
        assertEquals(2, server.requests().size());
        for (SMEvent e : sdk.getCacheManager().getEvents()) assertEquals(SMEvent.Status.Failed, e.getStatus());
        // Moves the recorded failure 121000 ms earlier, as if that much time had passed.
        SMManager.lastFailedSendAttempt -= 121000;
        Robolectric.buildActivity(Activity.class).setup(); // back in the foreground
        runStartedServices();
        await(() -> server.events(sdk.getDeviceId()).size() == 2);
        assertFalse(SMManager.sendingStoppedDueTo5xx);
    }

    /**
     * Events are kept when sent offline or answered 503, dropped on 400, and the kept ones are
     * resent after a restart with TryCount 2.
     */
    @Test
    public void legacyFailedEventsAreKeptOn5xxOrOfflineDroppedBelowAndRetriedAtTheNextStart() {
        startAndRegister(settings(false));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept to restore the network after the offline send.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sdk.sendSMEvent(UserEvent.login("offline@b.c"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.failNext(1, 400);
        sdk.sendSMEvent(UserEvent.login("dropped@b.c"));
        // The offline event sent nothing: the two requests are the registration and the post
        // answered 400.
        await(() -> server.requests().size() == 2);
        server.failNext(1, 503);
        sdk.sendSMEvent(UserEvent.login("kept@b.c"));
        await(() -> server.requests().size() == 3);
        settle();
        newProcess();
        sdk.start(settings(false), app);
        await(() -> server.events(sdk.getDeviceId()).size() == 2);
        settle();
        List<String> events = server.events(sdk.getDeviceId());
        assertEquals(2, events.size());
        assertTrue(events.get(0).contains("\"Email\":\"offline@b.c\""));
        assertTrue(events.get(1).contains("\"Email\":\"kept@b.c\""));
        for (String event : events) assertTrue(event.contains("\"TryCount\":2"));
    }

    /**
     * A wrong private key makes the stub's HMAC check fail, so registration gets 401 and no device
     * id is set.
     */
    @Test
    public void eventsBeforeTheFirstSetInfoAreSentAfterIt() {
        SMSettings bad = settings(false);
        bad.PrivateKey = "wrong";
        sdk.start(bad, app);
        await(() -> server.requests().size() == 1);
        settle();
        assertEquals(401, server.requests().get(0).status);
        sdk.sendSMEvent(UserEvent.login("a@b.c"));
        settle();
        // The event is held, not sent, while there is no device id.
        assertEquals(1, server.requests().size());
        assertEquals("", sdk.getDeviceId());
        newProcess();
        startAndRegister(settings(false));
        // After a good restart the held event reaches the new device.
        await(() -> server.events(sdk.getDeviceId()).size() == 1);
    }

    /**
     * Reloading with API-key settings registers a second device and calls onSuccess; reloading
     * with unchanged settings sends nothing and leaves the callback uncalled.
     */
    @Test
    public void reloadWithNewIdsRegistersAgainAndCallsBack() {
        startAndRegister(settings(false));
        String first = sdk.getDeviceId();
        String[] result = new String[1];
        SMCallback callback = new SMCallback() {
            public void onSuccess(String r) { result[0] = "ok"; }
            public void onError(int code, Exception e) { result[0] = "error " + code; }
        };
        sdk.reload(settings(true), callback);
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        // Both ids appear in registration order: the legacy one, then the API-key one.
        assertEquals(List.of(first, sdk.getDeviceId()), List.copyOf(server.devices().keySet()));
        result[0] = null;
        int sent = server.requests().size();
        sdk.reload(settings(true), callback);
        settle();
        assertNull(result[0]);
        assertEquals(sent, server.requests().size());
    }

    /**
     * The same infos twice give one Register post carrying the ExternalId, two requests in all.
     */
    @Test
    public void sendDeviceInfosSendsAChangedExternalId() {
        startAndRegister(settings(false));
        SMDeviceInfos infos = new SMDeviceInfos();
        infos.ExternalId = "ext-1";
        sdk.sendDeviceInfos(infos);
        sdk.sendDeviceInfos(infos);
        await(() -> bodies("POST /Devices/Register").size() == 2);
        settle();
        assertEquals(2, server.requests().size());
        assertTrue(bodies("POST /Devices/Register").get(1).contains("\"ExternalId\":\"ext-1\""));
    }
}
