/*
 * Runs the whole validation cycle once as a standalone program. A single Fuseki server serves both
 * the job store and the test class's sample data. The manager builds the test schema's four tasks,
 * and a loop plays the worker: it pulls tasks two at a time and marks each FAIL or PASS from an
 * offending-value lookup. The program then prints the failed-only report.
 */
package com.zenvatra.validator.data;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.sparql.SparqlConnectionFactory;
import com.zenvatra.tasks.Task.TaskStatus;

import java.util.List;

import org.apache.jena.fuseki.main.FusekiServer;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFParser;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.system.Txn;

/** The caller's part: validates the test's schema against its data, in Fuseki started in-process. */
public final class ValidationExample {
    public static void main(String[] args) {
        DatasetGraph data = DatasetGraphFactory.createTxnMem();
        Txn.executeWrite(data, () -> RDFParser.fromString(Rdf4jValidationManagerTest.DATA_TTL, Lang.TTL).parse(data));
        FusekiServer server = FusekiServer.create().loopback(true).port(0)
                .add("/validation", DatasetGraphFactory.createTxnMem()).add("/data", data).build().start();
        String base = "http://localhost:" + server.getPort() + "/";
        SparqlConnectionFactory connectionFactory = new SparqlConnectionFactory();
        // Both datasets live on one server, so repository "data" resolves to base plus "data", the
        // same URL the worker queries.
        Rdf4jValidationManager manager = new Rdf4jValidationManager(() -> base + "validation", connectionFactory,
                repository -> base + repository);
        SomlSchema schema = Rdf4jValidationManagerTest.schema("people");
        manager.setSchemaLoader(id -> schema);
        manager.addJobListener((jobId, schemaId, repository, eventType) ->
                System.out.println(eventType + ": job " + jobId + " of " + schemaId));
        manager.validate(schema, null, null, null, "data");

        // the caller's worker: a task fails where the data holds a value that breaks it
        ValidationDataRetrievalService worker = new ValidationDataRetrievalService();
        // Pulls two tasks at a time until an empty list shows the job is fully handed out, storing
        // each batch's results before asking for the next.
        for (List<ValidationTask> tasks = manager.getNextTasks("people", 2); !tasks.isEmpty();
                tasks = manager.getNextTasks("people", 2)) {
            for (ValidationTask task : tasks) {
                // One offender is enough to fail a task, so limit 1 avoids fetching the rest; with
                // this data every task fails except the name range task.
                boolean broken = !worker.getOffendingValues(base + "data", schema, task, 1, 0).isEmpty();
                task.setTaskStatus(broken ? TaskStatus.FAIL : TaskStatus.PASS);
            }
            manager.updateJob("people", tasks);
        }
        worker.close();

        // The schema loader set above is what lets this report carry up to 10 offending values per
        // failed task.
        ValidationJobReport report = manager.getValidationReport("people", true, 10, 0).orElseThrow();
        System.out.println(report.getTasks().size() + " of " + report.getTotalTasks() + " tasks failed:");
        for (ValidationTask task : report.getTasks()) {
            System.out.println("  " + task.getObjectType() + "." + task.getPropertyName() + " " + task.getName() + " "
                    + task.getValidatorConfig() + ": " + task.getOffendingValues());
        }
        // The server is stopped last, after the manager and the connection factory have closed.
        manager.shutdown();
        connectionFactory.close();
        server.stop();
    }
}
