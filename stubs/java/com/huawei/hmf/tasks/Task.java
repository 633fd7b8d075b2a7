// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the result of a background call.
package com.huawei.hmf.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Task<T> {
    private final Future<T> future;

    Task(Future<T> future) {
        this.future = future;
    }

    public boolean isComplete() {
        return future.isDone();
    }

    /** Waits for the call and returns its result (null when it failed). */
    public T getResult() {
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }
}
