/*
 * Describes one SELECT for SparqlConnection.executeSelect: the query text, named variable bindings
 * and whether it is logged. Requests are built fluently from newSimpleQuery, and each setter
 * returns the same request.
 */
package com.zenvatra.sparql;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;

public class QueryRequest {
    private final String query;
    /**
     * Setting a name again replaces its earlier value; insertion order is kept for the debug log.
     */
    private final Map<String, Value> bindings = new LinkedHashMap<>();
    private TupleQueryResultHandler handler;
    /**
     * Logged by default; disableRequestLogging keeps the text and bindings out of the debug log.
     */
    private boolean logged = true;

    private QueryRequest(String query) {
        this.query = query;
    }

    public static QueryRequest newSimpleQuery(String query) {
        return new QueryRequest(query);
    }

    public QueryRequest setHandler(TupleQueryResultHandler handler) {
        this.handler = handler;
        return this;
    }

    public QueryRequest disableRequestLogging() {
        logged = false;
        return this;
    }

    public QueryRequest setBinding(String name, Value value) {
        bindings.put(name, value);
        return this;
    }

    String getQuery() {
        return query;
    }

    Map<String, Value> getBindings() {
        return bindings;
    }

    boolean isLogged() {
        return logged;
    }
}
