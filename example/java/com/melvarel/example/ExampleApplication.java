package com.melvarel.example;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.melvarel.sdk.SMInAppRefreshType;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMSettings;

/**
 * Starts the SDK against the platform's web service; here the stub server on this machine
 * (system property example.server, with the stub server's default API key and client id).
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Without the manifest merger WorkManager's startup provider is absent: the app initialises it.
        WorkManager.initialize(this, new Configuration.Builder().build());

        SMSettings settings = new SMSettings();
        settings.WebServiceUrl = System.getProperty("example.server", "http://127.0.0.1:8080");
        settings.ClientId = "test-client";
        settings.ApiKey = "test-api-key";
        settings.InAppMessageRefreshType = SMInAppRefreshType.Minutely;
        settings.InAppContentRefreshType = SMInAppRefreshType.Minutely;
        SMManager.getInstance().start(settings, this);
    }
}
