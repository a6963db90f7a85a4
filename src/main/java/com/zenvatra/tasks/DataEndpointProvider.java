package com.zenvatra.tasks;

import org.jetbrains.annotations.Nullable;

/**
 * loadOffendingValues passes the report's repository, which may be null.
 */
public interface DataEndpointProvider {
    /** The endpoint URL of the data repository that a job validates. */
    String getEndpoint(@Nullable String repository);
}
