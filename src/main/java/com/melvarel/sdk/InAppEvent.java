package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Reports that a push or an in-app message was received (PushReceived).
 */
class InAppEvent extends ActionEvent {
    static final long serialVersionUID = 1L;

    {
        Action = EventType.PushReceived;
    }

    public InAppEvent() {
        super();
    }

    public InAppEvent(String id, BaseMessage.LogicalType type, Hashtable<String, String> data) {
        super(id, type, data);
    }
}
