/*
 * Null-safe conversion of an RDF4J value to its string form: an IRI's full text or a literal's
 * label.
 */
package com.zenvatra.sparql;

import org.eclipse.rdf4j.model.Value;
import org.jetbrains.annotations.Nullable;

public final class Rdf4jValueConverter {
    private Rdf4jValueConverter() {
    }

    public static @Nullable String convertAsString(@Nullable Value value) {
        return value == null ? null : value.stringValue();
    }
}
