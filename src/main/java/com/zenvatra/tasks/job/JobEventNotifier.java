/*
 * Fans out job events to registered listeners; the copy-on-write list lets them be added or
 * removed during a notification without disturbing it.
 */
package com.zenvatra.tasks.job;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JobEventNotifier {
    private final List<JobListener> listeners = new CopyOnWriteArrayList<>();

    public void addJobListener(JobListener listener) {
        listeners.add(listener);
    }

    public void removeJobListener(JobListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(String jobId, String schemaId, String repository, JobEventType eventType) {
        // A listener added twice is called twice, and an exception from one stops the rest.
        listeners.forEach(listener -> listener.onJobEvent(jobId, schemaId, repository, eventType));
    }
}
