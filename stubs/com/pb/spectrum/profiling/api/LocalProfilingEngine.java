// Stand-in for the profiling engine, which is not rebuilt here: it numbers and keeps submitted
// tasks and analyses nothing. A run ends when cancelled, or when finishTask, the engine's own part
// that tests and tries call, hands in its outcome; either way its event is published.
package com.pb.spectrum.profiling.api;

import com.pb.spectrum.api.event.LocalProductEventManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class LocalProfilingEngine implements ProfilingTaskSubmissionManager {
    private final AtomicLong lastRunId = new AtomicLong();
    private final Map<Long, ProfilingTask> runs = new ConcurrentHashMap<>();
    private final LocalProductEventManager productEventManager;

    public LocalProfilingEngine(LocalProductEventManager productEventManager) {
        this.productEventManager = productEventManager;
    }

    @Override
    public long submitTask(ProfilingTask task) {
        long runId = lastRunId.incrementAndGet();
        runs.put(runId, task);
        return runId;
    }

    @Override
    public void cancelTask(long runId) {
        finishTask(runId, "cancelled", "The run was cancelled.", null);
    }

    public void finishTask(long runId, String status, String description,
            Map<String, Map<String, Map<String, Map<String, Float>>>> dataAnalysis) {
        if (runs.remove(runId) != null) {
            productEventManager.publish(new ProfilingTaskEvent(runId, status, description, dataAnalysis));
        }
    }
}
