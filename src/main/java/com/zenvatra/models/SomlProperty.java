/*
 * One property constraint: its IRI, a minimum count, an optional maximum and an optional range
 * IRI.
 */
package com.zenvatra.models;

import org.jetbrains.annotations.Nullable;

public class SomlProperty {
    private final String iri;
    private final int min;
    /**
     * Null means no upper bound; with min 0 and no max, the task generator makes no cardinality
     * task.
     */
    private final Integer max;
    private final String range;

    public SomlProperty(String iri, int min, @Nullable Integer max, @Nullable String range) {
        this.iri = iri;
        this.min = min;
        this.max = max;
        this.range = range;
    }

    public String getIri() {
        return iri;
    }

    public int getMin() {
        return min;
    }

    public @Nullable Integer getMax() {
        return max;
    }

    public @Nullable String getRange() {
        return range;
    }
}
