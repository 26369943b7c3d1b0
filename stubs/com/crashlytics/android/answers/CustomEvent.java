// Stand-in for the analytics kit's named event (Answers CustomEvent), which no reachable registry
// serves: a name and its attributes in the order they were put.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    private final String name;
    private final Map<String, String> customAttributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    /**
     * Returns this event so that calls can be chained.
     */
    public CustomEvent putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return this;
    }
}
