/*
 * Represents an event that carries an action string and a logical type, either push or in-app
 * message, on top of SMEvent's data. writeExternal writes the superclass part first, then a
 * version number, the action and the type. readExternal reads them back in that same order. It
 * also accepts older streams that stored a boolean in place of the type.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class ActionEvent extends SMEvent {
    static final long serialVersionUID = 1L;
    public String action;
    /**
     * Stays push when the no-argument constructor is used, until readExternal replaces it.
     */
    BaseMessage.LogicalType type = BaseMessage.LogicalType.push;

    /**
     * Written ahead of the action so readers can tell which layout follows; streams at 1.4 or
     * above hold the type object.
     */
    double version = 1.4;

    public ActionEvent() {
        super();
    }

    public ActionEvent(String action, BaseMessage.LogicalType type, Hashtable<String, String> data) {
        super(data, null);

        this.action = action;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ActionEvent that = (ActionEvent) o;

        // Calls equals on this instance's action, so action must be non-null here and in hashCode.
        return type == that.type && action.equals(that.action);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + action.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // A read failure is logged and thrown on, so no half-read event is returned.
        try {
            double version = (double) in.readObject();
            action = (String) in.readObject();

            // Example: a stream written with version 1.3 holds a boolean here, where true becomes
            // inAppMessage and false becomes push.
            if (version >= 1.4) {
                type = (BaseMessage.LogicalType) in.readObject();
            } else {
                boolean inapp = (boolean) in.readObject();

                type = inapp ? BaseMessage.LogicalType.inAppMessage : BaseMessage.LogicalType.push;
            }
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "Error while deserializing action event", e);
            throw new IOException("Error while deserializing action event", e);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        // The order must match readExternal exactly: version, action, type.
        out.writeObject(version);
        out.writeObject(action);
        out.writeObject(type);
    }
}
