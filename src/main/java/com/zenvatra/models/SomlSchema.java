/*
 * A schema id with its objects keyed by name in insertion order, the order tasks are generated in.
 */
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class SomlSchema {
    private final String id;
    private final Map<String, SomlObject> objects = new LinkedHashMap<>();

    public SomlSchema(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, SomlObject> getObjects() {
        return objects;
    }
}
