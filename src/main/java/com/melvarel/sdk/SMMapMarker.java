package com.melvarel.sdk;

import java.io.Serializable;

/**
 * A point of a map message (type 4), read by Gson from the message body.
 */
public class SMMapMarker implements Serializable {
    static final long serialVersionUID = 1L;

    double latitude;
    double longitude;
    String title;
    String body;
}
