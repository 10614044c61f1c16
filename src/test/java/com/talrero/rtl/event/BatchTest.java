/*
 * Checks the event batch processor, with delivery started once for the class from a config whose
 * BatchEvents lists only TestCAFEvent. The first test shows that while batching is on, a listed
 * event reaches synchronous listeners at once but asynchronous ones only after submit(), and an
 * unlisted heartbeat passes straight through. The second shows that a batch submitted before
 * stopBatchDelivery() is still delivered. Results are read through the Recorder entries that
 * flush(), seen() and await() expose.
 */
package com.talrero.rtl.event;

import static com.talrero.rtl.event.EventTestSupport.await;
import static com.talrero.rtl.event.EventTestSupport.flush;
import static com.talrero.rtl.event.EventTestSupport.seen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talrero.caf.event.ICAFEvent;
import com.talrero.caf.event.impl.CAFEvent;
import com.talrero.rtl.event.EventTestSupport.Recorder;
import com.talrero.rtl.event.EventTestSupport.TestCAFEvent;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class BatchTest {

	/** holds the batch deliverer thread while it prints the event */
	static class SlowToPrintEvent extends TestCAFEvent {
		private static final long serialVersionUID = 1L;
		/**
		 * Only threads whose name starts with the batch deliverer's name wait here, for at most 10
		 * seconds; every other thread, including the asynchronous deliverer, prints at once.
		 */
		static final CountDownLatch s_release = new CountDownLatch(1);

		SlowToPrintEvent(String text) {
			super(text);
		}

		@Override
		public String toString() {
			try {
				if (Thread.currentThread().getName().startsWith("MWS Async EventBatch Deliverer")) {
					s_release.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException ex) {
			}
			return super.toString();
		}
	}

	private static DeliveryService s_service;

	@BeforeClass
	public static void startDelivery() throws Exception {
		s_service = EventTestSupport.start("<BatchEvents><Event name='"
				+ TestCAFEvent.class.getName() + "'/></BatchEvents>");
	}

	@Test
	public void batchedEventsReachAsynchronousListenersOnlyAfterSubmit() throws Exception {
		Recorder asynchronous = new Recorder("async");
		Recorder synchronous = new Recorder("sync");
		CAFEvent.add((ICAFEvent.IListener) asynchronous, TestCAFEvent.class);
		CAFEvent.add((ICAFEvent.ISynchronousListener) synchronous, TestCAFEvent.class);
		IHeartbeatEvent.Listeners.add((IHeartbeatEvent.IListener) asynchronous);
		// Synchronous listeners run on the raising thread, so their expected entries end in this
		// test thread's name.
		String raising = ":" + Thread.currentThread().getName();
		EventBatchProcessor batch = s_service.getEventBatchProcessor();

		batch.setBatchEnabled(true);
		new TestCAFEvent("batched").raise();
		new HeartbeatEvent().raise();
		flush();
		// The heartbeat is not listed under BatchEvents, so it already reached the asynchronous
		// listener; the batched event has reached only the synchronous one.
		assertEquals(Arrays.asList("async:heartbeat:Asynchronous Deliverer", "sync:batched" + raising), seen());

		batch.submit();
		// submit() also turns batching off, which is why the later "direct" event is not held.
		assertFalse(batch.isEnabled());
		// The batched event arrives later on the asynchronous deliverer, so the test waits for the
		// entry with await() instead of flush().
		assertEquals("async:batched:Asynchronous Deliverer", await());

		new TestCAFEvent("direct").raise();
		flush();
		assertEquals(Arrays.asList("async:direct:Asynchronous Deliverer", "sync:direct" + raising), seen());
	}

	@Test
	public void stoppingBatchDeliveryDeliversTheBatchesSubmittedBefore() throws Exception {
		CAFEvent.add((ICAFEvent.IListener) new Recorder("async"), SlowToPrintEvent.class);
		EventBatchProcessor batch = s_service.getEventBatchProcessor();
		batch.setBatchEnabled(true);
		new SlowToPrintEvent("slow").raise();
		// Drains any leftover entries so that await() below can only see the held event.
		seen();
		batch.submit();
		Thread stopper = new Thread(() -> batch.stopBatchDelivery());
		stopper.start();
		// The stopper calls stopBatchDelivery() while the batch deliverer is blocked in
		// toString(); joining for 200 ms gives the stop time to begin before the release.
		stopper.join(200);

		SlowToPrintEvent.s_release.countDown();
		// Even though a stop was already requested, the submitted event still reaches the listener
		// once the deliverer is released.
		assertEquals("async:slow:Asynchronous Deliverer", await());
		stopper.join(5000);
		s_service.processEventBatch(null);
	}
}
