/*
 * Builds tasks from result rows, one per task id in first-seen order. The first row of a task
 * fills all its fields, and later rows of that task only contribute their taskResult.
 * ValidationJobReportTupleReader feeds one of these per job.
 */
package com.zenvatra.validator.data;

import static com.zenvatra.sparql.Rdf4jValueConverter.convertAsString;

import com.github.jsonldjava.utils.JsonUtils;
import com.zenvatra.tasks.Task.TaskStatus;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResultHandlerException;

/** Reads the task columns: the rows of one task make one task, holding each of its results once. */
public class ValidationTaskTupleReader extends AbstractTupleQueryResultHandler {
    private final Map<String, ValidationTask> tasks = new LinkedHashMap<>();

    @Override
    public void handleSolution(BindingSet row) {
        // readTask runs only for an unseen id; if it throws, nothing is stored for that id.
        ValidationTask task = tasks.computeIfAbsent(ValidationJobTupleReader.id(row, "taskId"), id -> readTask(id, row));
        String result = convertAsString(row.getValue("taskResult"));
        // Rows with results a, a and b give [a, b]; a row with no result adds nothing.
        if (result != null && !task.getResult().contains(result)) {
            task.getResult().add(result);
        }
    }

    public Collection<ValidationTask> getTasks() {
        return tasks.values();
    }

    @SuppressWarnings("unchecked")
    private static ValidationTask readTask(String id, BindingSet row) {
        ValidationTask task = new ValidationTask();
        task.setId(id);
        task.setValidatorName(convertAsString(row.getValue("name")));
        // taskOrder must be a bound literal and taskStatus a TaskStatus name, or reading fails.
        task.setTaskOrder(((Literal) row.getValue("taskOrder")).intValue());
        task.setObjectType(convertAsString(row.getValue("objectType")));
        task.setPropertyName(convertAsString(row.getValue("propertyName")));
        task.setTaskStatus(TaskStatus.valueOf(convertAsString(row.getValue("taskStatus"))));
        if (row.hasBinding("taskDuration")) {
            task.setEvaluationDuration(((Literal) row.getValue("taskDuration")).longValue());
        }
        String config = convertAsString(row.getValue("taskConfig"));
        if (config != null) {
            try {
                // The config text must be a JSON object, since other JSON fails the Map cast;
                // unparsable text is wrapped as TupleQueryResultHandlerException, the handler's
                // own failure type.
                task.setValidatorConfig((Map<String, Object>) JsonUtils.fromString(config));
            } catch (IOException ioe) {
                throw new TupleQueryResultHandlerException(ioe);
            }
        }
        return task;
    }
}
