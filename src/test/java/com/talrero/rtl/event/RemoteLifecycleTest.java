/*
 * Checks, in one clustered run, that stopping remote delivery ends the single remote inbound
 * thread, and that starting again brings back one such thread. Queue listeners registered before
 * the first start must still receive after the restart. It also checks that shutdown ends every
 * non-daemon thread the service started. Threads are found through Thread.getAllStackTraces, by
 * name prefix or by daemon flag.
 */
package com.talrero.rtl.event;

import static com.talrero.rtl.event.EventTestSupport.await;
import static com.talrero.rtl.event.EventTestSupport.seen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrero.rtl.event.EventTestSupport.Recorder;
import com.talrero.rtl.event.EventTestSupport.TestCAFEvent;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class RemoteLifecycleTest {

	@Test
	public void stopAndStartAgainKeepTheQueueListenersAndShutdownEndsEveryThread() throws Exception {
		System.setProperty("ecs.clustered", "true");
		// The snapshot is taken before start, so only threads created afterwards are checked at
		// the end.
		List<Thread> before = nonDaemonThreads();
		DeliveryService service = EventTestSupport.start("<RemoteDeliverer><JMSTopic>events</JMSTopic></RemoteDeliverer>"
				+ "<QueueDeliverer><EventQueues><Queue name='orders'><Event name='" + TestCAFEvent.class.getName()
				+ "'/></Queue></EventQueues></QueueDeliverer>");
		IEvent.QueueListeners.add(new Recorder("queue"), "orders");
		service.startRemoteDelivery();
		new TestCAFEvent("first").raise();
		assertEquals("queue:first:MWS Event Queue-orders (Inbound-1", await());

		List<Thread> inbound = threads("Event Remote IB Deliverer");
		assertEquals(1, inbound.size());
		service.stopRemoteDelivery();
		inbound.get(0).join(10000);
		assertFalse(inbound.get(0).isAlive());
		// Raised while stopped and expected never to arrive: only "again" is awaited after the
		// restart, and seen() is then empty.
		new TestCAFEvent("stopped").raise();
		service.startRemoteDelivery();
		assertEquals(1, threads("Event Remote IB Deliverer").size());
		new TestCAFEvent("again").raise();
		assertEquals("queue:again:MWS Event Queue-orders (Inbound-1", await());
		assertEquals(Arrays.asList(), seen());

		service.shutdown();
		List<Thread> left = nonDaemonThreads();
		// removeAll leaves only threads created after the snapshot; each gets up to ten seconds to
		// end before the check.
		left.removeAll(before);
		for (Thread thread : left) {
			thread.join(10000);
		}
		assertTrue("still running: " + left, left.stream().noneMatch(Thread::isAlive));
	}

	private static List<Thread> nonDaemonThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon()).collect(Collectors.toList());
	}

	private static List<Thread> threads(String prefix) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith(prefix))
				.collect(Collectors.toList());
	}
}
