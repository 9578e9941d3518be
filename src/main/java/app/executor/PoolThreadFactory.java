package app.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of ThreadPoolRunner's pool, named with a running number.
 */
public final class PoolThreadFactory implements ThreadFactory {
    private final AtomicInteger threadId = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Numbers start at 0, and the atomic counter keeps them distinct when threads are
        // requested from several threads at once.
        thread.setName("pool_io_" + this.threadId.getAndIncrement());
        return thread;
    }
}
