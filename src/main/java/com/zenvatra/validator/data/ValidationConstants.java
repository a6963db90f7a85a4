/*
 * Defines the validation vocabulary, each IRI made by Constants.toIri from a single local name.
 */
package com.zenvatra.validator.data;

import static com.zenvatra.metamodel.storage.rdf4j.Constants.toIri;

import org.eclipse.rdf4j.model.IRI;

/** The named graph of all validation statements, and the classes and predicates used in it. */
public final class ValidationConstants {
    public static final IRI CONTEXT = toIri("validation");
    public static final IRI VALIDATION_TYPE = toIri("ValidationJob");
    public static final IRI TASK_TYPE = toIri("ValidationTask");
    /**
     * The three date predicates share their words with the createdOn, completedOn and canceledOn
     * columns read by ValidationJobTupleReader.
     */
    public static final IRI CREATED_ON = toIri("createdOn");
    public static final IRI COMPLETED_ON = toIri("completedOn");
    public static final IRI CANCELED_ON = toIri("canceledOn");
    public static final IRI REPOSITORY = toIri("repository");
    public static final IRI HAS_TASK = toIri("hasTask");
    public static final IRI NAME = toIri("name");
    /**
     * From taskOrder on, each word also names a column that ValidationTaskTupleReader reads, where
     * taskStatus must be a TaskStatus name and taskConfig JSON object text.
     */
    public static final IRI TASK_ORDER = toIri("taskOrder");
    public static final IRI OBJECT_TYPE = toIri("objectType");
    public static final IRI PROPERTY_NAME = toIri("propertyName");
    public static final IRI TASK_STATUS = toIri("taskStatus");
    public static final IRI TASK_DURATION = toIri("taskDuration");
    public static final IRI TASK_CONFIG = toIri("taskConfig");
    public static final IRI TASK_RESULT = toIri("taskResult");

    private ValidationConstants() {
    }
}
