/*
 * Each static factory sets the action, a name equal to the action's enum name, and the email as
 * both Profile and Email. custom passes an empty email and then replaces the name and Data. Email
 * is written after the SMEvent fields and read back in that same order.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * A user event for SMManager.sendSMEvent: login, logout, registration, unregistration or a custom
 * event.
 */
public class UserEvent extends SMEvent {
    static final long serialVersionUID = 1L;
    public String Email = "";

    /**
     * Externalizable needs this to recreate cached events before readExternal fills them.
     */
    public UserEvent() {
        super();
    }

    /**
     * The implicit super() is SMEvent's no-arg constructor, so Data starts null and Callback is
     * unset until a caller sets them.
     */
    UserEvent(EventType action, String email) {
        Action = action;
        // The API-key body carries Profile only; the legacy body sends Profile, else Email.
        Profile = email;
        Email = email;
        name = action.toString();
    }

    public static UserEvent login(String email) {
        return new UserEvent(EventType.UserLogin, email);
    }

    public static UserEvent logout(String email) {
        return new UserEvent(EventType.UserLogout, email);
    }

    public static UserEvent registration(String email) {
        return new UserEvent(EventType.UserRegistration, email);
    }

    public static UserEvent unregistration(String email) {
        return new UserEvent(EventType.UserUnregistration, email);
    }

    public static UserEvent custom(String name, Hashtable<String, String> data) {
        UserEvent event = new UserEvent(EventType.UserCustomEvent, "");
        // Replaces the UserCustomEvent name the constructor set with the caller's event name.
        event.name = name;
        event.Data = data;

        return event;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        Email = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeObject(Email);
    }
}
