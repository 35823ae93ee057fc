package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An in-app message, with the seen and deleted flags the app sets through SMManager.
 */
public class SMInAppMessage extends InAppMessage {
    static final long serialVersionUID = 1L;
    boolean seen = false;
    boolean deleted = false;

    /**
     * Needed by Externalizable.
     */
    public SMInAppMessage() {
    }

    SMInAppMessage(String json) {
        super(json);
    }

    /**
     * Converts a message read from an old cache.
     */
    SMInAppMessage(InAppMessage old) {
        this.id = old.id;
        this.title = old.title;
        this.body = old.body;
        this.data = old.data;
        this.logicalType = old.logicalType;
        this.type = old.type;
        this.buttons = old.buttons;
        this.receptionDate = old.receptionDate;
        this.markers = old.markers;
        this.creation = old.creation;
        this.expiration = old.expiration;
        this.profileId = old.profileId;
        this.metadata = old.metadata;
        this.tags = old.tags;
    }

    /**
     * The in-app part of a push.
     */
    SMInAppMessage(NotificationMessage push) {
        this.id = push.id;
        this.title = push.title;
        this.body = push.body;
        this.type = push.type;
        this.data = push.data;
        this.buttons = push.notificationButtons;
        this.logicalType = LogicalType.inAppMessage;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);

        // Same rule as InAppMessage: the flags follow a version written after its fields.
        double version = (Double) input.readObject();

        if (version >= 4.5) {
            this.seen = (Boolean) input.readObject();
            this.deleted = (Boolean) input.readObject();
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);

        output.writeObject(this.smVersion);
        output.writeObject(this.seen);
        output.writeObject(this.deleted);
    }
}
