package com.zenvatra.validator.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenvatra.models.SomlObject;
import com.zenvatra.models.SomlProperty;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.sparql.SparqlConnectionFactory;
import com.zenvatra.tasks.job.JobEventType;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.fuseki.main.FusekiServer;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.sparql.core.DatasetGraphFactory;
import org.apache.jena.system.Txn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The manager as a caller builds it, against Fuseki started in-process as the SPARQL store. */
class Rdf4jValidationManagerTest {
    static final String EX = "http://example.org/";
    static final String XSD = "http://www.w3.org/2001/XMLSchema#";
    private static final DatasetGraph VALIDATION = DatasetGraphFactory.createTxnMem();
    private static FusekiServer server;

    private final SparqlConnectionFactory connectionFactory = new SparqlConnectionFactory();
    private final List<JobEventType> events = new ArrayList<>();
    private Rdf4jValidationManager manager;

    @BeforeAll
    static void startStore() {
        server = FusekiServer.create().loopback(true).port(0).add("/validation", VALIDATION).build().start();
    }

    @AfterAll
    static void stopStore() {
        server.stop();
    }

    @BeforeEach
    void setUp() {
        Txn.executeWrite(VALIDATION, VALIDATION::clear);
        String base = "http://localhost:" + server.getPort() + "/";
        manager = new Rdf4jValidationManager(() -> base + "validation", connectionFactory, repository -> base + repository);
        manager.addJobListener((jobId, schemaId, repository, eventType) -> events.add(eventType));
    }

    @AfterEach
    void tearDown() {
        manager.shutdown();
        connectionFactory.close();
    }

    // Person: name (1..1, string), age (integer); Company: label (1..*): four tasks
    static SomlSchema schema(String id) {
        SomlSchema schema = new SomlSchema(id);
        SomlObject person = new SomlObject(EX + "Person");
        person.getProperties().put("name", new SomlProperty(EX + "name", 1, 1, XSD + "string"));
        person.getProperties().put("age", new SomlProperty(EX + "age", 0, null, XSD + "integer"));
        SomlObject company = new SomlObject(EX + "Company");
        company.getProperties().put("label", new SomlProperty(EX + "label", 1, null, null));
        schema.getObjects().put("Person", person);
        schema.getObjects().put("Company", company);
        return schema;
    }

    @Test
    void validateStoresAJobThatGetValidationReadsBackWithItsCounts() {
        ValidationJob job = manager.validate(schema("people"), null, null, null, "data");

        ValidationJob stored = manager.getValidation("people").orElseThrow();
        assertEquals(job.getJobId(), stored.getJobId());
        assertEquals("data", stored.getRepository());
        assertEquals(4, stored.getTotalTasks());
        assertEquals(4, stored.getRemainingTasks());
        assertEquals(List.of(JobEventType.NEW_JOB), events);
    }
}
