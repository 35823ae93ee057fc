package com.melvarel.sdk;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A link of an in-app content, read by Gson.
 */
public class SMLink implements Serializable {
    static final long serialVersionUID = 1L;

    public String id = "";
    public String label = "";
    public String value = "";
    public SMLinkAction action = SMLinkAction.simple;
    public Hashtable<String, String> data = null;
}
