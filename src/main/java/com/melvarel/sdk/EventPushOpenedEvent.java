/*
 * One constructor serves pushes and in-app messages and takes their logical type. The other fixes
 * the type to inAppContent and records the display mode, which stays null with the first
 * constructor. The display mode is written after ActionEvent's fields and must be read back in
 * that order.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Reports that a push, an in-app message or an in-app content was opened (PushOpened).
 */
class EventPushOpenedEvent extends ActionEvent {
    static final long serialVersionUID = 1L;
    SMInAppContent.DisplayMode displayMode;

    {
        Action = EventType.PushOpened;
    }

    public EventPushOpenedEvent() {
        super();
    }

    public EventPushOpenedEvent(String id, BaseMessage.LogicalType type, Hashtable<String, String> data) {
        super(id, type, data);
    }

    public EventPushOpenedEvent(String id, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode) {
        super(id, BaseMessage.LogicalType.inAppContent, data);

        this.displayMode = displayMode;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        displayMode = (SMInAppContent.DisplayMode) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeObject(displayMode);
    }
}
