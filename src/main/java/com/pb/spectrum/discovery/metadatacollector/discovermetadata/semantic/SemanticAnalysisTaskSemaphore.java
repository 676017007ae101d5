/*
 * Wraps a fair Semaphore of a given size, with package-private acquire and release, alongside a
 * ConcurrentHashMap of semantic job ids exposed as a raw Map.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class SemanticAnalysisTaskSemaphore {
    private Map semanticJobIdMap;
    private final Semaphore semaphore;

    public SemanticAnalysisTaskSemaphore(int semaphorePermits) {
        this.semanticJobIdMap = new ConcurrentHashMap();
        // Fairness true grants permits in the order threads began waiting; with zero permits,
        // acquire blocks until some release.
        this.semaphore = new Semaphore(semaphorePermits, true);
    }

    void acquire() throws InterruptedException {
        semaphore.acquire();
    }

    void release() {
        semaphore.release();
    }

    public Map getSemanticJobIdMap() {
        return semanticJobIdMap;
    }
}
