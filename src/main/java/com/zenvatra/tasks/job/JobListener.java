/*
 * Callback that JobEventNotifier invokes with a job's ids, repository and event kind.
 */
package com.zenvatra.tasks.job;

public interface JobListener {
    void onJobEvent(String jobId, String schemaId, String repository, JobEventType eventType);
}
