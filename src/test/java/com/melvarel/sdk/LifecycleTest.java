/*
 * Checks what the SDK does when activities come to the foreground: fetching in-app messages and
 * contents once their refresh is due, resuming event sending after a 5xx pause, and handling a
 * Google Play Services error. Activities are driven with Robolectric controllers. Results are read
 * from the test server's recorded requests, static SMManager fields, and the Robolectric log and
 * dialog shadows.
 */
package com.melvarel.sdk;

import static org.junit.Assert.*;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class LifecycleTest extends SdkTestBase {
    /**
     * Counts message and content fetches together, so each foreground where both are due adds 2.
     */
    int fetches() {
        return bodies("GET /IAM/").size() + bodies("GET /IAC/").size();
    }

    @Test
    public void comingToTheForegroundFetchesMessagesAndContentsWhenDue() {
        SMSettings settings = settings(false);
        settings.InAppMessageRefreshType = SMInAppRefreshType.Minutely;
        settings.InAppContentRefreshType = SMInAppRefreshType.Minutely;
        startAndRegister(settings);
        SMObserverManager observers = sdk.getObserverManager();
        await(() -> observers.getInAppMessageLiveData().getValue() != null && observers.getInAppContentLiveData().getValue() != null);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        settle();
        // Startup made one fetch of each, and the first foreground adds none because neither
        // refresh is due yet.
        assertEquals(2, fetches());

        // 61 seconds back is just past the Minutely interval of 60_000 ms, so both refreshes
        // become due.
        long past = System.currentTimeMillis() - 61_000;
        new InAppMessageManager().saveLastFetch(app, past);
        new InAppContentManager().saveLastFetch(app, past);
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        settle();
        // The count stays at 2 because the second activity starts while the first is still
        // visible, which is not a new foreground.
        assertEquals(2, fetches());
        first.pause().stop();
        second.pause().stop();
        // The next two fetches fail with 503. The foreground after that fetches both again, so a
        // failed fetch leaves the refresh due.
        server.failNext(2, 503);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        await(() -> fetches() == 4);
        settle();
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> fetches() == 6);
        settle();
        assertEquals(6, fetches());
    }

    @Test
    public void sendingResumesInTheForegroundTwoMinutesAfterA5xx() {
        startAndRegister(settings(true));
        server.failNext(1, 503);
        sdk.getWebServiceManager().sendEvent(app, new InAppEvent("m1", BaseMessage.LogicalType.inAppMessage, null));
        await(() -> server.requests().stream().anyMatch(r -> r.status == 503));
        SMManager.sendingStoppedDueTo5xx = true;
        // 100 seconds since the failure is under two minutes, so the next foreground keeps sending
        // stopped and posts nothing new.
        SMManager.lastFailedSendAttempt = System.currentTimeMillis() - 100_000;
        ActivityController<Activity> early = Robolectric.buildActivity(Activity.class).setup();
        settle();
        assertTrue(SMManager.sendingStoppedDueTo5xx);
        assertEquals(1, bodies("POST /api/mobile/v1/sdk/devices/" + sdk.getDeviceId() + "/events").size());

        early.pause().stop();
        // 121 seconds is past two minutes, so the next foreground clears the stop and resends the
        // event with retrycount 1.
        SMManager.lastFailedSendAttempt = System.currentTimeMillis() - 121_000;
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> server.events(sdk.getDeviceId()).size() == 1);
        assertFalse(SMManager.sendingStoppedDueTo5xx);
        assertTrue(server.events(sdk.getDeviceId()).get(0).contains("\"retrycount\":1"));
    }

    @Test
    public void withoutPlayServicesActivitiesStillStart() {
        startAndRegister(settings(false));
        // With a nonzero error code, starting the activity shows a resolution dialog and logs the
        // failure twice, and the code is then reset to 0.
        SMManager.securityProviderUpdateErrorCode = 2;
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        settle();

        assertTrue(controller.get().getWindow().getDecorView().isAttachedToWindow());
        assertEquals(2, ShadowLog.getLogsForTag("SM_SDK").stream()
                .filter(l -> l.msg.equals("Google Play Services problem resolution failed")).count());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, SMManager.securityProviderUpdateErrorCode);

        // A recreated fragment activity (a rotation) starts again too.
        Robolectric.buildActivity(FragmentActivity.class).setup().recreate();
        settle();
    }
}
