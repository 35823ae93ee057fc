package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

class PushTokenHandler {

    /**
     * Receivers must match the action and extra names exactly; the same token is also posted
     * through the observer manager.
     */
    void broadcastToken(Context context, String googleToken) {
        Intent intent = createIntent();
        intent.setAction("SMReceivedGCMToken");
        intent.putExtra("SMDataGCMToken", googleToken);
        SMLogger.info("SM_SDK","Sending broadcast SMReceivedGCMToken");
        createLocalBroadcaster().sendLocalBroadcast(context, intent);
        getSMManager().getObserverManager().getTokenLiveData().postValue(googleToken);
    }

    Intent createIntent() {
        return new Intent();
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    LocalBroadcaster createLocalBroadcaster() {
        return new LocalBroadcaster();
    }

    CacheStorage createPreferenceStorage() {
        return new CacheStorage();
    }

    DeviceEventSender createEventSender() {
        return new DeviceEventSender();
    }

    /**
     * SMManager.googleToken is overwritten before the in-progress check, so even a call that is
     * skipped below updates it.
     */
    void updateToken(final Context context, final String googleToken) {
        final CacheStorage storage = createPreferenceStorage();

        // NotificationEnabled is only written when nothing is stored yet; a stored value always
        // wins over SMManager.enableNotifications.
        String notificationEnabledSaved = storage.getValue(context, "NotificationEnabled");
        String previousToken = SMManager.googleToken;
        SMManager.googleToken = googleToken;

        // If nothing is stored yet, the value of SMManager.enableNotifications
        // is used to initialize notifications.
        if(notificationEnabledSaved.equals("") && SMManager.enableNotifications){
            storage.setValue(context, "NotificationEnabled", "true");
        } else if(notificationEnabledSaved.equals("")){
            storage.setValue(context, "NotificationEnabled", "false");
        }

        // Let's be sure not to treat the token several times in parallel
        if(!SMManager.newTokenAlreadyReceived) {
            // The token has not yet been processed, let's block other threads
            SMManager.newTokenAlreadyReceived = true;

            // In case the token has already been received and sent, it is a duplicate
            if ((previousToken != null) && previousToken.equals(googleToken) && googleToken.equals(storage.getValue(context, SMManager.PROPERTY_REG_ID)) && (storage.getValue(context, "SMTokenSent")).equals("true")) {
                // A token counts as unchanged only if it equals the previous one and the one last
                // sent, and that send succeeded, so a token skipped while another was being sent,
                // or whose send failed, is sent again.
                SMLogger.info("SM_SDK","The token didn't change. Current value is " + googleToken);
                SMManager.newTokenAlreadyReceived = false;
            } else {
                // The token is sent to the platform with a SetInfo event
                SMEvent smEvent = new SetInfoEvent();

                storage.setValue(context, "RegistrationID", googleToken);
                // Reset before sending so a failed or interrupted send leaves the token marked
                // unsent.
                storage.setValue(context, "SMTokenSent", "false");

                smEvent.Callback = new SMCallback() {
                    @Override
                    public void onError(int statusCode, Exception e) {
                        SMLogger.error("SM_SDK","Token could not be sent to the platform", e);
                        // The flag is cleared on either outcome so the next token can be
                        // processed.
                        SMManager.newTokenAlreadyReceived = false;
                    }

                    @Override
                    public void onSuccess(String response) {
                        SMLogger.info("SM_SDK","Token correctly sent to the platform");
                        storage.setValue(context, "SMTokenSent", "true");
                        SMManager.newTokenAlreadyReceived = false;
                    }
                };
                createEventSender().sendEvent(context, smEvent);
                // The broadcast goes out right away, without waiting for the send result.
                broadcastToken(context, googleToken);
            }
        } else{
            SMLogger.info("SM_SDK","The new token is already being managed");
        }
    }
}
