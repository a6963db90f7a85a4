/*
 * Collects each query solution as an array of values, one slot per requested variable name in the
 * given order.
 */
package com.zenvatra.sparql;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;

public class ArrayPropertyResultHandler extends AbstractTupleQueryResultHandler {
    private final String[] names;
    private final List<Value[]> results = new ArrayList<>();

    public ArrayPropertyResultHandler(String[] names) {
        this.names = names;
    }

    @Override
    public void handleSolution(BindingSet bindingSet) {
        // A variable unbound in the solution leaves null in its slot, so every row has
        // names.length entries.
        Value[] row = new Value[names.length];
        for (int i = 0; i < names.length; i++) {
            row[i] = bindingSet.getValue(names[i]);
        }
        results.add(row);
    }

    public List<Value[]> getResults() {
        return results;
    }
}
