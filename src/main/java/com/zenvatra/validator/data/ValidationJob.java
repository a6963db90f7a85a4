/*
 * Summary of one validation job: ids, repository, lifecycle dates and task counts, with isActive
 * and isDone derived from them.
 */
package com.zenvatra.validator.data;

import java.util.Date;

public class ValidationJob {
    private String jobId;
    private String schemaId;
    private String repository;
    private Date createdOn;
    private Date completedOn;
    private Date canceledOn;
    /**
     * ValidationJobStatusTupleReader accumulates both counts: the total over every status, the
     * remaining count over PENDING and RUNNING only.
     */
    private int totalTasks;
    private int remainingTasks;

    /**
     * Active until either a cancel date or a completion date is set.
     */
    public boolean isActive() {
        return canceledOn == null && completedOn == null;
    }

    /**
     * Done once canceled or when no task remains, so a job can be done yet still active while
     * completedOn is unset; total 5, remaining 0 and no dates gives done and active.
     */
    public boolean isDone() {
        return canceledOn != null || remainingTasks == 0;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getCompletedOn() {
        return completedOn;
    }

    public void setCompletedOn(Date completedOn) {
        this.completedOn = completedOn;
    }

    public Date getCanceledOn() {
        return canceledOn;
    }

    public void setCanceledOn(Date canceledOn) {
        this.canceledOn = canceledOn;
    }

    public int getTotalTasks() {
        return totalTasks;
    }

    public void setTotalTasks(int totalTasks) {
        this.totalTasks = totalTasks;
    }

    public int getRemainingTasks() {
        return remainingTasks;
    }

    public void setRemainingTasks(int remainingTasks) {
        this.remainingTasks = remainingTasks;
    }
}
