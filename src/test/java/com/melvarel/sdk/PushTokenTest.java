/*
 * Checks how the SDK gets a push token, sends it to the stub server and records the user's and the
 * OS's notification choice. Each test starts the SDK through SdkTestBase and then reads the
 * server: lastSetInfo is the last body the device sent to a registration or update route, and
 * tests search it for JSON fragments. An unchanged server.requests() count proves a call sent
 * nothing, so settle() runs before each count to let sends still in flight be logged first.
 */
package com.melvarel.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTokenTest extends SdkTestBase {

    /**
     * The server keeps the last body per device id, so this finds a body only after
     * startAndRegister has made the SDK's id known to the server.
     */
    String lastSetInfo() {
        return server.devices().get(sdk.getDeviceId());
    }

    @Test
    public void fcmTokenFetchedAtStartUnlessDoNotFetchTheTokenReachesTheServerAndTheApp() {
        // Registered before any start so no token broadcast slips by; the list fills while await
        // and settle run the main looper.
        List<Intent> broadcasts = broadcasts("SMReceivedGCMToken");
        startAndRegister(settings(false));
        settle();
        // settings() turns token fetching off, so the registration is the only request and nothing
        // is broadcast.
        assertEquals(1, server.requests().size());
        assertTrue(broadcasts.isEmpty());

        SMSettings fetching = settings(false);
        fetching.DoNotFetchTheToken = false;
        // Same settings but with fetching allowed; the SDK is not reset in between.
        sdk.start(fetching, app);
        // The stub's Task is already complete, so getResult gives the token the SDK read.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        await(() -> lastSetInfo().contains("\"DeviceToken\":\"" + token + "\""));
        assertTrue(lastSetInfo().contains("\"OptOut\":\"0\""));
        assertEquals(token, broadcasts.get(0).getStringExtra("SMDataGCMToken"));
        assertEquals(token, sdk.getObserverManager().getTokenLiveData().getValue());
        settle();
        // Handing the SDK the token it already sent must add no request.
        int sent = server.requests().size();
        sdk.setFirebaseToken(token);
        settle();
        assertEquals(sent, server.requests().size());
    }

    /**
     * In API-key mode a token is sent once per new value, a failed send does not count as sent,
     * and a value given while another is being sent is dropped until it is given again.
     */
    @Test
    public void setFirebaseTokenIsSentOnceAndAgainAfterAFailedSend() {
        startAndRegister(settings(true));
        sdk.setFirebaseToken("t1");
        sdk.setFirebaseToken("t1");
        await(() -> lastSetInfo().contains("\"push_token\":\"t1\""));
        settle();
        // The registration plus one t1 update, so the repeated t1 sent nothing.
        assertEquals(2, server.requests().size());
        // The stub answers the t2 update with 503 and stores nothing, so the device still shows
        // t1.
        server.failNext(1, 503);
        sdk.setFirebaseToken("t2");
        await(() -> server.requests().size() == 3);
        settle();
        sdk.setFirebaseToken("t2");
        await(() -> lastSetInfo().contains("\"push_token\":\"t2\""));
        // The fourth request is the retried t2 update, a PUT to the device's path.
        assertEquals("PUT", server.requests().get(3).method);
        // t4 arrives while t3 is being sent: skipped then, it is sent when it comes again.
        settle();
        sdk.setFirebaseToken("t3");
        sdk.setFirebaseToken("t4");
        await(() -> server.requests().size() == 5);
        settle();
        sdk.setFirebaseToken("t4");
        await(() -> server.requests().size() == 6 && lastSetInfo().contains("\"push_token\":\"t4\""));
    }

    /**
     * With com.huawei.hwid installed the HuaweiApiAvailability stub reports HMS available, and the
     * HmsInstanceId stub hands out a token starting with "hms-" that must reach the server with
     * ProviderName Huawei.
     */
    @Test
    public void hmsIsUsedWhenHmsCoreIsInstalledAndPlayServicesAreNot() throws Exception {
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        shadowOf(app.getPackageManager()).installPackage(hmsCore);
        // No public test API adds an asset: a small APK holding only the asset is added to the
        // app's AssetManager through its hidden addAssetPath.
        File apk = Files.createTempFile("agconnect", ".apk").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/agconnect-services.json"));
            // The HmsInstanceId stub throws on an empty app id, so the asset supplies a non-empty
            // client/app_id.
            zip.write("{\"client\":{\"app_id\":\"12345\"}}".getBytes());
        }
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());
        SMSettings settings = settings(false);
        settings.DoNotFetchTheToken = false;
        startAndRegister(settings);
        await(() -> lastSetInfo().contains("\"DeviceToken\":\"hms-"));
        assertTrue(lastSetInfo().contains("\"ProviderName\":\"Huawei\""));
    }

    @Test
    public void enableAndDisableNotificationsStoreTheChoiceAndSendTheOptOut() {
        startAndRegister(settings(false));
        sdk.enableNotifications();
        sdk.enableNotifications();
        await(() -> lastSetInfo().contains("\"OptOut\":\"0\""));
        assertTrue(sdk.areNotificationEnabled());
        sdk.disableNotifications();
        sdk.disableNotifications();
        await(() -> lastSetInfo().contains("\"OptOut\":\"1\""));
        settle();
        assertFalse(sdk.areNotificationEnabled());
        // Registration plus two sends at most: of the four switch calls, the repeats added no
        // request.
        assertEquals(3, server.requests().size());
    }

    /**
     * push_optin follows both the user's choice and the OS setting, while the stored user choice
     * stays enabled.
     */
    @Test
    public void apiKeyOptInFollowsTheChoiceAndTheOs() {
        startAndRegister(settings(true));
        assertTrue(sdk.areNotificationsAllowedByOS());
        sdk.enableNotifications();
        await(() -> lastSetInfo().contains("\"push_optin\":\"optin\""));
        // Turns notifications off at OS level through Robolectric's NotificationManager shadow.
        shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(sdk.areNotificationsAllowedByOS());
        sdk.enableNotifications();
        await(() -> lastSetInfo().contains("\"push_optin\":\"optout\""));
        assertTrue(sdk.areNotificationEnabled());
    }

    @Test
    public void postNotificationPermissionCalls() {
        // The permission calls need only setApplication, not start.
        sdk.setApplication(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        assertFalse(sdk.isPostNotificationPermissionGranted());
        assertFalse(sdk.isExplanationNeededForPostNotificationPermission(activity));
        // Robolectric asks for no rationale until the package manager shadow says so.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        assertTrue(sdk.isExplanationNeededForPostNotificationPermission(activity));
        sdk.requestPostNotificationPermission(activity, 7);
        assertArrayEquals(new String[]{permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(permission);
        assertTrue(sdk.isPostNotificationPermissionGranted());
    }
}
