/*
 * Sets the action to SetInfo in an instance initializer, which runs for both constructors,
 * including the no-arg one used when the event is read from the cache. isNew is written after the
 * SMEvent fields and read back from the same position.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Sends the device information (SetInfo); isNew marks the first one, which registers the device.
 */
class SetInfoEvent extends SMEvent {
    static final long serialVersionUID = 1L;
    boolean isNew;

    {
        Action = EventType.SetInfo;
    }

    public SetInfoEvent() {
        super();
    }

    public SetInfoEvent(SMCallback callback, boolean isNew) {
        super(null, callback);

        this.isNew = isNew;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        isNew = in.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeBoolean(isNew);
    }
}
