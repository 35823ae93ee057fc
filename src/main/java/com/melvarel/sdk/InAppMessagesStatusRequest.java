package com.melvarel.sdk;

/**
 * Sends the in-app message opt-in status (InAppOptOut).
 */
class InAppMessagesStatusRequest extends SMEvent {
    static final long serialVersionUID = 1L;

    {
        Action = EventType.InAppOptOut;
    }

    public InAppMessagesStatusRequest() {
        super();
    }
}
