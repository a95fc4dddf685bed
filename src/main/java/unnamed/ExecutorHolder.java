/*
 * Keeps one lazily built process-wide holder, made with mode 0, whose lock field holds a second
 * holder made with mode 1. Only the mode-1 holder gets a plain Object as its lock and asks
 * Executors for a four-thread pool with a WorkerThreadFactory.
 */
package unnamed;

import java.util.concurrent.Executors;

public final class ExecutorHolder extends ExecutorBase {
    public static volatile ExecutorHolder instance;
    public final Object lock;

    public static ExecutorHolder getInstance() {
        if (instance != null) {
            return instance;
        }
        // The volatile read above skips the monitor once the instance is set, and the recheck
        // inside stops two racing threads from each building one.
        synchronized (ExecutorHolder.class) {
            if (instance == null) {
                instance = new ExecutorHolder(0);
            }
        }
        return instance;
    }

    // Mode 1 builds the worker instance; any other mode wraps a worker instance.
    public ExecutorHolder(int mode) {
        super();
        switch (mode) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4, new WorkerThreadFactory());
                return;
            default:
                // Any mode other than 1 nests a mode-1 holder here, so the singleton's lock is
                // that inner holder.
                this.lock = new ExecutorHolder(1);
        }
    }
}
