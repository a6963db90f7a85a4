/*
 * Adds a job's tasks to its summary; ValidationJobReportTupleReader replaces the list with a fresh
 * copy per report.
 */
package com.zenvatra.validator.data;

import java.util.ArrayList;
import java.util.List;

public class ValidationJobReport extends ValidationJob {
    private List<ValidationTask> tasks = new ArrayList<>();

    public List<ValidationTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<ValidationTask> tasks) {
        this.tasks = tasks;
    }
}
