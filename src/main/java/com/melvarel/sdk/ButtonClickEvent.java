/*
 * Besides what ActionEvent writes, the event carries the button's id, label and data. readExternal
 * must read these after the parent's fields and in the same order writeExternal wrote them, or the
 * stored event no longer reads back.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Reports a click on a button or link of a message (ClickButton); data is the button's data.
 */
class ButtonClickEvent extends ActionEvent {
    static final long serialVersionUID = 1L;
    String buttonId;
    String label;
    Hashtable<String, String> data;

    {
        // The instance initializer sets Action for both constructors, including the public
        // no-argument one that Externalizable needs to read an event back.
        Action = EventType.ClickButton;
    }

    public ButtonClickEvent() {
        super();
    }

    public ButtonClickEvent(String buttonId, String label, String messageId, BaseMessage.LogicalType type, Hashtable<String, String> messageData, Hashtable<String, String> buttonData) {
        super(messageId, type, messageData);

        this.buttonId = buttonId;
        this.label = label;
        // The message's data goes to ActionEvent; only the button's own data is kept here.
        this.data = buttonData;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        buttonId = (String) in.readObject();
        label = (String) in.readObject();
        data = (Hashtable<String, String>) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeObject(buttonId);
        out.writeObject(label);
        out.writeObject(data);
    }
}
