/*
 * Declares the operations on validation jobs, addressed by schema id or by job id: starting one
 * from a schema with type and property filters, cancelling, removing, reading status, tasks and
 * reports, and updating tasks. The default loadOffendingValues joins reports with
 * ValidationDataRetrievalService.
 */
package com.zenvatra.validator.data;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.tasks.DataEndpointProvider;
import com.zenvatra.tasks.Task.TaskStatus;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public interface ValidationManager {
    ValidationJob validate(SomlSchema schema, Set<String> types, Set<String> properties, Set<String> validations,
            String repository);

    boolean removeValidation(String schemaId);

    boolean removeValidationById(String jobId);

    Optional<ValidationJob> cancelValidation(String schemaId);

    Optional<ValidationJob> cancelValidationById(String jobId);

    Optional<ValidationJobReport> getValidationReport(String schemaId, boolean failedOnly, long limit, long offset);

    Optional<ValidationJobReport> getValidationReportById(String jobId, boolean failedOnly, long limit, long offset);

    Optional<ValidationJob> getValidation(String schemaId);

    Optional<ValidationTask> getValidationTask(String schemaId, String taskId);

    void updateJob(String schemaId, List<ValidationTask> toUpdate);

    List<ValidationTask> getNextTasks(String schemaId, int numberOfTasks);

    boolean continueValidationJobs();

    boolean isJobDone(String jobId);

    void disableDataLoading();

    /**
     * loadOffendingValues does nothing while this returns false.
     */
    boolean isDataLoadingEnabled();

    /** Fills the failed tasks of each report with the values that break them in the job's repository. */
    default void loadOffendingValues(Collection<ValidationJobReport> reports, DataEndpointProvider endpointProvider,
            ValidationDataRetrievalService service, Function<String, SomlSchema> schemaLoader, long limit,
            long offset) {
        // Returns without querying when loading is disabled or no schema loader is given.
        if (!isDataLoadingEnabled() || schemaLoader == null) {
            return;
        }
        // Every result status except PASS counts as failed here, so INFO and WARN tasks get values
        // too; PENDING and RUNNING ones are left untouched.
        Set<TaskStatus> failed = EnumSet.of(TaskStatus.INFO, TaskStatus.WARN, TaskStatus.FAIL);
        for (ValidationJobReport report : reports) {
            // A report whose schema the loader returns as null is skipped.
            SomlSchema schema = schemaLoader.apply(report.getSchemaId());
            if (schema == null) {
                continue;
            }
            // The endpoint is resolved per report from its repository, so reports may reach
            // different stores.
            String endpoint = endpointProvider.getEndpoint(report.getRepository());
            for (ValidationTask task : report.getTasks()) {
                if (failed.contains(task.getTaskStatus())) {
                    // Each failed task costs one query with the same limit and offset; an
                    // exception stops the loop and leaves earlier tasks filled.
                    task.setOffendingValues(service.getOffendingValues(endpoint, schema, task, limit, offset));
                }
            }
        }
    }
}
