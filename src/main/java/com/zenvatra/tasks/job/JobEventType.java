/*
 * Kinds of job event passed to each JobListener through JobEventNotifier.
 */
package com.zenvatra.tasks.job;

public enum JobEventType {
    NEW_JOB, JOB_CANCELED, JOB_REMOVED, JOB_COMPLETED, JOB_RESUMED
}
