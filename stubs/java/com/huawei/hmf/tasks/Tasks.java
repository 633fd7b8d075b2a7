// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// runs a call on a background thread.
package com.huawei.hmf.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Tasks {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private Tasks() {
    }

    public static <T> Task<T> callInBackground(Callable<T> callable) {
        return new Task<>(executor.submit(callable));
    }
}
