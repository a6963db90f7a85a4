/*
 * Adds per-status task counts onto existing job objects. Rows with the same job id and different
 * statuses add up, and the counts join any values the jobs already hold.
 */
package com.zenvatra.validator.data;

import com.zenvatra.tasks.Task.TaskStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;

/** Reads ?jobId ?status ?count into the task counts of the given jobs. */
public class ValidationJobStatusTupleReader extends AbstractTupleQueryResultHandler {
    private final List<ValidationJob> jobs;

    public ValidationJobStatusTupleReader(Collection<? extends ValidationJob> jobs) {
        // The list is copied but the jobs are shared, so counts land on the caller's objects.
        this.jobs = new ArrayList<>(jobs);
    }

    @Override
    public void handleSolution(BindingSet row) {
        String jobId = ValidationJobTupleReader.id(row, "jobId");
        TaskStatus status = TaskStatus.valueOf(row.getValue("status").stringValue());
        int count = ((Literal) row.getValue("count")).intValue();
        // Rows (j1, PASS, 3) and (j1, PENDING, 2) give j1 a total of 5 and a remaining count of 2.
        for (ValidationJob job : jobs) {
            if (jobId.equals(job.getJobId())) {
                job.setTotalTasks(job.getTotalTasks() + count);
                if (status == TaskStatus.PENDING || status == TaskStatus.RUNNING) {
                    job.setRemainingTasks(job.getRemainingTasks() + count);
                }
            }
        }
    }

    public List<ValidationJob> getJobs() {
        return jobs;
    }
}
