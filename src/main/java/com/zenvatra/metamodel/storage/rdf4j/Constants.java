/*
 * Builds IRIs by appending a local name to one shared namespace.
 */
package com.zenvatra.metamodel.storage.rdf4j;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

public final class Constants {
    public static final String NAMESPACE = "http://www.vendor.example/semantic-object#";
    public static final IRI SCHEMA_ID = toIri("schemaId");

    private Constants() {
    }

    /**
     * No separator is added, so the local name follows the namespace's trailing hash.
     */
    public static IRI toIri(String localName) {
        return SimpleValueFactory.getInstance().createIRI(NAMESPACE + localName);
    }
}
