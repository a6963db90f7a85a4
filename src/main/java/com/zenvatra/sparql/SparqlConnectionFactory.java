package com.zenvatra.sparql;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.repository.sparql.SPARQLRepository;

/** Keeps one SPARQL repository per endpoint URL, which takes both its queries and its updates. */
public class SparqlConnectionFactory {
    private final Map<String, SPARQLRepository> repositories = new ConcurrentHashMap<>();

    public SparqlConnection getConnection(String endpoint) {
        // One repository is created per distinct endpoint string and kept until close. Each call
        // opens a new connection, which the caller must close.
        return new SparqlConnection(repositories.computeIfAbsent(endpoint, SPARQLRepository::new).getConnection());
    }

    public void close() {
        // The map is emptied afterwards, so a later call builds fresh repositories.
        repositories.values().forEach(SPARQLRepository::shutDown);
        repositories.clear();
    }
}
