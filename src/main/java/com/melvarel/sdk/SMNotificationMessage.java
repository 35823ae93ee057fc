package com.melvarel.sdk;

import android.os.Bundle;

/**
 * A push as given to the app.
 */
public class SMNotificationMessage extends NotificationMessage {
    static final long serialVersionUID = 1L;

    SMNotificationMessage(Bundle bundle) {
        super(bundle);
    }

    SMNotificationMessage(String json) {
        super(json);
    }
}
