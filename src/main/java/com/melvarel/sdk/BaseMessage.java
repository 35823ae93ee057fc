package com.melvarel.sdk;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Common part of pushes and in-app messages.
 */
public abstract class BaseMessage implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Where a message comes from; events report it.
     */
    public enum LogicalType { push, inAppMessage, inAppContent }

    public String id = "";
    public String title = "";
    public String body = "";
    public Hashtable<String, String> data = null;
    LogicalType logicalType = LogicalType.push;

    /**
     * Parses a UTC date such as "2024-05-01T10:00:00.000Z".
     * @return The timestamp in milliseconds, or 0 when the date does not parse.
     */
    static long convertToTimestamp(String date) {
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.parse(date).getTime();
        } catch (Exception e) {
            SMLogger.error("SM_SDK", "Could not parse the date " + date, e);
            return 0;
        }
    }
}
