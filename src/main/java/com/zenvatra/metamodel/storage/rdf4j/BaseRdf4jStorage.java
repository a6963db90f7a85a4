/*
 * Runs storage actions against a SPARQL endpoint. It asks the EndpointProvider for the URL on
 * every call and opens a fresh connection from the factory each time. withConnection runs one
 * action, and withTransaction wraps it in begin, commit and rollback. RDF4J errors become checked
 * store exceptions whose message carries getName.
 */
package com.zenvatra.metamodel.storage.rdf4j;

import com.zenvatra.metamodel.storage.SomlStoreException;
import com.zenvatra.metamodel.storage.UnreachableStoreException;
import com.zenvatra.soaas.common.connection.EndpointProvider;
import com.zenvatra.sparql.SparqlConnection;
import com.zenvatra.sparql.SparqlConnectionFactory;

import java.util.function.Function;

import org.eclipse.rdf4j.common.exception.RDF4JException;

public abstract class BaseRdf4jStorage {
    private final EndpointProvider endpointProvider;
    private final SparqlConnectionFactory connectionFactory;

    protected BaseRdf4jStorage(EndpointProvider endpointProvider, SparqlConnectionFactory connectionFactory) {
        this.endpointProvider = endpointProvider;
        this.connectionFactory = connectionFactory;
    }

    /**
     * Try-with-resources closes the connection before the catch runs, so an RDF4J error from
     * opening, acting or closing surfaces as UnreachableStoreException.
     */
    protected <T> T withConnection(Function<SparqlConnection, T> action) throws UnreachableStoreException {
        String endpoint = endpointProvider.getEndpoint();
        try (SparqlConnection connection = connectionFactory.getConnection(endpoint)) {
            return action.apply(connection);
        } catch (RDF4JException e) {
            throw new UnreachableStoreException(getName() + " cannot reach " + endpoint + ": " + e.getMessage(), e);
        }
    }

    protected <T> T withTransaction(Function<SparqlConnection, T> action) throws SomlStoreException {
        String endpoint = endpointProvider.getEndpoint();
        try (SparqlConnection connection = connectionFactory.getConnection(endpoint)) {
            connection.begin();
            try {
                T result = action.apply(connection);
                connection.commit();
                return result;
            } catch (RuntimeException e) {
                connection.rollback();
                throw e;
            }
        } catch (RDF4JException e) {
            throw new SomlStoreException(getName() + " transaction failed on " + endpoint + ": " + e.getMessage(), e);
        }
    }

    /**
     * Names the storage in error messages.
     */
    protected abstract String getName();
}
