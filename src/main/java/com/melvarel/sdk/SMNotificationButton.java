package com.melvarel.sdk;

/**
 * A button of a push or an in-app message, read by Gson: a link shown as a button. The main
 * action of a push is one without id and label.
 */
public class SMNotificationButton extends SMLink {
    static final long serialVersionUID = 1L;
}
