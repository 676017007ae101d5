// Stand-in for the profiling module's task submission interface.
package com.pb.spectrum.profiling.api;

public interface ProfilingTaskSubmissionManager {
    long submitTask(ProfilingTask task);

    void cancelTask(long runId);
}
