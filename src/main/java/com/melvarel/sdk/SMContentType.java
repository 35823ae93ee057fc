package com.melvarel.sdk;

/**
 * Type of an in-app content, with the number used in the JSON "type".
 */
public enum SMContentType {
    Url(1), Image(2), Html(3);

    private final int value;

    SMContentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return The type with this number, or null for an unknown number.
     */
    public static SMContentType fromInteger(int value) {
        for (SMContentType type : values()) {
            if (type.value == value) {
                return type;
            }
        }

        return null;
    }
}
