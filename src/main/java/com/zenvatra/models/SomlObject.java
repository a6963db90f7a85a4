/*
 * An object type with its properties keyed by name; getProperties hands out the live map, which
 * keeps insertion order.
 */
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class SomlObject {
    private final String type;
    private final Map<String, SomlProperty> properties = new LinkedHashMap<>();

    public SomlObject(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Map<String, SomlProperty> getProperties() {
        return properties;
    }
}
