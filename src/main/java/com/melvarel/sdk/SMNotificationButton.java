package com.melvarel.sdk;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A button of a push or an in-app message, read by Gson. The main action of a push is one
 * without id and label.
 */
public class SMNotificationButton implements Serializable {
    static final long serialVersionUID = 1L;

    public String id = "";
    public String label = "";
    public String value = "";
    public SMLinkAction action = SMLinkAction.simple;
    public Hashtable<String, String> data = null;
}
