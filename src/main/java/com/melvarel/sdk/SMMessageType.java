package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Type of a message, read by Gson from the JSON "type" number. Map messages carry map markers in
 * their body.
 */
public enum SMMessageType {
    @SerializedName("0") Undefined,
    @SerializedName("1") Url,
    @SerializedName("2") Image,
    @SerializedName("3") Html,
    @SerializedName("4") Map,
    @SerializedName("5") Hidden
}
