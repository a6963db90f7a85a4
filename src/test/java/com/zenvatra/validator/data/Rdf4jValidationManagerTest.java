/*
 * Tests the validation manager end to end against two in-process Fuseki servers. One server holds
 * the job and task state; the other serves the sample Turtle data that offending-value lookups
 * query. Each test builds a new manager over the shared static validation dataset, which setUp
 * empties first. A listener appends every job event to a list, and most tests compare that list
 * with an expected sequence. Tests drive the lifecycle through validate, getNextTasks and
 * updateJob, then check reports, cancel, remove and resume, failure when the store is unreachable,
 * and connection cleanup on shutdown.
 */
package com.zenvatra.validator.data;

import static com.zenvatra.tasks.Task.TaskStatus.FAIL;
import static com.zenvatra.tasks.Task.TaskStatus.PASS;
import static com.zenvatra.tasks.Task.TaskStatus.PENDING;
import static com.zenvatra.tasks.Task.TaskStatus.RUNNING;
import static com.zenvatra.tasks.Task.TaskStatus.WARN;
import static com.zenvatra.tasks.job.JobEventType.JOB_CANCELED;
import static com.zenvatra.tasks.job.JobEventType.JOB_COMPLETED;
import static com.zenvatra.tasks.job.JobEventType.JOB_REMOVED;
import static com.zenvatra.tasks.job.JobEventType.JOB_RESUMED;
import static com.zenvatra.tasks.job.JobEventType.NEW_JOB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.SomlObject;
import com.zenvatra.models.SomlProperty;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.exceptions.PlatformConfigurationException;
import com.zenvatra.sparql.SparqlConnectionFactory;
import com.zenvatra.tasks.Task.TaskStatus;
import com.zenvatra.tasks.job.JobEventType;
import com.zenvatra.tasks.job.JobListener;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.jena.fuseki.main.FusekiServer;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFParser;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.system.Txn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The manager as a caller builds it, against Fuseki started in-process as the SPARQL store. */
class Rdf4jValidationManagerTest {
    static final String EX = "http://example.org/";
    static final String XSD = "http://www.w3.org/2001/XMLSchema#";
    // p1 has no name and a string age, p2 two names, p3 an IRI for an age, c2 no label
    static final String DATA_TTL = "@prefix : <" + EX + "> . :p1 a :Person ; :age \"x\" ."
            + " :p2 a :Person ; :name \"Ann\", \"Anna\" ; :age 5 . :p3 a :Person ; :name \"Bob\" ; :age :thing ."
            + " :c1 a :Company ; :label \"A\" . :c2 a :Company .";
    /**
     * Static, so one dataset backs the validation endpoint for every test; setUp clears it so a
     * job from one test is not seen by the next.
     */
    private static final DatasetGraph VALIDATION = DatasetGraphFactory.createTxnMem();
    private static FusekiServer store;
    // the data repository has a server of its own, so that its open connections can be told apart
    private static FusekiServer data;

    /**
     * Per test instance and closed in tearDown, so connections opened by one test's manager do not
     * outlive it.
     */
    private final SparqlConnectionFactory connectionFactory = new SparqlConnectionFactory();
    /**
     * Filled by the listener in order of firing; a new test instance starts it empty, which the
     * exact event lists asserted below depend on.
     */
    private final List<JobEventType> events = new ArrayList<>();
    private final JobListener listener = (jobId, schemaId, repository, eventType) -> events.add(eventType);
    private Rdf4jValidationManager manager;

    @BeforeAll
    static void startStores() {
        // Port 0 lets the system pick a free port and loopback keeps the server on localhost; the
        // real port is read back with getPort.
        store = FusekiServer.create().loopback(true).port(0).add("/validation", VALIDATION).build().start();
        DatasetGraph dataset = DatasetGraphFactory.createTxnMem();
        // The in-memory dataset is transactional, so the Turtle is parsed inside a write
        // transaction.
        Txn.executeWrite(dataset, () -> RDFParser.fromString(DATA_TTL, Lang.TTL).parse(dataset));
        data = FusekiServer.create().loopback(true).port(0).add("/data", dataset).build().start();
    }

    @AfterAll
    static void stopStores() {
        store.stop();
        data.stop();
    }

    @BeforeEach
    void setUp() {
        // Empties the shared store before the manager is built, so no earlier job is there for
        // continueValidationJobs or the event checks to pick up.
        Txn.executeWrite(VALIDATION, VALIDATION::clear);
        manager = newManager("http://localhost:" + store.getPort() + "/validation");
    }

    private Rdf4jValidationManager newManager(String endpoint) {
        // The endpoint supplier points at the validation store, and the function maps a repository
        // name to a path on the data server, so repository "data" becomes that server's /data.
        Rdf4jValidationManager manager = new Rdf4jValidationManager(() -> endpoint, connectionFactory,
                repository -> "http://localhost:" + data.getPort() + "/" + repository);
        manager.addJobListener(listener);
        return manager;
    }

    @AfterEach
    void tearDown() {
        // Some tests have already called shutdown, so this second call must not throw, or the test
        // fails in teardown.
        manager.shutdown();
        connectionFactory.close();
    }

    // Person: name (1..1, string), age (integer); Company: label (1..*): four tasks in this order
    static SomlSchema schema(String id) {
        SomlSchema schema = new SomlSchema(id);
        SomlObject person = new SomlObject(EX + "Person");
        person.getProperties().put("name", new SomlProperty(EX + "name", 1, 1, XSD + "string"));
        // Min 0 and no max yield no cardinality task for age, and a null range yields no range
        // task for label; that is why there are four tasks, not six.
        person.getProperties().put("age", new SomlProperty(EX + "age", 0, null, XSD + "integer"));
        SomlObject company = new SomlObject(EX + "Company");
        company.getProperties().put("label", new SomlProperty(EX + "label", 1, null, null));
        schema.getObjects().put("Person", person);
        schema.getObjects().put("Company", company);
        return schema;
    }

    private ValidationJob validate() {
        return manager.validate(schema("people"), null, null, null, "data");
    }

    // hands out all tasks and stores the given results, in task order
    private List<ValidationTask> finish(TaskStatus... statuses) {
        // Asks for exactly as many tasks as statuses, so status i goes to the task with order i
        // plus one; with four statuses the job is fully handed out.
        List<ValidationTask> tasks = manager.getNextTasks("people", statuses.length);
        for (int i = 0; i < statuses.length; i++) {
            tasks.get(i).setTaskStatus(statuses[i]);
        }
        manager.updateJob("people", tasks);
        return tasks;
    }

    private static List<String> names(List<ValidationTask> tasks) {
        return tasks.stream().map(t -> t.getObjectType() + "." + t.getPropertyName() + ":" + t.getName())
                .collect(Collectors.toList());
    }

    @Test
    void validateReplacesTheSchemasEarlierJob() {
        // Both calls use the same schema id, so the second job replaces the first rather than
        // adding a second one.
        String first = validate().getJobId();
        ValidationJob job = validate();

        ValidationJob stored = manager.getValidation("people").orElseThrow();
        assertEquals(job.getJobId(), stored.getJobId());
        assertEquals("data", stored.getRepository());
        assertEquals(4, stored.getTotalTasks());
        assertEquals(4, stored.getRemainingTasks());
        // The first job's id no longer yields a report once it has been replaced.
        assertFalse(manager.getValidationReportById(first, false, 0, 0).isPresent());
        assertEquals(List.of(NEW_JOB, JOB_REMOVED, NEW_JOB), events);
    }

    @Test
    void validationsFilterKeepsTheNamedTasksAndCancelsAJobLeftWithNone() {
        // The fourth argument keeps only tasks whose name is listed; "range" keeps the name and
        // age range tasks in their generated order, and the remaining arguments are given but not
        // checked here.
        manager.validate(schema("people"), Set.of(""), null, Set.of("range"), null);
        assertEquals(List.of("Person.name:range", "Person.age:range"),
                names(manager.getValidationReport("people", false, 0, 0).orElseThrow().getTasks()));

        // No generated task is named "unique", so the new job has zero tasks; the expected events
        // show it is canceled at once after the earlier job is removed.
        manager.validate(schema("people"), null, null, Set.of("unique"), null);
        assertEquals(0, manager.getValidation("people").orElseThrow().getTotalTasks());
        assertEquals(List.of(NEW_JOB, JOB_REMOVED, JOB_CANCELED), events);
    }

    @Test
    void generatorMakesCardinalityAndRangeTasksOfTheChosenTypesAndProperties() {
        SomlSchemaValidationTaskGenerator generator = new SomlSchemaValidationTaskGenerator();
        // An empty set and a null set (used further down) both give all four tasks.
        List<ValidationTask> all = generator.prepareForValidation(schema("people"), Set.of());
        assertEquals(List.of("Person.name:cardinality", "Person.name:range", "Person.age:range",
                "Company.label:cardinality"), names(all));
        // Cardinality config carries min and max; for label, max is null and is left out, so its
        // map holds only min.
        assertEquals(Map.of("min", 1, "max", 1), all.get(0).getValidatorConfig());
        assertEquals(Map.of("range", XSD + "string"), all.get(1).getValidatorConfig());
        assertEquals(Map.of("min", 1), all.get(3).getValidatorConfig());

        // Only Company is chosen, so "age", a Person property, is dropped even though it is
        // listed; label alone remains.
        assertEquals(List.of("Company.label:cardinality"),
                names(generator.prepareForValidation(schema("people"), Set.of("Company"), Set.of("label", "age"))));
    }

    @Test
    void isJobDoneOnceNoTaskRemains() {
        String jobId = validate().getJobId();
        assertFalse(manager.isJobDone(jobId));

        // All four tasks are handed out and stored as PASS, leaving none remaining.
        finish(PASS, PASS, PASS, PASS);
        assertTrue(manager.isJobDone(jobId));
        assertEquals(0, manager.getValidation("people").orElseThrow().getRemainingTasks());
    }

    @Test
    void getNextTasksHandsOutTasksInOrderThenCompletesTheJob() {
        validate();
        // Orders count from 1; a request for three of four tasks returns orders 1 to 3, and the
        // next request returns only the fourth.
        List<ValidationTask> tasks = manager.getNextTasks("people", 3);
        assertEquals(List.of(1, 2, 3), tasks.stream().map(ValidationTask::getTaskOrder).collect(Collectors.toList()));
        assertEquals(RUNNING, manager.getValidationTask("people", tasks.get(0).getId()).orElseThrow().getTaskStatus());
        assertEquals(4, manager.getNextTasks("people", 3).get(0).getTaskOrder());

        // A request once nothing is left returns an empty list; by then the job has a completion
        // time and JOB_COMPLETED has fired, without any task having been updated.
        assertTrue(manager.getNextTasks("people", 3).isEmpty());
        assertNotNull(manager.getValidation("people").orElseThrow().getCompletedOn());
        assertEquals(List.of(NEW_JOB, JOB_COMPLETED), events);
    }

    @Test
    void updateJobReplacesTheStoredTaskData() {
        validate();
        ValidationTask task = manager.getNextTasks("people", 1).get(0);
        task.setTaskStatus(FAIL);
        task.setResult(List.of("too few", "too many"));
        task.setEvaluationDuration(5L);
        task.setValidatorConfig(Map.of("min", 2));
        manager.updateJob("people", List.of(task));

        ValidationTask stored = manager.getValidationTask("people", task.getId()).orElseThrow();
        assertEquals(FAIL, stored.getTaskStatus());
        // the store keeps no order of results: each comes back once
        assertEquals(List.of("too few", "too many"), stored.getResult().stream().sorted().collect(Collectors.toList()));
        assertEquals(5L, stored.getEvaluationDuration());
        assertEquals(Map.of("min", 2), stored.getValidatorConfig());
    }

    @Test
    void getValidationTaskFindsOneTaskById() {
        validate();
        // Report tasks follow task order, so index 2 is the third generated task, the age range
        // task.
        ValidationTask task = manager.getValidationReport("people", false, 0, 0).orElseThrow().getTasks().get(2);

        ValidationTask found = manager.getValidationTask("people", task.getId()).orElseThrow();
        assertEquals("Person.age:range", names(List.of(found)).get(0));
        assertEquals(PENDING, found.getTaskStatus());
        assertFalse(manager.getValidationTask("people", "missing").isPresent());
    }

    @Test
    void reportsHoldTheTasksCountsAndOffendingValues() {
        String jobId = validate().getJobId();
        // Task order gives name cardinality FAIL, name range PASS, age range WARN, label
        // cardinality PASS.
        finish(FAIL, PASS, WARN, PASS);
        ValidationJobReport all = manager.getValidationReport("people", false, 0, 0).orElseThrow();
        assertEquals(4, all.getTasks().size());
        assertEquals(4, all.getTotalTasks());
        // No schema loader has been set yet, so the report carries no offending values.
        assertNull(all.getTasks().get(0).getOffendingValues());

        manager.setSchemaLoader(id -> schema(id));
        // The failed-only report keeps both FAIL and WARN, so it holds name cardinality and age
        // range.
        ValidationJobReport failed = manager.getValidationReportById(jobId, true, 10, 0).orElseThrow();
        assertEquals(List.of("Person.name:cardinality", "Person.age:range"), names(failed.getTasks()));
        // p1 has no name and p2 has two, so both break the exactly-one rule; p3 with one name
        // passes.
        assertEquals(List.of(EX + "p1", EX + "p2"), failed.getTasks().get(0).getOffendingValues());
        // "x" is a plain string and :thing an IRI, so neither is an integer; p2's age 5 is valid.
        assertEquals(List.of("x", EX + "thing"), failed.getTasks().get(1).getOffendingValues());

        // With data loading disabled, the same failed-only request returns tasks with null
        // offending values even though the loader is still set.
        manager.disableDataLoading();
        assertNull(manager.getValidationReport("people", true, 10, 0).orElseThrow().getTasks().get(0).getOffendingValues());
    }

    @Test
    void failedOnlyReportOfAJobWithNoFailedTaskHasNoTask() {
        validate();
        finish(PASS, PASS, PASS, PASS);
        ValidationJobReport report = manager.getValidationReport("people", true, 0, 0).orElseThrow();
        assertTrue(report.getTasks().isEmpty());
        // The total still counts all four tasks when the failed-only filter leaves none.
        assertEquals(4, report.getTotalTasks());
    }

    @Test
    void offendingValuesOfCardinalityAndRangeTasksComeAPageAtATime() {
        ValidationDataRetrievalService service = new ValidationDataRetrievalService();
        String endpoint = "http://localhost:" + data.getPort() + "/data";
        // With a null filter the tasks come in the same order as the generator test: name
        // cardinality, name range, age range, label cardinality.
        List<ValidationTask> tasks = new SomlSchemaValidationTaskGenerator().prepareForValidation(schema("people"), null);
        try {
            // Limit 1 and offset 1 skip p1, the first of the two name-cardinality offenders, and
            // return p2.
            assertEquals(List.of(EX + "p2"), service.getOffendingValues(endpoint, schema("people"), tasks.get(0), 1, 1));
            // Every name in the data is a string, so the name range task has no offenders.
            assertEquals(List.of(), service.getOffendingValues(endpoint, schema("people"), tasks.get(1), 10, 0));
            // Limit 1 returns only the first of the two bad ages.
            assertEquals(List.of("x"), service.getOffendingValues(endpoint, schema("people"), tasks.get(2), 1, 0));
            // c1 has a label and c2 has none, so only c2 breaks the minimum of one.
            assertEquals(List.of(EX + "c2"), service.getOffendingValues(endpoint, schema("people"), tasks.get(3), 10, 0));
        } finally {
            service.close();
        }
    }

    @Test
    void cancelStopsHandingOutTasks() {
        String jobId = validate().getJobId();
        assertNotNull(manager.cancelValidation("people").orElseThrow().getCanceledOn());
        assertNotNull(manager.getValidation("people").orElseThrow().getCanceledOn());
        // A canceled job hands out no more tasks, and isJobDone treats it as done even though all
        // four tasks are still pending.
        assertTrue(manager.getNextTasks("people", 4).isEmpty());
        assertTrue(manager.isJobDone(jobId));

        validate();
        manager.cancelValidationById(manager.getValidation("people").orElseThrow().getJobId());
        // JOB_COMPLETED follows the cancel within the first job; JOB_REMOVED then comes from the
        // second validate replacing it, and cancelValidationById cancels the new job.
        assertEquals(List.of(NEW_JOB, JOB_CANCELED, JOB_COMPLETED, JOB_REMOVED, NEW_JOB, JOB_CANCELED), events);
    }

    @Test
    void removeDeletesTheJobAndItsTasks() {
        validate();
        assertTrue(manager.removeValidation("people"));
        assertFalse(manager.getValidation("people").isPresent());
        // Removing again returns false rather than throwing.
        assertFalse(manager.removeValidation("people"));

        String jobId = validate().getJobId();
        assertTrue(manager.removeValidationById(jobId));
        assertFalse(manager.removeValidationById(jobId));
        // After both removals the validation store holds no triples, so neither job nor any task
        // is left behind.
        assertTrue(Txn.calculateRead(VALIDATION, VALIDATION::isEmpty));
        assertEquals(List.of(NEW_JOB, JOB_REMOVED, NEW_JOB, JOB_REMOVED), events);
    }

    @Test
    void continueValidationJobsPutsRunningTasksBackAndResumes() {
        // Returns false when the store holds no job.
        assertFalse(manager.continueValidationJobs());
        validate();
        // Leaves two tasks RUNNING and two PENDING.
        manager.getNextTasks("people", 2);

        assertTrue(manager.continueValidationJobs());
        // Resuming puts the two RUNNING tasks back, so a request for four returns all four again.
        assertEquals(4, manager.getNextTasks("people", 4).size());
        assertEquals(List.of(NEW_JOB, JOB_RESUMED), events);
    }

    @Test
    void removedListenersHearNothing() {
        manager.removeJobListener(listener);
        validate();
        assertTrue(events.isEmpty());
    }

    @Test
    void schemaIdHoldingADoubleQuoteIsFound() {
        // A double quote delimits SPARQL string literals; the job must still be stored, found and
        // removed under this id.
        manager.validate(schema("a\"b"), null, null, null, null);
        assertEquals(4, manager.getValidation("a\"b").orElseThrow().getTotalTasks());
        assertTrue(manager.removeValidation("a\"b"));
    }

    @Test
    void everyCallFailsWhileTheStoreIsUnreachable() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so requests to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Rdf4jValidationManager unreachable = newManager("http://localhost:" + port + "/validation");
        // Thirteen calls, one per manager operation that uses the store.
        List<Executable> calls = List.of(() -> unreachable.validate(schema("people"), null, null, null, null),
                () -> unreachable.getValidation("people"), () -> unreachable.isJobDone("j"),
                () -> unreachable.getNextTasks("people", 1), () -> unreachable.updateJob("people", List.of()),
                () -> unreachable.getValidationReport("people", false, 0, 0),
                () -> unreachable.getValidationReportById("j", false, 0, 0),
                () -> unreachable.getValidationTask("people", "t"), () -> unreachable.cancelValidation("people"),
                () -> unreachable.cancelValidationById("j"), () -> unreachable.removeValidation("people"),
                () -> unreachable.removeValidationById("j"), unreachable::continueValidationJobs);
        // Each call must surface the store failure as PlatformConfigurationException and not as
        // another exception.
        for (Executable call : calls) {
            assertThrows(PlatformConfigurationException.class, call);
        }
    }

    @Test
    void shutdownClosesTheDataConnections() throws InterruptedException {
        validate();
        // Only the first task, name cardinality, fails, so the failed-only report has one task
        // whose offending values come from the data server.
        finish(FAIL, PASS, PASS, PASS);
        manager.setSchemaLoader(id -> schema(id));
        manager.getValidationReport("people", true, 10, 0);
        // Fetching those values leaves at least one connection open to the data server.
        assertFalse(data.getJettyServer().getConnectors()[0].getConnectedEndPoints().isEmpty());

        manager.shutdown();
        // Closing is not instant on the server side, so this polls for up to 50 times 100 ms, five
        // seconds in all, before the final check.
        for (int i = 0; i < 50 && !data.getJettyServer().getConnectors()[0].getConnectedEndPoints().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(data.getJettyServer().getConnectors()[0].getConnectedEndPoints().isEmpty());
    }
}
