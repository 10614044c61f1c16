/*
 * Runs one clustered delivery service on the in-process broker. It has a remote deliverer on the
 * events topic and queue deliverers for orders and com.talrero.caf.queue. A Peer sends and
 * receives on the same destinations, whose names carry the _c1 cluster suffix. The tests check
 * what is published to the cluster topic, and how topic and queue messages reach ordinary,
 * synchronous and queue listeners, and on which delivery thread. They also check the local
 * fallback for an event that cannot be serialized, and the deliverer statistics. Each test removes
 * the listeners it adds.
 */
package com.talrero.rtl.event;

import static com.talrero.rtl.event.EventTestSupport.CONTAINER;
import static com.talrero.rtl.event.EventTestSupport.await;
import static com.talrero.rtl.event.EventTestSupport.flush;
import static com.talrero.rtl.event.EventTestSupport.fromAnotherNode;
import static com.talrero.rtl.event.EventTestSupport.seen;
import static com.talrero.rtl.event.EventTestSupport.sorted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrero.caf.event.ICAFEvent;
import com.talrero.caf.event.INotifiableEvent;
import com.talrero.caf.event.impl.CAFEvent;
import com.talrero.caf.event.impl.CAFEventShroud;
import com.talrero.rtl.event.EventTestSupport.Peer;
import com.talrero.rtl.event.EventTestSupport.PlainEvent;
import com.talrero.rtl.event.EventTestSupport.Recorder;
import com.talrero.rtl.event.EventTestSupport.TestCAFEvent;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One clustered node on the in-process broker; the test is the other node.
 */
public class RemoteDeliveryTest {

	/**
	 * Marked IUsingPortletClassloader; the first test expects it on the topic in a plain
	 * EventShroud, not a CAFEventShroud.
	 */
	static class PortletEvent extends Event implements IUsingPortletClassloader {
		private static final long serialVersionUID = 1L;
	}

	/** only the queue tests raise these */
	static class OrderEvent extends TestCAFEvent {
		private static final long serialVersionUID = 1L;

		OrderEvent(String text) {
			super(text);
		}
	}

	/**
	 * Listed in the orders queue, so heartbeat queue listeners on orders receive it.
	 */
	static class OrderHeartbeat extends HeartbeatEvent {
		private static final long serialVersionUID = 1L;
	}

	/** cannot be serialized into a JMS message */
	static class UnsendableHeartbeat extends OrderHeartbeat {
		private static final long serialVersionUID = 1L;
		/**
		 * A plain Object is not Serializable, so writing this event into an object message fails.
		 */
		final Object m_lock = new Object();
	}

	/**
	 * Name of the thread expected to deliver events from the orders queue; the cluster id c1 is
	 * appended to the configured queue name.
	 */
	private static final String ORDERS_INBOUND = "MWS Event Queue-orders_c1 (Inbound-1";
	private static DeliveryService s_service;
	private static Peer s_peer;

	@BeforeClass
	public static void startDelivery() throws Exception {
		// The container reads ecs.clustered on every isClustered call, so it must be set before
		// start. The cluster id c1 yields the names events_c1 and orders_c1 that the tests use.
		System.setProperty("ecs.clustered", "true");
		DeliveryService.setClusterId("c1");
		// HeartbeatEvent is suppressed for remote delivery even though it is also allowed, and the
		// first test expects no heartbeat on the topic. OrderEvent sits in two queues, so one
		// raise reaches the listeners of both.
		s_service = EventTestSupport.start("<RemoteDeliverer><JMSTopic>events</JMSTopic>"
				+ "<SuppressEvents><Event name='com.talrero.rtl.event.HeartbeatEvent'/></SuppressEvents>"
				+ "<AllowEvents>" + event(TestCAFEvent.class) + event(PortletEvent.class)
				+ "<Event name='com.talrero.rtl.event.HeartbeatEvent'/></AllowEvents></RemoteDeliverer>"
				+ "<QueueDeliverer><EventQueues>"
				+ "<Queue name='orders'>" + event(OrderEvent.class) + event(OrderHeartbeat.class) + "</Queue>"
				+ "<Queue name='com.talrero.caf.queue'>" + event(OrderEvent.class) + "</Queue>"
				+ "</EventQueues></QueueDeliverer>");
		s_service.startRemoteDelivery();
		s_peer = new Peer();
	}

	/**
	 * Uses the binary name, so a nested class appears as, for example,
	 * com.talrero.rtl.event.RemoteDeliveryTest$OrderEvent.
	 */
	private static String event(Class<?> cls) {
		return "<Event name='" + cls.getName() + "'/>";
	}

	/** a test's listeners must not get what an earlier test left queued */
	@Before
	public void deliverWhatIsQueued() throws Exception {
		flush();
		seen();
	}

	@Test
	public void eventsGoToTheClusterTopicInTheirShroudsUnlessHeldBack() throws Exception {
		// The subscription is made before raising because a topic keeps nothing for a subscriber
		// that joins later.
		MessageConsumer topic = s_peer.subscribe("events_c1");
		// Of the four events raised, only the TestCAFEvent and the PortletEvent are expected on
		// the topic, in that order. The heartbeat is suppressed, and PlainEvent is not listed
		// under AllowEvents.
		new HeartbeatEvent().raise();
		new PlainEvent().raise();
		TestCAFEvent caf = new TestCAFEvent("out");
		caf.setWebAppID("portal");
		caf.raise();
		new PortletEvent().raise();

		Message first = topic.receive(10000);
		// The class property names the inner event rather than its shroud, and the webapp ID set
		// before raising travels with it.
		assertEquals(TestCAFEvent.class.getName(), first.getStringProperty(RemoteDeliverer.MESSAGE_CLASS_PROPERTY));
		TestCAFEvent sent = (TestCAFEvent) ((CAFEventShroud) ((ObjectMessage) first).getObject()).getObject();
		assertEquals("out", sent.m_text);
		assertEquals("portal", sent.getWebAppID());
		EventShroud second = (EventShroud) ((ObjectMessage) topic.receive(10000)).getObject();
		assertTrue(second.getObject() instanceof PortletEvent);
		topic.close();
	}

	@Test
	public void eventsFromAnotherNodeReachTheListenersAsRemote() throws Exception {
		Recorder asynchronous = new Recorder("async");
		Recorder synchronous = new Recorder("sync");
		CAFEvent.add((ICAFEvent.IListener) asynchronous, TestCAFEvent.class);
		CAFEvent.add((ICAFEvent.ISynchronousListener) synchronous, TestCAFEvent.class);

		// fromAnotherNode makes this node treat the event as remote. The asynchronous listener
		// gets it on the Asynchronous Deliverer thread, the synchronous one on the remote inbound
		// thread.
		s_peer.send(s_peer.topic("events_c1"), new CAFEventShroud(fromAnotherNode(new TestCAFEvent("in"))));
		assertEquals(Arrays.asList("async:in(remote):Asynchronous Deliverer",
				"sync:in(remote):Event Remote IB Deliverer 0"), await(2));
		CAFEvent.remove((ICAFEvent.IListener) asynchronous, TestCAFEvent.class);
		CAFEvent.remove((ICAFEvent.ISynchronousListener) synchronous, TestCAFEvent.class);
	}

	@Test
	public void queueEventsReachTheQueueListenersOfTheirInterfaceUntilRemoved() throws Exception {
		Recorder any = new Recorder("event");
		Recorder heartbeat = new Recorder("heartbeat");
		Recorder notifiable = new Recorder("notifiable");
		Recorder caf = new Recorder("caf");
		Recorder local = new Recorder("local");
		IEvent.QueueListeners.add(any, "orders");
		IHeartbeatEvent.QueueListeners.add((IHeartbeatEvent.IListener) heartbeat, "orders");
		INotifiableEvent.QueueListeners.add((INotifiableEvent.IListener) notifiable, "orders");
		CAFEvent.addQueueListener(caf, OrderEvent.class);
		IEvent.Listeners.add(local);
		// Adding to nowhere, a queue that is not configured, must only log a warning.
		IEvent.QueueListeners.add(any, "nowhere");
		assertTrue(CONTAINER.warned("is not configured"));

		// OrderEvent should reach event, notifiable, local and, through com.talrero.caf.queue,
		// caf; OrderHeartbeat should reach event, heartbeat and local. That makes seven records:
		// queue listeners on their queue's inbound thread, local on the Asynchronous Deliverer.
		new OrderEvent("q").raise();
		new OrderHeartbeat().raise();
		assertEquals(sorted("caf:q:MWS Event Queue-com.talrero.caf.queue_c1 (Inbound-1",
				"event:q:" + ORDERS_INBOUND, "event:heartbeat:" + ORDERS_INBOUND,
				"heartbeat:heartbeat:" + ORDERS_INBOUND, "local:heartbeat:Asynchronous Deliverer",
				"local:q:Asynchronous Deliverer", "notifiable:q:" + ORDERS_INBOUND), await(7));
		// local is removed so the message from the peer adds no record of its own.
		IEvent.Listeners.remove(local);

		// A message put straight onto orders_c1 reaches only the orders listeners that match it,
		// marked remote; the caf listener on the other queue gets nothing.
		s_peer.send(s_peer.queue("orders_c1"), fromAnotherNode(new OrderEvent("sent")));
		assertEquals(Arrays.asList("event:sent(remote):" + ORDERS_INBOUND,
				"notifiable:sent(remote):" + ORDERS_INBOUND), await(2));

		IEvent.QueueListeners.remove(any, "orders");
		IHeartbeatEvent.QueueListeners.remove((IHeartbeatEvent.IListener) heartbeat, "orders");
		CAFEvent.removeQueueListener(caf, OrderEvent.class);
		// With only notifiable left, the heartbeat raised between the two order events produces no
		// record, and seen() then shows nothing stray.
		new OrderEvent("after").raise();
		new OrderHeartbeat().raise();
		new OrderEvent("last").raise();
		assertEquals("notifiable:after:" + ORDERS_INBOUND, await());
		assertEquals("notifiable:last:" + ORDERS_INBOUND, await());
		assertEquals(Arrays.asList(), seen());
		INotifiableEvent.QueueListeners.remove((INotifiableEvent.IListener) notifiable, "orders");
	}

	@Test
	public void aQueueEventThatCannotBeSentIsDeliveredHere() throws Exception {
		Recorder heartbeat = new Recorder("heartbeat");
		IHeartbeatEvent.QueueListeners.add((IHeartbeatEvent.IListener) heartbeat, "orders");
		// Because this event cannot be serialized, the test expects it delivered on this node by
		// the orders outbound thread instead of the inbound one.
		new UnsendableHeartbeat().raise();
		assertEquals("heartbeat:heartbeat:MWS Event Queue-orders_c1 (Outbound-1", await());
		IHeartbeatEvent.QueueListeners.remove((IHeartbeatEvent.IListener) heartbeat, "orders");
	}

	@Test
	public void statisticsListTheRemoteAndQueueDeliverers() throws Exception {
		Recorder any = new Recorder("event");
		IEvent.QueueListeners.add(any, "orders");
		// Index 3 is the remote inbound deliverer and index 6 the orders inbound entry. Its
		// listener list shows the Recorder registered for IEvent just above, so the listener must
		// be added before getStats.
		List<DelivererStat> stats = s_service.getStats();
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 5, 6, 5, 6),
				stats.stream().map(DelivererStat::getType).collect(Collectors.toList()));
		assertEquals("Event Remote IB Deliverer 0", stats.get(3).getName());
		assertEquals("Queue OB Deliverer orders_c1", stats.get(5).getName());
		assertEquals("orders_c1", stats.get(6).getName());
		assertEquals(Recorder.class.getName(), stats.get(6).getListeners()[0].getName());
		assertEquals(IEvent.class.getName(), stats.get(6).getListeners()[0].getEventName());
		IEvent.QueueListeners.remove(any, "orders");
	}
}
