/*
 * Persists schema validation jobs and their tasks as RDF statements in an RDF4J-backed SPARQL
 * store and drives them through their lifecycle. validate generates tasks from a schema and writes
 * the job and its tasks in one transaction. Workers then pull batches through getNextTasks, which
 * marks them RUNNING or stamps the job completed once none remain, and they write results back
 * through updateJob. Reads run SPARQL templates loaded once from classpath resources, filled by
 * String.format with escaped BIND and FILTER fragments keyed by schema id or job IRI. Lifecycle
 * changes are broadcast as JobEventType events through one JobEventNotifier, and store failures
 * surface as PlatformConfigurationException.
 */
package com.zenvatra.validator.data;

import com.github.jsonldjava.utils.JsonUtils;
import com.zenvatra.metamodel.storage.SomlStoreException;
import com.zenvatra.metamodel.storage.UnreachableStoreException;
import com.zenvatra.metamodel.storage.rdf4j.BaseRdf4jStorage;
import com.zenvatra.metamodel.storage.rdf4j.Constants;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.connection.EndpointProvider;
import com.zenvatra.soaas.common.exceptions.PlatformConfigurationException;
import com.zenvatra.sparql.ArrayPropertyResultHandler;
import com.zenvatra.sparql.QueryRequest;
import com.zenvatra.sparql.Rdf4jValueConverter;
import com.zenvatra.sparql.SinglePropertyResultHandler;
import com.zenvatra.sparql.SparqlConnection;
import com.zenvatra.sparql.SparqlConnectionFactory;
import com.zenvatra.sparql.UpdateRequest;
import com.zenvatra.tasks.DataEndpointProvider;
import com.zenvatra.tasks.Task;
import com.zenvatra.tasks.job.JobEventNotifier;
import com.zenvatra.tasks.job.JobEventType;
import com.zenvatra.tasks.job.JobListener;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the {@link ValidationManager}, using RDF4J repository backend for
 * persistence. Requests validation of the provided schema. The schema is scanned and converted
 * into a list of {@link ValidationTask}s that are persisted in the storage in order to be
 * retrieved later.
 *
 */
public class Rdf4jValidationManager extends BaseRdf4jStorage implements ValidationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * SPARQL templates with String.format placeholders; LOAD_JOB_AND_TASKS takes a bind fragment
     * and then a filter fragment, LOAD_TASKS_FOR_PROCESSING takes a bind fragment and then the
     * task count, and UNFINISHED_TASKS is run without formatting.
     */
    private static final String FIND_JOB;
    private static final String DELETE_JOB;
    private static final String LOAD_JOB_AND_TASKS;
    private static final String LOAD_JOB;
    private static final String LOAD_TASKS_FOR_PROCESSING;
    private static final String COUNT_TASKS_BY_STATUS;
    private static final String UNFINISHED_TASKS;
    private static final String RESET_UNFINISHED_TASKS;
    
    static {
		// If any query resource cannot be read, the IOException becomes an IllegalStateException,
		// so class initialization fails and the manager cannot be used at all.
		try {
			ClassLoader cls = Rdf4jValidationManager.class.getClassLoader();
			FIND_JOB = loadQuery("find-job.rq", cls);
			DELETE_JOB = loadQuery("delete-job.rq", cls);
	        LOAD_JOB = loadQuery("load-job-data.rq", cls);
	        LOAD_JOB_AND_TASKS = loadQuery("load-job-with-tasks.rq", cls);
	        COUNT_TASKS_BY_STATUS = loadQuery("count-tasks-by-status.rq", cls);
	        LOAD_TASKS_FOR_PROCESSING = loadQuery("get-next-task-for-execution.rq", cls);
	        UNFINISHED_TASKS = loadQuery("find-unfinished-jobs.rq", cls);
	        RESET_UNFINISHED_TASKS = loadQuery("reset-unfinished-tasks.rq", cls);
 		} catch (IOException ioe) {
			throw new IllegalStateException(ioe);
		}
    }
    
    private static String loadQuery(String fileName, ClassLoader cls) throws IOException {
        // Replaces every CR and LF with a space, so the whole query text sits on one line before
        // it is formatted and sent.
        return IOUtils.resourceToString(fileName, StandardCharsets.UTF_8, cls).replaceAll("[\n\r]", " ");
    }

    private final DataEndpointProvider dataEndpointProvider;

    /**
     * Stays null until setSchemaLoader is called; it is only passed on when offending values are
     * loaded for a report.
     */
    private Function<String, SomlSchema> schemaLoader;
    /**
     * One-way switch: disableDataLoading sets it and nothing here clears it, so
     * isDataLoadingEnabled stays false afterwards.
     */
    private boolean disableDataLoading = false;

    /**
     * Every event this manager raises goes through this one notifier, so listeners added with
     * addJobListener see events from all methods.
     */
    private JobEventNotifier eventNotifier = new JobEventNotifier();
    private SomlSchemaValidationTaskGenerator taskGenerator = new SomlSchemaValidationTaskGenerator();
    private ValidationDataRetrievalService dataRetrievalService = new ValidationDataRetrievalService();
    private ValueFactory vf = SimpleValueFactory.getInstance();

    public Rdf4jValidationManager(
            EndpointProvider endpointProvider,
            SparqlConnectionFactory connectionFactory,
            DataEndpointProvider dataEndpointProvider) {
        super(endpointProvider, connectionFactory);
        this.dataEndpointProvider = dataEndpointProvider;
    }


    /**
     * Keeps one job per schema by deleting any existing one first, then builds, filters, stores
     * and announces the new job. A job with no tasks is still stored but is announced as
     * JOB_CANCELED instead of NEW_JOB.
     */
    @Override
    public ValidationJob validate(SomlSchema schema,
            Set<String> types,
            Set<String> properties,
            Set<String> validations,
            String repository) {

        // remove any old validation for the same schema
        removeValidation(schema.getId());

        List<ValidationTask> validationTasks;
        // A null type set, or one whose entries are all empty strings such as {""}, means no
        // filtering by object type.
        if (types == null || types.stream().allMatch(StringUtils::isEmpty)) {
            // no filtering by object type(s)
            validationTasks = taskGenerator.prepareForValidation(schema, properties);
        } else {
            validationTasks = taskGenerator.prepareForValidation(schema, types, properties);
        }

        ValidationJobReport job = new ValidationJobReport();
        job.setCreatedOn(now());
        job.setSchemaId(schema.getId());
        job.setRepository(repository);

        // A null or empty validations set keeps every generated task. Otherwise a task survives
        // only if its name is in the set, so {"a"} applied to tasks named a, b and a keeps two
        // tasks.
        if (validations != null && !validations.isEmpty()) {
            // only those validations specified in the list will be applied.
            validationTasks.removeIf(task -> {
                return !validations.contains(task.getName());
            });
        }

        // Counts are taken after filtering, so total and remaining tasks match the tasks actually
        // written.
        job.setTotalTasks(validationTasks.size());
        job.setRemainingTasks(validationTasks.size());
        job.setTasks(validationTasks);

        try {
            // writeJob assigns the job id through getJobId, so it must run before notifyListeners
            // reads job.getJobId().
            withTransaction(connection -> writeJob(connection, job, validationTasks));

            if (validationTasks.isEmpty()) {
                notifyListeners(job.getJobId(), schema.getId(), repository, JobEventType.JOB_CANCELED);
            } else {
                notifyListeners(job.getJobId(), schema.getId(), repository, JobEventType.NEW_JOB);
            }
            return job;

        } catch (SomlStoreException sse) {
            throw newCommunicationError(sse);
        }
    }

    @Override
    public boolean removeValidation(String schemaId) {
        try {
            Optional<IRI> jobId = findJobId(schemaId);

            if (!jobId.isPresent()) {
                return false;
            }

            withTransaction(connection -> connection.executeUpdate(
                    UpdateRequest.newSimpleRequest(String.format(DELETE_JOB, buildSchemaBind(schemaId)))
                            .disableRequestLogging()));

            notifyListeners(jobId.get().stringValue(), schemaId, null, JobEventType.JOB_REMOVED);
            return true;
        } catch (SomlStoreException sse) {
            throw newCommunicationError(sse);
        }
    }

    @Override
    public boolean removeValidationById(String jobId) {
        try {
            // The job is loaded first both to learn whether it exists and to get its schema id and
            // repository for the JOB_REMOVED event.
            Optional<ValidationJob> validation = getValidationById(jobId);
            if (!validation.isPresent()) {
                return false;
            }

            withTransaction(connection -> connection.executeUpdate(
                    UpdateRequest.newSimpleRequest(String.format(DELETE_JOB, buildJobIdBind(jobId)))
                            .disableRequestLogging()));
            notifyListeners(validation.get().getJobId(),
                    validation.get().getSchemaId(),
                    validation.get().getRepository(),
                    JobEventType.JOB_REMOVED);
            return true;
        } catch (SomlStoreException sse) {
            throw newCommunicationError(sse);
        }
    }

    /**
     * Wraps the nullable IRI from loadJobIri, so an empty Optional means the store holds no job
     * for the schema.
     */
    private Optional<IRI> findJobId(String schemaId) throws UnreachableStoreException {
        return Optional.ofNullable(withConnection(connection -> {
            return loadJobIri(schemaId, connection);
        }));
    }

    /**
     * Reads the jobId column of the find query and returns only the first row, or null when there
     * are no rows; the value is cast directly to IRI.
     */
    private @Nullable
    IRI loadJobIri(String schemaId, SparqlConnection connection) {
        SinglePropertyResultHandler rh = new SinglePropertyResultHandler("jobId");

        QueryRequest findRequest =
                QueryRequest.newSimpleQuery(String.format(FIND_JOB, buildSchemaBind(schemaId)))
                        .setHandler(rh)
                        .disableRequestLogging();
        connection.executeSelect(findRequest, rh);

        List<Value> results = rh.getResults();
        if (results.isEmpty()) {
            return null;
        }
        return (IRI) results.get(0);
    }

    /**
     * Returns empty when the job is not found; otherwise returns the job after
     * cancelValidationInternal, whether or not it was active.
     */
    @Override
    public Optional<ValidationJob> cancelValidation(String schemaId) {
        return getValidation(schemaId)
                .map(this::cancelValidationInternal);
    }

    @Override
    public Optional<ValidationJob> cancelValidationById(String jobId) {
        return getValidationById(jobId)
                .map(this::cancelValidationInternal);
    }

    /**
     * Only an active job is changed. Its previous CANCELED_ON statement is removed before the new
     * one is added, so the job keeps a single cancellation date. The date written inside the
     * transaction is returned and copied into the job, so the returned object matches the store.
     */
    @NotNull
    private ValidationJob cancelValidationInternal(ValidationJob job) {
        try {
            // An inactive job is returned unchanged and no JOB_CANCELED event is sent.
            if (job.isActive()) {
                IRI id = getJobId(job);
                Date canceledDate = withTransaction(connection -> {
                    connection.removeStatements(id, ValidationConstants.CANCELED_ON, null, ValidationConstants.CONTEXT);
                    Date canceledOn = now();
                    connection.addStatement(createStatement(id, ValidationConstants.CANCELED_ON, vf.createLiteral(canceledOn)));
                    return canceledOn;
                });
                job.setCanceledOn(canceledDate);
                notifyListeners(job.getJobId(), job.getSchemaId(), null, JobEventType.JOB_CANCELED);
            }
        } catch (SomlStoreException sse) {
            throw newCommunicationError(sse);
        }
        return job;
    }

    @NotNull
    private Date now() {
        return new Date();
    }

    /**
     * Loads the job with its tasks, filling counts from a separate count query. Offending values
     * are fetched only when limit is positive, so a limit of 0 skips data retrieval completely.
     * Only the first report read is returned.
     */
    @Override
    public Optional<ValidationJobReport> getValidationReport(String schemaId, boolean failedOnly, long limit, long offset) {
        try {
            return withConnection(connection -> {
                QueryRequest loadReportRequest =
                        QueryRequest.newSimpleQuery(String.format(
                                LOAD_JOB_AND_TASKS, buildSchemaBind(schemaId), buildTaskStatusFilter(failedOnly)))
                                .disableRequestLogging();

                ValidationJobReportTupleReader reader = new ValidationJobReportTupleReader();
                connection.executeSelect(loadReportRequest, reader);
                // The count query is bound by schema id, so counts cover the schema's job even
                // when failedOnly narrows the task list.
                fillTaskCounts(schemaId, connection, reader.getReports());

                if (limit > 0) {
                    loadOffendingValues(reader.getReports(), dataEndpointProvider, dataRetrievalService, schemaLoader, limit, offset);
                }

                return reader.getReports().stream().findFirst();
            });
        } catch (UnreachableStoreException use) {
            throw newCommunicationError(use);
        }
    }

    @Override
    public Optional<ValidationJobReport> getValidationReportById(String jobId, boolean failedOnly, long limit, long offset) {
        try {
            return withConnection(connection -> {
                QueryRequest loadJobRequest =
                        QueryRequest.newSimpleQuery(String.format(LOAD_JOB_AND_TASKS, buildJobIdBind(jobId),
                                buildTaskStatusFilter(failedOnly))).disableRequestLogging();
                ValidationJobReportTupleReader reader = new ValidationJobReportTupleReader();
                connection.executeSelect(loadJobRequest, reader);

                // The count query needs a schema id, and a lookup by job id only learns it from
                // the loaded report. With no report the result is empty and no count query runs.
                Optional<String> schemaId = reader.getReports().stream().map(ValidationJob::getSchemaId)
                        .findFirst();
                if (schemaId.isPresent()) {
                    fillTaskCounts(schemaId.get(), connection, reader.getReports());

                    if (limit > 0) {
                        loadOffendingValues(reader.getReports(), dataEndpointProvider, dataRetrievalService, schemaLoader, limit, offset);
                    }

                    return reader.getReports().stream().findFirst();
                } else {
                    return Optional.empty();
                }
            });
        } catch (UnreachableStoreException use) {
            throw newCommunicationError(use);
        }
    }

    /**
     * With failedOnly the task rows are restricted to the INFO, WARN and FAIL statuses; otherwise
     * the filter placeholder is filled with an empty string and no status restriction applies.
     */
    private String buildTaskStatusFilter(boolean failedOnly) {
        if (failedOnly) {
            return " ?taskId :taskStatus ?tskState. FILTER(?tskState in (\"" + Task.TaskStatus.INFO + "\", \"" +
                    Task.TaskStatus.WARN + "\", \"" + Task.TaskStatus.FAIL + "\")). ";
        }
        return "";
    }

    private String buildTaskIdFilter(String taskId) {
        // Matches the task whose IRI is the default-prefix namespace followed by the escaped task
        // id, so a bare id can be compared to the stored task IRI.
        return " FILTER(?taskId = IRI(CONCAT(STR(:), " + toSparqlString(taskId) + "))). ";
    }

    /**
     * Builds a double-quoted SPARQL string literal, escaping backslash, double quote, LF and CR;
     * every other character is copied as is. For example a"b becomes "a\"b" with surrounding
     * quotes.
     */
    private static String toSparqlString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2).append('"');
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Loads the job by schema id and fills its task counts; the Optional is empty when no job row
     * was read.
     */
    @Override
    public Optional<ValidationJob> getValidation(String schemaId) {
        try {
            return withConnection(connection -> {

                QueryRequest loadJobRequest =
                        QueryRequest.newSimpleQuery(String.format(LOAD_JOB, buildSchemaBind(schemaId)))
                                .disableRequestLogging();

                ValidationJobTupleReader reader = new ValidationJobTupleReader();
                connection.executeSelect(loadJobRequest, reader);

                // load task statistics
                Collection<ValidationJob> jobs = reader.getJobs();
                ValidationJobStatusTupleReader statusTupleReader = fillTaskCounts(schemaId, connection, jobs);

                // The status reader holds the same job objects that were passed to it, now with
                // counts filled in, so the first of them is returned.
                return statusTupleReader.getJobs().stream().findFirst();
            });
        } catch (UnreachableStoreException use) {
            throw newCommunicationError(use);
        }
    }

    /**
     * Lookup by job id without task counts; removeValidationById and the cancel path only need the
     * job fields and its active state.
     */
    private Optional<ValidationJob> getValidationById(String jobId) {
        try {
            return withConnection(connection -> {

                QueryRequest loadJobRequest =
                        QueryRequest.newSimpleQuery(String.format(LOAD_JOB, buildJobIdBind(jobId))).disableRequestLogging();

                ValidationJobTupleReader reader = new ValidationJobTupleReader();
                connection.executeSelect(loadJobRequest, reader);

                return reader.getJobs().stream().findFirst();
            });
        } catch (UnreachableStoreException use) {
            throw newCommunicationError(use);
        }
    }

    @Override
    public Optional<ValidationTask> getValidationTask(String schemaId, String taskId) {
        try {
            return withConnection(connection -> {
                
                QueryRequest loadJobRequest =
                        QueryRequest.newSimpleQuery(String.format(
                                LOAD_JOB_AND_TASKS, buildSchemaBind(schemaId), buildTaskIdFilter(taskId)))
                                .disableRequestLogging();
                ValidationJobReportTupleReader reader = new ValidationJobReportTupleReader();
                connection.executeSelect(loadJobRequest, reader);
                
                return reader.getReports().stream().findFirst().flatMap(report -> {
                    return report.getTasks().stream().findFirst();
                });
            });
        } catch (UnreachableStoreException use) {
            throw newCommunicationError(use);
        }
    }


    /**
     * Runs the count-by-status query for the schema and lets the reader write counts onto the
     * given jobs in place; the reader is returned for callers that read the jobs back.
     */
    @NotNull
    private ValidationJobStatusTupleReader fillTaskCounts(String schemaId, SparqlConnection connection,
            Collection<? extends ValidationJob> jobs) {
        QueryRequest countRequest =
                QueryRequest.newSimpleQuery(String.format(COUNT_TASKS_BY_STATUS, buildSchemaBind(schemaId))).disableRequestLogging();
        ValidationJobStatusTupleReader statusTupleReader = new ValidationJobStatusTupleReader(jobs);
        connection.executeSelect(countRequest, statusTupleReader);
        return statusTupleReader;
    }

    @Override
    public void updateJob(String schemaId, List<ValidationTask> toUpdate) {
        try {
            Optional<IRI> jobId = findJobId(schemaId);

            if (!jobId.isPresent()) {
                return;
            }

            // Statements are built before the transaction opens because writeTask needs no
            // connection; the capacity of ten per task is only a sizing estimate.
            List<Statement> statements = new ArrayList<>(toUpdate.size() * 10);
            // writeTask runs first and assigns an id to any task without one, so removeTaskData
            // later uses that same id instead of creating a second random one.
            toUpdate.forEach(task -> {
                statements.addAll(writeTask(task));
            });

            // Removal and insertion share one transaction, so a task never appears with its old
            // data partly removed and its new data missing.
            withTransaction(connection -> {
                // clear prev. task data
                toUpdate.forEach(removeTaskData(connection));
                // add the updated task data
                connection.addStatements(statements);
                return null;
            });
        } catch (SomlStoreException sse) {
            throw newCommunicationError(sse);
        }
    }

    /**
     * Removes every statement with the task as subject in the validation context, covering status,
     * results, config and duration before the rewrite.
     */
    private Consumer<ValidationTask> removeTaskData(SparqlConnection connection) {
        return task -> {
            IRI taskId = getTaskId(task);
            connection.removeStatements(taskId, null, null, ValidationConstants.CONTEXT);
        };
    }

    @Override
    public List<ValidationTask> getNextTasks(String schemaId, int numberOfTasks) {
        try {
            return withTransaction(connection -> {
                QueryRequest loadTasksRequest =
                        QueryRequest.newSimpleQuery(String.format(LOAD_TASKS_FOR_PROCESSING, buildSchemaBind(schemaId), numberOfTasks))
                                .disableRequestLogging();
                ValidationTaskTupleReader reader = new ValidationTaskTupleReader();
                connection.executeSelect(loadTasksRequest, reader);

                Collection<ValidationTask> tasks = reader.getTasks();
                if (tasks.isEmpty()) {
                    markJobAsCompleted(connection, schemaId);
                } else {
                    setTasksAsRunning(connection, tasks);
                }

                return new ArrayList<>(tasks);
            });
        } catch (SomlStoreException sse) {
            throw newCommunicationError(sse);
        }
    }

    /**
     * Adds a COMPLETED_ON date to the schema's job and sends JOB_COMPLETED; when no job is found
     * for the schema nothing is written or sent.
     */
    private void markJobAsCompleted(SparqlConnection connection, String schemaId) {
        IRI jobIri = loadJobIri(schemaId, connection);
        if (jobIri != null) {
            // add a new completion date
            connection.addStatement(createStatement(jobIri, ValidationConstants.COMPLETED_ON, vf.createLiteral(now())));
            notifyListeners(jobIri.stringValue(), schemaId, null, JobEventType.JOB_COMPLETED);
        }
    }

    /**
     * Each task's old status statement is removed before RUNNING is added, so a task keeps a
     * single status value.
     */
    private void setTasksAsRunning(SparqlConnection connection, Collection<ValidationTask> tasks) {
        Literal runningState = vf.createLiteral(Task.TaskStatus.RUNNING.toString());
        for (ValidationTask task : tasks) {
            IRI taskId = getTaskId(task);
            connection.removeStatements(taskId, ValidationConstants.TASK_STATUS, null, ValidationConstants.CONTEXT);
            connection.addStatement(createStatement(taskId, ValidationConstants.TASK_STATUS, runningState));
        }
    }

    /**
     * Writes the job's type, schema id and creation date, then the optional completion date,
     * cancellation date and repository, and finally each task with a HAS_TASK link, all in a
     * single addStatements call.
     */
    private ValidationJob writeJob(SparqlConnection connection, ValidationJob job, List<ValidationTask> tasks) {
        IRI id = getJobId(job);

        List<Statement> statements = new ArrayList<>();

        statements.add(createStatement(id, RDF.TYPE, ValidationConstants.VALIDATION_TYPE));
        statements.add(createStatement(id, Constants.SCHEMA_ID, vf.createLiteral(job.getSchemaId())));
        statements.add(createStatement(id, ValidationConstants.CREATED_ON, vf.createLiteral(job.getCreatedOn())));

        if (job.getCompletedOn() != null) {
            statements.add(createStatement(id, ValidationConstants.COMPLETED_ON, vf.createLiteral(job.getCompletedOn())));
        }

        if (job.getCanceledOn() != null) {
            statements.add(createStatement(id, ValidationConstants.CANCELED_ON, vf.createLiteral(job.getCanceledOn())));
        }

        if (job.getRepository() != null) {
            statements.add(createStatement(id, ValidationConstants.REPOSITORY, vf.createLiteral(job.getRepository())));
        }

        // Order numbers are positions counted from 1 and fill in only tasks whose order is 0.
        // Three tasks with orders 0, 5 and 0 end up as 1, 5 and 3.
        int index = 0;
        for (ValidationTask task : tasks) {
            index++;
            if (task.getTaskOrder() == 0) {
                task.setTaskOrder(index);
            }
            statements.add(createStatement(id, ValidationConstants.HAS_TASK, getTaskId(task)));
            statements.addAll(writeTask(task));
        }
        
        connection.addStatements(statements);

        return job;
    }

    /**
     * Returns the statements for one task without writing them. Object type, property name,
     * duration, config and results are included only when present, and each result string becomes
     * its own TASK_RESULT statement.
     */
    private List<Statement> writeTask(ValidationTask task) {
        IRI id = getTaskId(task);
        List<Statement> statements = new ArrayList<>();
        statements.add(createStatement(id, RDF.TYPE, ValidationConstants.TASK_TYPE));
        statements.add(createStatement(id, ValidationConstants.NAME, vf.createLiteral(task.getValidatorName())));
        statements.add(createStatement(id, ValidationConstants.TASK_ORDER, vf.createLiteral(task.getTaskOrder())));

        if (task.getObjectType() != null) {
            statements.add(createStatement(id, ValidationConstants.OBJECT_TYPE, vf.createLiteral(task.getObjectType())));
        }

        if (task.getPropertyName() != null) {
            statements.add(createStatement(id, ValidationConstants.PROPERTY_NAME, vf.createLiteral(task.getPropertyName())));
        }

        statements.add(createStatement(id, ValidationConstants.TASK_STATUS, vf.createLiteral(task.getTaskStatus().toString())));

        if (task.getEvaluationDuration() != null) {
            statements.add(createStatement(id, ValidationConstants.TASK_DURATION, vf.createLiteral(task.getEvaluationDuration().longValue())));
        }

        Map<String, Object> config = task.getValidatorConfig();
        if (config != null && !config.isEmpty()) {
            try {
                // The config map is stored as one JSON string literal; if serialization fails,
                // only the config is left out and the rest of the task is still written.
                String configString = JsonUtils.toString(config);
                statements.add(createStatement(id, ValidationConstants.TASK_CONFIG, vf.createLiteral(configString)));
            } catch (IOException ioe) {
                LOGGER.warn("Invalid task configuration! Not going to persist task {} configuration {}", task.getValidatorName(), config, ioe);
            }
        }

        List<String> result = task.getResult();
        if (result != null && !result.isEmpty()) {
            for (String resultItem : result) {
                statements.add(createStatement(id, ValidationConstants.TASK_RESULT, vf.createLiteral(resultItem)));
            }
        }
        return statements;
    }

    /**
     * Every statement is placed in ValidationConstants.CONTEXT, which is why removals here are
     * scoped to that same context.
     */
    private Statement createStatement(IRI subject, IRI predicate, Value object) {
        return vf.createStatement(subject, predicate, object, ValidationConstants.CONTEXT);
    }

    /**
     * Assigns a random UUID to a job that has none, changing the job object, so later calls return
     * the same IRI.
     */
    private IRI getJobId(ValidationJob job) {
        String id = job.getJobId();
        if (id == null) {
            id = UUID.randomUUID().toString();
            job.setJobId(id);
        }
        return Constants.toIri(id);
    }

    /**
     * Same id assignment as getJobId, applied to tasks.
     */
    private IRI getTaskId(ValidationTask task) {
        String id = task.getId();
        if (id == null) {
            id = UUID.randomUUID().toString();
            task.setId(id);
        }
        return Constants.toIri(id);
    }

    /**
     * A null schema id gives an empty string, so the template runs with no schema binding at all.
     */
    private @NotNull
    String buildSchemaBind(String schemaId) {
        return schemaId != null ? "BIND(" + toSparqlString(schemaId) + " as ?schema).\n" : "";
    }

    /**
     * Accepts either a full IRI or a bare id. A value starting with the namespace or with "http"
     * is used as the IRI itself; any other value goes through Constants.toIri. A null id gives an
     * empty bind.
     */
    private @NotNull
    String buildJobIdBind(String jobId) {
        IRI jobIri = null;
        if (jobId != null) {
            if (jobId.startsWith(Constants.NAMESPACE) || jobId.startsWith("http")) {
                jobIri = vf.createIRI(jobId);
            } else {
                jobIri = Constants.toIri(jobId);
            }
        }
        return jobIri != null ? "BIND(IRI(" + toSparqlString(jobIri.stringValue()) + ") as ?jobId).\n" : "";
    }

    public void addJobListener(JobListener jobListener) {
        eventNotifier.addJobListener(jobListener);
    }

    public void removeJobListener(JobListener jobListener) {
        eventNotifier.removeJobListener(jobListener);
    }

    @Override
    public boolean continueValidationJobs() {
        try {
            List<Value[]> unfinishedJobs = withConnection(connection -> {
                QueryRequest request = QueryRequest.newSimpleQuery(UNFINISHED_TASKS).disableRequestLogging();
                // The column order fixes the indexes used below: 0 is jobId, 1 is schemaId and 2
                // is repository.
                ArrayPropertyResultHandler handler = new ArrayPropertyResultHandler(new String[] { "jobId", "schemaId", "repository"});
                connection.executeSelect(request, handler);
                return handler.getResults();
            });

            for (Value[] projection : unfinishedJobs) {
                String schemaId = Rdf4jValueConverter.convertAsString(projection[1]);
                String repository = null;
                // repository can be null, repository-less schema
                if (projection[2] != null) {
                    repository = Rdf4jValueConverter.convertAsString(projection[2]);
                }
                
                // Each schema's reset runs in its own transaction, after the lookup connection has
                // been released.
                resumeUnfinishedTasks(schemaId);
                LOGGER.info("Resuming validation of {} at repository {}", schemaId, repository);
                String jobId = Rdf4jValueConverter.convertAsString(projection[0]);
                notifyListeners(jobId, schemaId, repository, JobEventType.JOB_RESUMED);
            }
            return !unfinishedJobs.isEmpty();
        } catch (UnreachableStoreException use) {
            throw newCommunicationError(use);
        }
    }

    public void setSchemaLoader(Function<String, SomlSchema> schemaLoader) {
        this.schemaLoader = schemaLoader;
    }

    /**
     * Closes the data retrieval service used for offending values.
     */
    public void shutdown() {
        dataRetrievalService.close();
    }

    @Override
    public boolean isJobDone(String jobId) {
        try {
            return withConnection(connection -> {
                QueryRequest loadJobRequest =
                        QueryRequest.newSimpleQuery(String.format(LOAD_JOB, buildJobIdBind(jobId))).disableRequestLogging();

                ValidationJobTupleReader reader = new ValidationJobTupleReader();
                connection.executeSelect(loadJobRequest, reader);

                Collection<ValidationJob> jobs = reader.getJobs();
                if (jobs.isEmpty()) {
                    return true;
                } else {
                    ValidationJob job = jobs.stream().findFirst().orElseThrow();
                    // load task statistics
                    fillTaskCounts(job.getSchemaId(), connection, jobs);
                    return job.isDone();
                }
            });
        } catch (SomlStoreException sse) {
            throw newCommunicationError(sse);
        }
    }

    @Override
    public void disableDataLoading() {
        disableDataLoading = true;
    }

    @Override
    public boolean isDataLoadingEnabled() {
        return !disableDataLoading;
    }

    /**
     * Runs the reset-unfinished-tasks update bound to the schema, and converts store failures the
     * same way as the public methods.
     */
    private void resumeUnfinishedTasks(String schemaId) {
        try {
            withTransaction(connection -> connection.executeUpdate(
                    UpdateRequest.newSimpleRequest(String.format(RESET_UNFINISHED_TASKS, buildSchemaBind(schemaId)))
                            .disableRequestLogging()));
        } catch (SomlStoreException sse) {
            throw newCommunicationError(sse);
        }
    }

    @Override
    protected String getName() {
        return "rdf4j-validation-manager";
    }

    private void notifyListeners(String jobId, String schemaId, String repository, JobEventType eventType) {
        eventNotifier.notifyListeners(jobId, schemaId, repository, eventType);
    }

    /**
     * Every store failure is turned into a PlatformConfigurationException that keeps the store
     * exception's message, with the UNHANDLED_RUNTIME code.
     */
    private @NotNull
    PlatformConfigurationException newCommunicationError(SomlStoreException sse) {
        return new PlatformConfigurationException(sse.getMessage(), ErrorCode.UNHANDLED_RUNTIME);
    }


}
