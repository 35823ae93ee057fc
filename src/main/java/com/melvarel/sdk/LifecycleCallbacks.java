/*
 * Tracks the app's activities so SDK work follows lifecycle events. activityCount rises on each
 * start and falls on each stop, so it is zero only when no activity is started. The start that
 * moves the count off zero reloads in-app content and messages, and may retry events that were
 * paused after server errors. Play services availability is checked on a fresh create and on every
 * resume. A pending security provider error code is shown as a dialog on the next qualifying
 * start. The managers are created on first use and then reused.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;

class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks{
        private InAppContentManager contentManager = null;
        private InAppMessageManager inAppManager = null;
        private CacheStorage storage = null;
        private DeviceEventSender serviceManager = null;
        /**
         * Started minus stopped activities; isInBackground reports zero as background.
         */
        int activityCount;
        /**
         * Most recently started activity, cleared only when that same activity stops.
         */
        Activity currentActivity;

        InAppContentManager getContentManager() {
                if (contentManager == null) {
                        contentManager = new InAppContentManager();
                }

                return contentManager;
        }

        InAppMessageManager getInAppManager() {
                if (inAppManager == null) {
                        inAppManager = new InAppMessageManager();
                }

                return inAppManager;
        }

        DeviceEventSender getServiceManager() {
                if (serviceManager == null) {
                        serviceManager = new DeviceEventSender();
                }

                return serviceManager;
        }

        Activity getCurrentActivity() {
                return currentActivity;
        }

        GoogleApiAvailability getGoogleApi() {
                // Null when the Play services classes are missing from the app, in which case
                // callers skip their work.
                GoogleApiAvailability googleApiAvailability = null;
                try {
                        googleApiAvailability = GoogleApiAvailability.getInstance();
                } catch (NoClassDefFoundError e) {
                        SMLogger.error("SM_SDK", "Firebase dependecies missing", e);
                }

                return googleApiAvailability;
        }

        /**
         * Check if Google Play services are available.
         * If they are not, then the call will initiate Google Play services problem resolution.
         */
        void checkPlayServices(Activity activity){

                if (!SMManager.useHMS) { // Otherwise device uses Huawei Mobile Services
                        // With no main activity configured every activity qualifies; otherwise
                        // only instances of that class trigger the check.
                        if (SMManager.MAIN_ACTIVITY == null || SMManager.MAIN_ACTIVITY.isInstance(activity)) { // checking play services availability
                                GoogleApiAvailability googleApiAvailability = getGoogleApi();

                                if (googleApiAvailability != null) {
                                        // Set-up the callbacks for the problem resolution task
                                        googleApiAvailability.makeGooglePlayServicesAvailable(activity)
                                                .addOnCanceledListener(() -> onPlayServicesCancelled())
                                                .addOnFailureListener((Exception e) -> onPlayServicesFailed(e));
                                }
                        }
                }
        }

        private static void onPlayServicesCancelled() {
                SMLogger.debug("SM_SDK", "Google Play Services problem resolution dialog was cancelled");
        }

        private static void onPlayServicesFailed(Exception e) {
                SMLogger.debug("SM_SDK", "Google Play Services problem resolution failed");
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // A recreated activity is checked on resume only: asking on create too completes
                // the resolution task that Play services restored for it twice, which throws.
                if (savedInstanceState == null) {
                        checkPlayServices(activity);
                }
        }

        @Override
        public void onActivityStarted(Activity activity) {
                // Activity has been started
                Context appContext = activity.getApplicationContext();
                currentActivity = activity;

                // A nonzero stored error code is shown as a Play services error dialog on the next
                // qualifying started activity.
                if (SMManager.securityProviderUpdateErrorCode != 0) {
                        if (SMManager.MAIN_ACTIVITY == null || SMManager.MAIN_ACTIVITY.isInstance(activity)) {
                                GoogleApiAvailability googleApiAvailable = getGoogleApi();
                                if (googleApiAvailable != null) {
                                        Dialog errorDialog = googleApiAvailable.getErrorDialog(activity, SMManager.securityProviderUpdateErrorCode, 0);

                                        if (errorDialog != null) {
                                                errorDialog.show();
                                        }

                                        // Reset so the dialog appears once; it is only reset when
                                        // the API was available, so the code is kept until a start
                                        // that can show it.
                                        SMManager.securityProviderUpdateErrorCode = 0;
                                }
                        }

                }

                // Checked before the increment, so this runs only for the first start after no
                // activity was started, such as a launch or a return from background.
                if (activityCount == 0) {
                        getContentManager().loadCacheAndRefresh(activity);
                        getInAppManager().refreshMessages(activity);

                        if (SMManager.useSDC && SMManager.sendingStoppedDueTo5xx) {
                                // Retries only once more than 120000 ms (two minutes) have passed
                                // since the last failed send; an earlier return to the foreground
                                // leaves sending paused.
                                if ((System.currentTimeMillis() - SMManager.lastFailedSendAttempt) > 120000L) {
                                        // Cleared before retrying, so later foreground starts do
                                        // not retry again unless a new failure sets the flag.
                                        SMManager.sendingStoppedDueTo5xx = false;
                                        getServiceManager().retryFailedEvents(appContext.getApplicationContext());
                                }
                        }
                }

                activityCount++;
        }

        boolean isInBackground() {
                return activityCount == 0;
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
                // Runs on every resume, including recreated activities that onActivityCreated
                // skipped.
                checkPlayServices(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
                activityCount--;
                // Compared by identity, so when an older activity stops after a newer one started,
                // the newer one is kept.
                if(currentActivity == activity)
                {
                        currentActivity = null;
                }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
}
