/*
 * Provides one shared SharedTaskRunner, created lazily by double-checked locking: the volatile
 * field is read without a lock first, and creation happens only inside the class lock after a
 * second null check.
 */
package app.executor;

import task.TaskBase;

public final class SharedTaskRunner extends TaskBase {
    public static volatile SharedTaskRunner instance = null;
    public final ThreadPoolRunner executor = new ThreadPoolRunner();

    public static SharedTaskRunner getInstance() {
        if (SharedTaskRunner.instance != null) {
            return SharedTaskRunner.instance;
        }
        synchronized (SharedTaskRunner.class) {
            if (SharedTaskRunner.instance == null) {
                SharedTaskRunner.instance = new SharedTaskRunner();
            }
            return SharedTaskRunner.instance;
        }
    }
}
