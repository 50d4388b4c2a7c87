/*
 * Runs a Scheduler on its own thread and adds one task with a zero interval, due 500 ms later. The
 * task's onGetData sleeps 300 ms and then releases a latch. Once the latch opens, the test checks
 * that onStopTask was never called and that the scheduler no longer holds the task. The scheduler
 * is stopped in finally.
 */
package com.britevio.sa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.shared.Interval;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** The Scheduler's loop, as the agent and the server run their tasks. */
class SchedulerTest {

	@Test
	void oneShotTaskRunsUnstopped() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AtomicBoolean stopped = new AtomicBoolean();
		SchedulerTask task = new SchedulerTask("sctest-once") {
			public boolean onInit() { return true; }
			public boolean onStartRun() { return true; }
			public boolean onGetData() {
				try {
					// The 300 ms keeps the task running long enough for a stop during its run to
					// show.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return false;
				}
				done.countDown();
				return true;
			}
			public boolean onStopRun() { return true; }
			protected boolean onStopTask() {
				stopped.set(true);
				return true;
			}
			public boolean refresh() { return true; }
		};
		task.setInterval(Interval.getSimpleInterval(0));
		Scheduler scheduler = new Scheduler(10);
		new Thread(scheduler).start();
		try {
			scheduler.addTask(task, System.currentTimeMillis() + 500);
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertFalse(stopped.get(), "the task was stopped while it ran");
			// With an interval of 0, the task is expected to be gone after its single run.
			assertFalse(scheduler.hasTask("sctest-once"));
		} finally {
			scheduler.stopScheduler();
		}
	}
}
