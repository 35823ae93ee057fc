/*
 * Holds one event with its action, data, creation time, try count, profile, name and status.
 * Identity is a random UUID, so equals and hashCode treat two copies of an event read back from
 * the cache as the same event. writeExternal and readExternal handle the fields in one fixed
 * order, and the subclasses shown here append their own fields after calling super.
 */
package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.UUID;

/**
 * An event sent to the platform. Kept in the event cache through Java serialization; the callback
 * is not stored.
 */
public class SMEvent implements Externalizable {
    static final long serialVersionUID = 1L;

    public enum Status { Pending, Failed }

    /**
     * A new UUID is drawn on construction, then overwritten by readExternal, so a deserialized
     * event keeps its original identity.
     */
    UUID id = UUID.randomUUID();
    EventType Action;
    Hashtable<String, String> Data;
    long Time = System.currentTimeMillis();
    int tryCount = 1;
    /**
     * Not written by writeExternal, so an event loaded from the cache has a null Callback.
     */
    transient SMCallback Callback;
    String Profile = "";
    String name = "";
    Status status = Status.Pending;

    /**
     * Externalizable needs a public no-arg constructor to recreate the object before readExternal
     * fills it.
     */
    public SMEvent() {
    }

    SMEvent(Hashtable<String, String> data, SMCallback callback) {
        Data = data;
        Callback = callback;
    }

    EventType getAction() {
        return Action;
    }

    Status getStatus() {
        return status;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SMEvent)) return false;

        return id.equals(((SMEvent) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Must read in exactly the order writeExternal writes; changing one side without the other
        // breaks every cached event.
        id = (UUID) in.readObject();
        Action = (EventType) in.readObject();
        Data = (Hashtable<String, String>) in.readObject();
        Time = in.readLong();
        tryCount = in.readInt();
        Profile = (String) in.readObject();
        name = (String) in.readObject();
        status = (Status) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(id);
        out.writeObject(Action);
        out.writeObject(Data);
        out.writeLong(Time);
        out.writeInt(tryCount);
        out.writeObject(Profile);
        out.writeObject(name);
        out.writeObject(status);
    }
}
