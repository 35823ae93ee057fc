/*
 * Builds one in-app content from its JSON object, keeping defaults for keys that are missing or
 * null, and serializes it with its transient image carried as trailing bytes. A parse error is
 * logged and swallowed, so fields read before it keep their values and the rest keep their
 * defaults. writeObject and readObject must stay in step: default fields first, then one object
 * holding the PNG bytes or null.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * An in-app content of a category. The downloaded image of an Image content is kept in the cache
 * as PNG bytes.
 */
public class SMInAppContent implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * The JSON "displayMode" number is the ordinal. OnlyOnce contents are no longer returned once
     * seen in an earlier session.
     */
    public enum DisplayMode { OnlyOnce, UntilReplaced }

    String id = "";
    String category = "";
    String body = "";
    SMContentType type;
    long creation = 0;
    long expiration = 0;
    DisplayMode displayMode = DisplayMode.OnlyOnce;
    Hashtable<String, String> data;
    SMLink[] links;
    boolean seen = false;
    /**
     * Transient, so it is false again whenever the content is read back from the cache.
     */
    transient boolean firstSeenInCurrentSession = false;
    /**
     * The body of this Image content is an image URL the SDK downloads.
     */
    boolean toBeDownloaded = false;
    /**
     * Bitmap is not serializable, so default serialization skips it and writeObject and readObject
     * carry it by hand.
     */
    transient Bitmap image;

    SMInAppContent(String json) {
        try {
            JSONObject jContent = new JSONObject(json);
            Gson gson = new Gson();

            if (!jContent.isNull("id"))
                this.id = jContent.getString("id");
            if (!jContent.isNull("category"))
                this.category = jContent.getString("category");
            if (!jContent.isNull("type"))
                this.type = SMContentType.fromInteger(jContent.getInt("type"));
            if (!jContent.isNull("body"))
                this.body = jContent.getString("body");
            if (!jContent.isNull("creation"))
                this.creation = toTimestamp(jContent.get("creation"));
            if (!jContent.isNull("expiration"))
                this.expiration = toTimestamp(jContent.get("expiration"));
            if (!jContent.isNull("displayMode"))
                this.displayMode = DisplayMode.values()[jContent.getInt("displayMode")];
            if (!jContent.isNull("data"))
                this.data = gson.fromJson(jContent.get("data").toString(), new TypeToken<Hashtable<String, String>>(){}.getType());
            if (!jContent.isNull("links"))
                this.links = gson.fromJson(jContent.get("links").toString(), SMLink[].class);
            if (!jContent.isNull("download"))
                this.toBeDownloaded = jContent.getBoolean("download");
        } catch (Exception e) {
            SMLogger.error("SM_SDK", e.getMessage(), e);
        }
    }

    /**
     * A date is either a number of milliseconds or a date string.
     */
    private static long toTimestamp(Object date) {
        // A JSON number stays as milliseconds, with a fractional value truncated by longValue. Any
        // other value goes through its text to convertToTimestamp, which gives 0 when it does not
        // parse.
        return date instanceof Number ? ((Number) date).longValue() : BaseMessage.convertToTimestamp(date.toString());
    }

    public String getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public SMContentType getType() {
        return type;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        byte[] png = null;

        if (image != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            png = stream.toByteArray();
        }

        // Null is written when there is no image, so the reader always finds exactly one object
        // after the default fields.
        out.writeObject(png);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        byte[] png = (byte[]) in.readObject();

        if (png != null) {
            // decodeByteArray returns null for bytes it cannot decode, leaving the content without
            // an image.
            image = BitmapFactory.decodeByteArray(png, 0, png.length);
        }
    }
}
