/*
 * Exercises two blocking queues from one or more threads. BufferingQueue blocks a putter while
 * full, can grow, can be copied, and releases waiting threads on shutdown. WindowQueue drops its
 * oldest entry when full and offers timed gets. Threads started inside a test are bounded by join
 * timeouts, so a blocked put or get shows up as a live thread rather than a hung run.
 */
package com.talrero.rtl.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class QueuesTest {

	@Test
	public void aFixedBufferingQueueMakesThePutterWaitAndWrapsAround() throws Exception {
		// With a capacity of 3, the test treats the queue as full after two entries, so the put of
		// "c" must block.
		BufferingQueue queue = new BufferingQueue(3);
		queue.put("a");
		queue.put("b");
		assertTrue(queue.isFull());
		Thread putter = new Thread(() -> queue.put("c"));
		putter.start();
		// The 200 ms join gives the putter time to reach its wait; the thread still being alive
		// afterwards shows the put blocked.
		putter.join(200);
		assertTrue(putter.isAlive());

		// Taking "a" makes room, so the blocked put of "c" must complete within the five-second
		// join, and b then c must still come out in order.
		assertEquals("a", queue.get());
		putter.join(5000);
		assertFalse(putter.isAlive());
		assertEquals("b", queue.peek());
		assertEquals("b", queue.get());
		assertEquals("c", queue.get());
		assertTrue(queue.isEmpty());
	}

	@Test
	public void aGrowingBufferingQueueKeepsTheOrderAcrossTheWrap() throws Exception {
		BufferingQueue queue = new BufferingQueue();
		// Ten put/get pairs leave the queue empty but not fresh, so the forty puts that follow do
		// not start from a new queue's state; reading 0 to 39 back checks that growing keeps
		// insertion order.
		for (int i = 0; i < 10; i++) {
			queue.put(i);
			queue.get();
		}
		for (int i = 0; i < 40; i++) {
			queue.put(i);
		}
		for (int i = 0; i < 40; i++) {
			assertEquals(i, queue.get());
		}
		assertTrue(queue.isEmpty());
	}

	@Test
	public void aCopyOfABufferingQueueIsIndependent() throws Exception {
		BufferingQueue queue = new BufferingQueue(4);
		queue.put("a");
		queue.put("b");
		// After this point a get or put on either queue must not show in the other, which the
		// interleaved asserts check from both sides.
		BufferingQueue copy = new BufferingQueue(queue);
		assertEquals("a", copy.get());
		copy.put("c");
		assertEquals("a", queue.get());
		assertEquals("b", queue.get());
		assertTrue(queue.isEmpty());
		assertEquals("b", copy.get());
		assertEquals("c", copy.get());
	}

	@Test
	public void shutdownReleasesAWaitingGetter() throws Exception {
		BufferingQueue queue = new BufferingQueue();
		AtomicReference<Exception> thrown = new AtomicReference<Exception>();
		Thread getter = new Thread(() -> {
			try {
				queue.get();
			} catch (Exception ex) {
				thrown.set(ex);
			}
		});
		getter.start();
		getter.join(200);
		// The getter has waited on an empty queue since it started; shutdown must wake it with a
		// ShutdownException, which it stores for the assert.
		queue.shutdown();
		getter.join(5000);
		assertTrue(thrown.get() instanceof BufferingQueue.ShutdownException);
		// After shutdown, put is expected to discard its item without throwing, leaving the queue
		// empty.
		queue.put("dropped");
		assertTrue(queue.isEmpty());
	}

	@Test
	public void aFullWindowQueueDropsTheOldest() throws Exception {
		WindowQueue queue = new WindowQueue(3);
		queue.put(1);
		queue.put(2);
		queue.put(3);
		// Three puts into a capacity-3 window leave only 2 and 3, so the oldest, 1, was dropped.
		// get(100) waits up to that timeout and gives null when nothing arrives.
		assertEquals(2, queue.peek());
		assertEquals(2, queue.get());
		assertEquals(3, queue.get(100));
		assertNull(queue.get(100));
		queue.shutdown();
		// Even with nothing left, a plain get after shutdown must throw rather than wait.
		try {
			queue.get();
			fail("no shutdown exception");
		} catch (WindowQueue.ShutdownException expected) {
		}
	}

	@Test
	public void aPutReachesAWindowQueueGetterThatWaitsBehindAPeeker() throws Exception {
		WindowQueue queue = new WindowQueue(3);
		AtomicReference<Object> got = new AtomicReference<Object>();
		Thread peeker = new Thread(() -> {
			try {
				queue.peek();
			} catch (WindowQueue.ShutdownException ex) {
			}
		});
		Thread getter = new Thread(() -> {
			try {
				got.set(queue.get());
			} catch (WindowQueue.ShutdownException ex) {
			}
		});
		peeker.start();
		// Polling until WAITING ensures the peeker is parked before the getter starts, so the
		// getter is the second thread waiting.
		while (peeker.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		getter.start();
		while (getter.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}

		// A single put must reach the getter even though the peeker waited first; peek leaves the
		// item in place, as checked earlier, so the getter can still take "x".
		queue.put("x");
		getter.join(5000);
		assertEquals("x", got.get());
		queue.shutdown();
	}
}
