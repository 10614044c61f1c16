/*
 * Checks local delivery started once from an empty config. Asynchronous listeners, per interface,
 * run on the "Asynchronous Deliverer" thread, and synchronous ones run on the raising thread.
 * Class registrations get a new instance for each event, and removing a listener stops its
 * delivery. Without a cluster, a queue listener acts as a plain one, and statistics list the two
 * deliverers with per-listener counts. Listener registrations are static, so each test removes
 * what it added, and @Before flushes and drains what earlier tests left.
 */
package com.talrero.rtl.event;

import static com.talrero.rtl.event.EventTestSupport.flush;
import static com.talrero.rtl.event.EventTestSupport.seen;
import static com.talrero.rtl.event.EventTestSupport.sorted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrero.caf.event.ICAFEvent;
import com.talrero.caf.event.INotifiableEvent;
import com.talrero.caf.event.impl.CAFEvent;
import com.talrero.rtl.event.EventTestSupport.NotifiableEvent;
import com.talrero.rtl.event.EventTestSupport.PlainEvent;
import com.talrero.rtl.event.EventTestSupport.Recorder;
import com.talrero.rtl.event.EventTestSupport.TestCAFEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LocalDeliveryTest {

	private static DeliveryService s_service;

	@BeforeClass
	public static void startDelivery() throws Exception {
		s_service = EventTestSupport.start("");
	}

	/** a test's listeners must not get what an earlier test left queued */
	@Before
	public void deliverWhatIsQueued() throws Exception {
		flush();
		seen();
	}

	@Test
	public void asynchronousListenersGetTheEventsOfTheirInterfaceOnTheDelivererThread() throws Exception {
		Recorder caf = new Recorder("caf");
		Recorder heartbeat = new Recorder("heartbeat");
		Recorder notifiable = new Recorder("notifiable");
		Recorder spy = new Recorder("spy");
		CAFEvent.add((ICAFEvent.IListener) caf, TestCAFEvent.class);
		IHeartbeatEvent.Listeners.add((IHeartbeatEvent.IListener) heartbeat);
		INotifiableEvent.Listeners.add((INotifiableEvent.IListener) notifiable);
		// The spy is registered on ISpy.Listeners as a plain IEvent listener, and the expected
		// entries show it receiving every kind of event raised below.
		ISpy.Listeners.add((IEvent.IListener) spy);

		new TestCAFEvent("a").raise();
		new HeartbeatEvent().raise();
		new NotifiableEvent().raise();
		new PlainEvent().raise();
		flush();

		String thread = ":Asynchronous Deliverer";
		// Eight entries: caf gets only "a" and heartbeat only the heartbeat. notifiable gets the
		// NotifiableEvent and also the TestCAFEvent "a". spy gets all four events.
		assertEquals(sorted("caf:a" + thread, "heartbeat:heartbeat" + thread, "notifiable:a" + thread,
				"notifiable:NotifiableEvent" + thread, "spy:a" + thread, "spy:heartbeat" + thread,
				"spy:NotifiableEvent" + thread, "spy:PlainEvent" + thread), seen());

		CAFEvent.remove((ICAFEvent.IListener) caf, TestCAFEvent.class);
		IHeartbeatEvent.Listeners.remove((IHeartbeatEvent.IListener) heartbeat);
		INotifiableEvent.Listeners.remove((INotifiableEvent.IListener) notifiable);
		ISpy.Listeners.remove((IEvent.IListener) spy);
	}

	/** instantiated by the class listener registrations */
	public static class InstanceRecorder implements IHeartbeatEvent.IListener, INotifiableEvent.IListener, IEvent.IListener {
		/**
		 * Every onEvent adds this, so distinct entries in the list show that each delivery used a
		 * new instance.
		 */
		static final List<Object> s_instances = Collections.synchronizedList(new ArrayList<Object>());

		public void onEvent(IHeartbeatEvent event) {
			s_instances.add(this);
		}

		public void onEvent(INotifiableEvent event) {
			s_instances.add(this);
		}

		public void onEvent(IEvent event) {
			if (!(event instanceof EventTestSupport.Marker)) {
				s_instances.add(this);
			}
		}
	}

	@Test
	public void classListenersGetANewInstanceForEachEventUntilRemoved() throws Exception {
		IHeartbeatEvent.Listeners.instantiateOnEvent(InstanceRecorder.class);
		new HeartbeatEvent().raise();
		new HeartbeatEvent().raise();
		flush();
		// Two heartbeats give two entries, each from a different instance.
		assertEquals(2, InstanceRecorder.s_instances.size());
		assertTrue(InstanceRecorder.s_instances.get(0) != InstanceRecorder.s_instances.get(1));

		IHeartbeatEvent.Listeners.remove(InstanceRecorder.class);
		INotifiableEvent.Listeners.instantiateOnEvent(InstanceRecorder.class);
		IEvent.Listeners.instantiateOnEvent(InstanceRecorder.class);
		new NotifiableEvent().raise();
		flush();
		// The heartbeat registration is gone; the one NotifiableEvent reaches both the
		// INotifiableEvent and the IEvent registration, so 2 + 2 = 4. The Marker from flush() is
		// filtered in onEvent(IEvent); without that filter the count would be 5.
		assertEquals(4, InstanceRecorder.s_instances.size());

		INotifiableEvent.Listeners.remove(InstanceRecorder.class);
		IEvent.Listeners.remove(InstanceRecorder.class);
		new HeartbeatEvent().raise();
		new NotifiableEvent().raise();
		flush();
		// With every class registration removed, neither event adds an entry, so the count stays
		// at 4.
		assertEquals(4, InstanceRecorder.s_instances.size());
	}

	@Test
	public void synchronousListenersRunOnTheRaisingThread() throws Exception {
		Recorder caf = new Recorder("caf");
		Recorder heartbeat = new Recorder("heartbeat");
		CAFEvent.add((ICAFEvent.ISynchronousListener) caf, TestCAFEvent.class);
		IHeartbeatEvent.SynchronousListeners.add((IHeartbeatEvent.ISynchronousListener) heartbeat);

		new TestCAFEvent("s").raise();
		new HeartbeatEvent().raise();

		// Both listeners are synchronous, so no flush() is needed; their entries already exist
		// once raise() returns.
		String thread = ":" + Thread.currentThread().getName();
		assertEquals(sorted("caf:s" + thread, "heartbeat:heartbeat" + thread), seen());
		CAFEvent.remove((ICAFEvent.ISynchronousListener) caf, TestCAFEvent.class);
		IHeartbeatEvent.SynchronousListeners.remove((IHeartbeatEvent.ISynchronousListener) heartbeat);
	}

	@Test
	public void removingAListenerStopsItsDelivery() throws Exception {
		Recorder listener = new Recorder("removed");
		CAFEvent.add((ICAFEvent.IListener) listener, TestCAFEvent.class);
		// The same Recorder is registered under six registrations, and each one is removed below;
		// any registration left behind would show up in seen().
		CAFEvent.add((ICAFEvent.ISynchronousListener) listener, TestCAFEvent.class);
		IHeartbeatEvent.Listeners.add((IHeartbeatEvent.IListener) listener);
		IHeartbeatEvent.SynchronousListeners.add((IHeartbeatEvent.ISynchronousListener) listener);
		INotifiableEvent.Listeners.add((INotifiableEvent.IListener) listener);
		ISpy.Listeners.add((IEvent.IListener) listener);

		CAFEvent.remove((ICAFEvent.IListener) listener, TestCAFEvent.class);
		CAFEvent.remove((ICAFEvent.ISynchronousListener) listener, TestCAFEvent.class);
		IHeartbeatEvent.Listeners.remove((IHeartbeatEvent.IListener) listener);
		IHeartbeatEvent.SynchronousListeners.remove((IHeartbeatEvent.ISynchronousListener) listener);
		INotifiableEvent.Listeners.remove((INotifiableEvent.IListener) listener);
		ISpy.Listeners.remove((IEvent.IListener) listener);

		new TestCAFEvent("gone").raise();
		new HeartbeatEvent().raise();
		flush();
		assertEquals(Collections.emptyList(), seen());
	}

	@Test
	public void withoutAClusterAQueueListenerIsAnOrdinaryListener() throws Exception {
		Recorder queue = new Recorder("queue");
		CAFEvent.addQueueListener(queue, TestCAFEvent.class);
		new TestCAFEvent("q").raise();
		flush();
		// Without a cluster, the queue listener's entry comes from the ordinary asynchronous
		// deliverer thread.
		assertEquals(sorted("queue:q:Asynchronous Deliverer"), seen());

		CAFEvent.removeQueueListener(queue, TestCAFEvent.class);
		new TestCAFEvent("gone").raise();
		flush();
		assertEquals(Collections.emptyList(), seen());
	}

	@Test
	public void statisticsListTheDeliverersWithTheirListenersAndCounts() throws Exception {
		Recorder asynchronous = new Recorder("asynchronous");
		Recorder synchronous = new Recorder("synchronous");
		CAFEvent.add((ICAFEvent.IListener) asynchronous, TestCAFEvent.class);
		CAFEvent.add((ICAFEvent.ISynchronousListener) synchronous, TestCAFEvent.class);
		new TestCAFEvent("one").raise();
		new TestCAFEvent("two").raise();
		flush();
		seen();

		List<DelivererStat> stats = s_service.getStats();
		// The asynchronous deliverer is listed first and the synchronous one second.
		assertEquals(2, stats.size());
		assertEquals("Asynchronous Deliverer", stats.get(0).getName());
		assertEquals(DelivererStat.TYPE_asynch, stats.get(0).getType());
		// The deliverer counts are lower bounds, because they also include Markers from flush()
		// and whatever earlier tests in this JVM raised.
		assertTrue(stats.get(0).getCount() >= 2);
		// Each listener statistic counts only its own listener and event class, so the two events
		// raised here give exactly 2.
		assertEquals(2, countOf(stats.get(0), TestCAFEvent.class));
		assertEquals("Synchronous Deliverer", stats.get(1).getName());
		assertEquals(DelivererStat.TYPE_synch, stats.get(1).getType());
		assertTrue(stats.get(1).getCount() >= 3);
		assertEquals(2, countOf(stats.get(1), TestCAFEvent.class));
		CAFEvent.remove((ICAFEvent.IListener) asynchronous, TestCAFEvent.class);
		CAFEvent.remove((ICAFEvent.ISynchronousListener) synchronous, TestCAFEvent.class);
	}

	/**
	 * Looks up the statistic whose event name is the given class name and whose listener name is
	 * Recorder's class name, skipping null entries. It returns -1 when there is no match, which
	 * fails the caller's equality check.
	 */
	private static long countOf(DelivererStat stat, Class<?> event) {
		for (DelivererStat.ListenerStat listener : stat.getListeners()) {
			if (listener != null && listener.getEventName().equals(event.getName())
					&& listener.getName().equals(Recorder.class.getName())) {
				return listener.getCount();
			}
		}
		return -1;
	}
}
