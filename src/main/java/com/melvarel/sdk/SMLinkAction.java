package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Action of a button or link, read by Gson from the JSON "action" number: simple only reports the
 * click, url opens the value in a browser, deeplink opens the value as a URI inside the app.
 */
public enum SMLinkAction {
    @SerializedName("0") simple,
    @SerializedName("1") url,
    @SerializedName("2") deeplink
}
