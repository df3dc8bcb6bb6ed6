package com.mivilin.rescuesdk.internal.session.init;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Body of the session descriptor request: named string values, sent as a JSON object.
 */
public class SessionRequest {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void put(String name, String value) {
        if (value != null) {
            values.put(name, value);
        }
    }

    public Map<String, String> asMap() {
        return values;
    }
}
