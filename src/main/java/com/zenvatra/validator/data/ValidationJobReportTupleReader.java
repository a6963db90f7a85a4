package com.zenvatra.validator.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;

/** Reads the job and task columns: the rows of one job make one report. */
public class ValidationJobReportTupleReader extends AbstractTupleQueryResultHandler {
    private final Map<String, ValidationJobReport> reports = new LinkedHashMap<>();
    private final Map<String, ValidationTaskTupleReader> taskReaders = new HashMap<>();

    @Override
    public void handleSolution(BindingSet row) {
        String jobId = ValidationJobTupleReader.id(row, "jobId");
        // Every row repeats the job columns, so readJob runs once per row.
        ValidationJobTupleReader.readJob(row, reports.computeIfAbsent(jobId, id -> new ValidationJobReport()));
        ValidationTaskTupleReader tasks = taskReaders.computeIfAbsent(jobId, id -> new ValidationTaskTupleReader());
        // a job whose tasks are all filtered out has a row with no task
        if (row.hasBinding("taskId")) {
            tasks.handleSolution(row);
        }
    }

    public List<ValidationJobReport> getReports() {
        // Task lists are copied on each call, so a later call replaces them and edits to a
        // returned list do not reach the reader.
        reports.forEach((jobId, report) -> report.setTasks(new ArrayList<>(taskReaders.get(jobId).getTasks())));
        return new ArrayList<>(reports.values());
    }
}
