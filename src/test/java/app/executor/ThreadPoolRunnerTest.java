package app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ThreadPoolRunnerTest {

	@Test
	public void runsTasksOnItsPoolThreadsUntilShutDown() throws Exception {
		ThreadPoolRunner runner = new ThreadPoolRunner();
		assertEquals("pool_io_0", runner.pool.submit(() -> Thread.currentThread().getName()).get());
		runner.pool.shutdown();
		assertTrue(runner.pool.awaitTermination(1, TimeUnit.SECONDS));
	}
}
