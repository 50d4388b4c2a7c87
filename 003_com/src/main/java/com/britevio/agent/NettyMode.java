/*
 * Lists the modes that NettyEndpoint.start switches on, each carrying its own name as text for
 * lookup.
 */
package com.britevio.agent;

public enum NettyMode {
    CLIENT("CLIENT"),
    SERVER("SERVER"),
    BOTH("BOTH"),
    OFF("OFF");

    private String textValue;

    NettyMode(String textValue) {
        this.textValue = textValue;
    }

    public String getTextValue() {
        return textValue;
    }

    /**
     * Case-insensitive lookup, e.g. "both" gives BOTH; unknown text or null throws
     * IllegalArgumentException.
     */
    public static NettyMode fromString(String text) {
        for (NettyMode mode : values()) {
            if (mode.textValue.equalsIgnoreCase(text)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Enum entry not found " + text);
    }
}
