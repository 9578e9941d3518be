/*
 * Holds a fixed pool of four threads built by PoolThreadFactory and an attachment slot, and
 * reports whether the calling thread is the thread of Android's main looper.
 */
package app.executor;

import android.os.Looper;

import task.TaskBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPoolRunner extends TaskBase {
    public Object attachment = null;
    public final ExecutorService pool;

    public ThreadPoolRunner() {
        super();
        this.pool = Executors.newFixedThreadPool(4, new PoolThreadFactory());
    }

    public final boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
