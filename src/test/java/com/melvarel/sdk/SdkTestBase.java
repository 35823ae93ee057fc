package com.melvarel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PlatformServer;

/**
 * Shared setup: a fresh SDK state and the stub platform server on a free loopback port for each
 * test. The SDK keeps its configuration in statics, which outlive a Robolectric test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String API_KEY = "test-api-key";
    static final String CLIENT_ID = "test-client";
    static final String PRIVATE_KEY = "test-private-key";
    static final String ENCRYPTION_KEY = "AAECAwQFBgcICQoLDA0ODw==";

    PlatformServer server;
    Application app;
    SMManager sdk;

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = PlatformServer.start(0, Paths.get("stubs/data"), API_KEY, CLIENT_ID, PRIVATE_KEY, ENCRYPTION_KEY);
        // WorkManager is a process singleton: each test's application gets its own.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        resetSdk();
        sdk = SMManager.getInstance();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    SMSettings settings(boolean apiKey) {
        SMSettings settings = new SMSettings();
        settings.WebServiceUrl = server.baseUrl();
        settings.ClientId = CLIENT_ID;
        if (apiKey) {
            settings.ApiKey = API_KEY;
        } else {
            settings.PrivateKey = PRIVATE_KEY;
        }
        settings.DoNotFetchTheToken = true;
        return settings;
    }

    /** Starts the SDK and waits for the first SetInfo to be answered. */
    void startAndRegister(SMSettings settings) {
        sdk.start(settings, app);
        await(() -> !sdk.getDeviceId().isEmpty());
    }

    /** Bodies of the requests the server received whose "METHOD path" starts with the prefix. */
    List<String> bodies(String methodAndPathPrefix) {
        return server.requests().stream().filter(r -> (r.method + " " + r.path).startsWith(methodAndPathPrefix))
                .map(r -> r.body).collect(Collectors.toList());
    }

    /** Collects the intents broadcast locally with the action from now on. */
    List<Intent> broadcasts(String action) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Runs the main looper until the condition holds; the SDK answers there from its threads. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for a condition");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending background work and main-thread callbacks finish when nothing is awaited. */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            await(() -> true);
        }
    }

    private static void resetSdk() throws Exception {
        SMManager.SECURITY_PRIVATE_KEY = "";
        SMManager.SECURITY_API_KEY = "";
        SMManager.APP_ID = "";
        SMManager.SECURITY_DECRYPTION_KEY = "";
        SMManager.WEB_SERVICE_URL = "";
        SMManager.CACHE_ITEM_LIFE_SPAN = SMClearCache.Auto;
        SMManager.IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;
        SMManager.IN_APP_CONTENT_REFRESH_TYPE = SMInAppRefreshType.None;
        SMManager.REMOTE_MESSAGE_DISPLAY_TYPE = SMRemoteMessageDisplayType.Automatic;
        SMManager.enableNotifications = true;
        SMManager.firstSetInfoSent = false;
        SMManager.inAppContentActivated = false;
        SMManager.inAppMessagesActivated = false;
        SMManager.loadCacheAsynchronously = false;
        SMManager.doNotFetchTheToken = false;
        SMManager.addInAppMessageFromPushToInAppMessageList = false;
        SMManager.securityProviderUpdateErrorCode = 0;
        SMManager.googleToken = "";
        SMManager.newTokenAlreadyReceived = false;
        SMManager.webViewNavigationOverride = null;
        SMManager.useHMS = false;
        SMManager.useSDC = false;
        SMManager.lastFailedSendAttempt = 0;
        SMManager.sendingStoppedDueTo5xx = false;
        SMManager.MAIN_ACTIVITY = null;
        SMManager.NOTIFICATION_ACTIVITY = SMNotificationActivity.class;
        SMManager.DEBUG = true;
        // The instance is created once per class loader: its own fields go back to their
        // initial values.
        SMManager instance = SMManager.getInstance();
        for (Field field : SMManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                Class<?> type = field.getType();
                field.set(instance, type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null);
            }
        }
        instance.observerManager = new SMObserverManager();
        instance.notificationSmallIconResource = R.drawable.ic_stat_name;
    }
}
