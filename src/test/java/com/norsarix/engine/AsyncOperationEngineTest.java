/*
 * Checks AsyncOperationEngine with a test operation, Op, that records its name and thread when it
 * runs and then blocks on a latch, so tests can keep workers busy and read the order in which
 * queued operations start. The log and handled lists are synchronized because workers write to
 * them off the main thread while MainLoop polls them on it. The tests cover routing to the local
 * or net engine, priority order and duplicate dropping in the queue, which callback follows
 * success or failure, and submitting after shutdown.
 */
package com.norsarix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.norsarix.MainLoop;
import com.norsarix.engine.IAsyncOperation.OperationPriority;
import com.norsarix.operation.AbstractAsyncOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncOperationEngineTest {
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> handled = Collections.synchronizedList(new ArrayList<String>());

	/** Logs its name when it runs, then waits for its gate; operations with the same name are the same. */
	private class Op extends AbstractAsyncOperation {
		final String name;
		final OperationPriority priority;
		final CountDownLatch gate;
		boolean net;
		boolean fail;
		/**
		 * Written on a worker thread and polled from the test thread, hence volatile.
		 */
		volatile String thread;

		Op(String name, OperationPriority priority, CountDownLatch gate) {
			this.name = name;
			this.priority = priority;
			this.gate = gate;
		}

		@Override
		protected void exec() throws Exception {
			thread = Thread.currentThread().getName();
			log.add(name);
			// A latch with count 0 returns at once; a latch with count 1 keeps the worker occupied
			// until the test counts it down.
			gate.await();
			if (fail) {
				throw new Exception("failed");
			}
		}

		@Override
		protected void post() {
			handled.add(name + (Looper.myLooper() == Looper.getMainLooper() ? " posted on main" : " posted off main"));
		}

		@Override
		public void OnErrHandling() {
			handled.add(name + " error");
		}

		@Override
		public boolean needAccessNet() {
			return net;
		}

		@Override
		public OperationPriority getPriority() {
			return priority;
		}

		@Override
		public int isSame(IAsyncOperation another) {
			// 0 marks the two as the same operation; any other value marks them as different.
			return another instanceof Op && ((Op) another).name.equals(name) ? 0 : -1;
		}
	}

	private Op op(String name, OperationPriority priority) {
		return new Op(name, priority, new CountDownLatch(0));
	}

	@Test
	public void operationsAreRoutedByNeedAccessNet() throws Exception {
		Op local = op("local", OperationPriority.USER);
		Op remote = op("remote", OperationPriority.USER);
		remote.net = true;
		AsyncOperationEngine.submitOperation(local);
		AsyncOperationEngine.submitOperation(remote);
		MainLoop.until(() -> local.thread != null && remote.thread != null);
		// The worker thread's name shows which engine ran the operation.
		assertTrue(local.thread, local.thread.startsWith("Async_Local_Operation_Engine"));
		assertTrue(remote.thread, remote.thread.startsWith("Async_Net_Operation_Engine"));
	}

	@Test
	public void busyWorkersTakeHighestPriorityFirstAndDuplicatesAreDropped() throws Exception {
		CountDownLatch first = new CountDownLatch(1);
		CountDownLatch rest = new CountDownLatch(1);
		AsyncOperationEngine.submitOperation(new Op("busy0", OperationPriority.USER, first));
		// Starting at 1 fills the remaining workers, so all CORE_THREAD_COUNT of them are blocked
		// and later submissions have to queue.
		for (int i = 1; i < AsyncOperationEngine.CORE_THREAD_COUNT; i++) {
			AsyncOperationEngine.submitOperation(new Op("busy" + i, OperationPriority.USER, rest));
		}
		MainLoop.until(() -> log.size() == AsyncOperationEngine.CORE_THREAD_COUNT);

		AsyncOperationEngine.submitOperation(op("low", OperationPriority.BACKGROUND));
		AsyncOperationEngine.submitOperation(op("user", OperationPriority.USER));
		AsyncOperationEngine.submitOperation(op("urgent", OperationPriority.EMERGENCY));
		AsyncOperationEngine.submitOperation(op("user", OperationPriority.USER));
		// Its name matches an operation that is still running on a worker; the assertion shows
		// that it is not queued either.
		AsyncOperationEngine.submitOperation(op("busy1", OperationPriority.USER));
		// Releases only busy0; the other workers stay blocked on rest until low has run.
		first.countDown();
		MainLoop.until(() -> log.contains("low"));
		rest.countDown();
		// one freed worker drains the queue: a duplicate, had it been queued, would run before "low"
		assertEquals(Arrays.asList("urgent", "user", "low"), log.subList(AsyncOperationEngine.CORE_THREAD_COUNT, AsyncOperationEngine.CORE_THREAD_COUNT + 3));
	}

	@Test
	public void operateRunsOnMainThreadOnlyAfterExecuted() throws Exception {
		Op ok = op("ok", OperationPriority.USER);
		Op failing = op("failing", OperationPriority.USER);
		failing.fail = true;
		AsyncOperationEngine.submitOperation(ok);
		AsyncOperationEngine.submitOperation(failing);
		// ok must get post on the main looper, and failing must get only OnErrHandling; both are
		// awaited first so the negative checks can't run too early.
		MainLoop.until(() -> handled.contains("ok posted on main") && handled.contains("failing error"));
		assertFalse(handled.contains("ok error"));
		assertFalse(handled.toString(), handled.contains("failing posted on main"));
	}

	@Test
	public void engineStoppedAfterLookupStillTakesTheSubmission() {
		AsyncOperationEngine engine = AsyncOperationEngine.getLocalEngine();
		AsyncOperationEngine.shutdownEngines();
		assertTrue(engine.submit(op("late", OperationPriority.USER)));
	}
}
