/*
 * Finds the data that break one failed validation task by running a cardinality or range SELECT
 * against a data repository. Both query texts are loaded from classpath resources once, when the
 * class initialises. Each call writes limit and offset into the chosen text and binds the object
 * type, the property IRI and the constraint values. It returns the offending column as strings.
 * The service owns its connection factory, which close shuts down.
 */
package com.zenvatra.validator.data;

import com.zenvatra.models.SomlObject;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.sparql.QueryRequest;
import com.zenvatra.sparql.Rdf4jValueConverter;
import com.zenvatra.sparql.SinglePropertyResultHandler;
import com.zenvatra.sparql.SparqlConnection;
import com.zenvatra.sparql.SparqlConnectionFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/** Reads from a data repository the instances and values that break a validation task. */
public class ValidationDataRetrievalService {
    /**
     * A missing resource throws UncheckedIOException during class initialisation, so the class
     * fails to load.
     */
    private static final String CARDINALITY = loadQuery("offending-cardinality.rq");
    private static final String RANGE = loadQuery("offending-range.rq");

    private final SparqlConnectionFactory connectionFactory = new SparqlConnectionFactory();
    private final ValueFactory vf = SimpleValueFactory.getInstance();

    private static String loadQuery(String fileName) {
        try {
            return IOUtils.resourceToString(fileName, StandardCharsets.UTF_8,
                    ValidationDataRetrievalService.class.getClassLoader());
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    public List<String> getOffendingValues(String endpoint, SomlSchema schema, ValidationTask task, long limit,
            long offset) {
        // The task's objectType and propertyName must name an object and property of this schema;
        // their IRIs come from the schema, not the task.
        SomlObject object = schema.getObjects().get(task.getObjectType());
        Map<String, Object> config = task.getValidatorConfig();
        // Any validator name other than cardinality selects the range query.
        boolean cardinality = "cardinality".equals(task.getValidatorName());
        // LIMIT and OFFSET take no variables, so the two numbers are written into the query
        QueryRequest request = QueryRequest.newSimpleQuery(String.format(cardinality ? CARDINALITY : RANGE, limit, offset))
                .disableRequestLogging()
                .setBinding("type", vf.createIRI(object.getType()))
                .setBinding("property", vf.createIRI(object.getProperties().get(task.getPropertyName()).getIri()));
        if (cardinality) {
            // Reading through Number accepts any numeric type the config map holds.
            request.setBinding("min", vf.createLiteral(((Number) config.get("min")).intValue()));
            if (config.get("max") != null) {
                request.setBinding("max", vf.createLiteral(((Number) config.get("max")).intValue()));
            }
        } else {
            request.setBinding("range", vf.createIRI((String) config.get("range")));
        }
        SinglePropertyResultHandler handler = new SinglePropertyResultHandler("offending");
        // The connection closes before results are converted, since the handler already holds
        // every value.
        try (SparqlConnection connection = connectionFactory.getConnection(endpoint)) {
            connection.executeSelect(request, handler);
        }
        return handler.getResults().stream().map(Rdf4jValueConverter::convertAsString).collect(Collectors.toList());
    }

    public void close() {
        connectionFactory.close();
    }
}
