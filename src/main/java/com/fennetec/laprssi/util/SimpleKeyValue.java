package com.fennetec.laprssi.util;

/**
 * A key with its display value, e.g. a channel frequency and its name. Spinners show toString(),
 * which is the value.
 */
public class SimpleKeyValue {
    private String key;
    private String value;

    public SimpleKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
