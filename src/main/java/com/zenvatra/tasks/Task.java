package com.zenvatra.tasks;

public abstract class Task {
    /**
     * Null until set, since no constructor assigns it.
     */
    private String id;
    /**
     * New tasks start as PENDING. ValidationJobStatusTupleReader counts PENDING and RUNNING tasks
     * as remaining.
     */
    private TaskStatus taskStatus = TaskStatus.PENDING;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    public abstract String getName();

    /** PENDING waits to be handed out, RUNNING was handed out; the other four are results. */
    public enum TaskStatus {
        PENDING, RUNNING, PASS, INFO, WARN, FAIL
    }
}
