/*
 * Wraps one RDF4J repository connection with calls for SELECT, update, adding and removing
 * statements, and transactions. Only code in this package, such as SparqlConnectionFactory, can
 * create one. Each request carries a logging flag that decides whether its text is written at
 * debug level. BaseRdf4jStorage calls begin, commit and rollback around an action and closes the
 * connection afterwards.
 */
package com.zenvatra.sparql;

import java.lang.invoke.MethodHandles;
import java.util.Collection;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparqlConnection implements AutoCloseable {
    /**
     * lookupClass gives this class, so the logger is named after SparqlConnection.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final RepositoryConnection connection;

    SparqlConnection(RepositoryConnection connection) {
        this.connection = connection;
    }

    public void executeSelect(QueryRequest request, TupleQueryResultHandler handler) {
        if (request.isLogged()) {
            LOGGER.debug("SPARQL query: {} bindings: {}", request.getQuery(), request.getBindings());
        }
        // Bindings are set on the prepared query after the debug log, and evaluate streams each
        // solution into the handler instead of returning a result.
        TupleQuery query = connection.prepareTupleQuery(request.getQuery());
        request.getBindings().forEach(query::setBinding);
        query.evaluate(handler);
    }

    // Returns Void so that a transaction can be made of this call alone.
    public Void executeUpdate(UpdateRequest request) {
        if (request.isLogged()) {
            LOGGER.debug("SPARQL update: {}", request.getUpdate());
        }
        connection.prepareUpdate(request.getUpdate()).execute();
        return null;
    }

    public void addStatement(Statement statement) {
        connection.add(statement);
    }

    public void addStatements(Collection<Statement> statements) {
        connection.add(statements);
    }

    // Null stands for any value, the context included.
    public void removeStatements(@Nullable Resource subject, @Nullable IRI predicate, @Nullable Value object,
            @Nullable Resource context) {
        // A non-null context limits removal to that one named graph.
        connection.remove(subject, predicate, object, context == null ? new Resource[0] : new Resource[] { context });
    }

    public void begin() {
        connection.begin();
    }

    public void commit() {
        connection.commit();
    }

    public void rollback() {
        connection.rollback();
    }

    @Override
    public void close() {
        connection.close();
    }
}
