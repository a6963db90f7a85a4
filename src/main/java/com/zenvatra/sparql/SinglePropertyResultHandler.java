/*
 * Collects one named variable from each query solution, keeping order and duplicates.
 */
package com.zenvatra.sparql;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;

public class SinglePropertyResultHandler extends AbstractTupleQueryResultHandler {
    private final String name;
    private final List<Value> results = new ArrayList<>();

    public SinglePropertyResultHandler(String name) {
        this.name = name;
    }

    @Override
    public void handleSolution(BindingSet bindingSet) {
        // Adds null when the variable is unbound in that solution, so the list has one entry per
        // solution.
        results.add(bindingSet.getValue(name));
    }

    public List<Value> getResults() {
        return results;
    }
}
