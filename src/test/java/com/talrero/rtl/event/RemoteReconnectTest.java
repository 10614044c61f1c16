/*
 * Starts a clustered service pointed at a loopback port where no broker runs yet, then starts an
 * ActiveMQ broker there. It checks that retryInitJMS connects both the queue and the topic, and
 * that a publish after a broker restart reaches the new broker. It also checks that shutdown ends
 * the Asynchronous Deliverer while it waits on a stopped broker. A second test checks that
 * JMSExceptionUtil.logWarn writes both the linked-exception chain and the cause chain as warnings.
 */
package com.talrero.rtl.event;

import static com.talrero.rtl.event.EventTestSupport.CONTAINER;
import static com.talrero.rtl.event.EventTestSupport.SEEN;
import static com.talrero.rtl.event.EventTestSupport.await;
import static com.talrero.rtl.event.EventTestSupport.fromAnotherNode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrero.caf.event.ICAFEvent;
import com.talrero.caf.event.impl.CAFEvent;
import com.talrero.caf.event.impl.CAFEventShroud;
import com.talrero.rtl.event.EventTestSupport.Peer;
import com.talrero.rtl.event.EventTestSupport.Recorder;
import com.talrero.rtl.event.EventTestSupport.TestCAFEvent;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * The broker on loopback is down when delivery starts.
 */
public class RemoteReconnectTest {

	@Test
	public void withoutJmsQueueEventsAreProcessedLocallyAndRetryInitJmsReconnects() throws Exception {
		int port;
		// Port 0 lets the system pick a free port, which is released at once so startBroker can
		// bind it later; nothing listens there until then.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("ecs.clustered", "true");
		System.setProperty("ecs.jms.url", "tcp://127.0.0.1:" + port);
		DeliveryService service = EventTestSupport.start("<RemoteDeliverer><JMSTopic>events</JMSTopic>"
				+ "<SuppressEvents><Event name='com.talrero.rtl.event.HeartbeatEvent'/></SuppressEvents></RemoteDeliverer>"
				+ "<QueueDeliverer><EventQueues><Queue name='orders'>"
				+ "<Event name='com.talrero.rtl.event.HeartbeatEvent'/></Queue></EventQueues></QueueDeliverer>");
		service.startRemoteDelivery();
		// With nothing listening, neither destination can be opened, and only warnings are
		// expected.
		assertTrue(CONTAINER.warned("Error obtaining service for JMS topic events"));
		assertTrue(CONTAINER.warned("Error obtaining service for JMS queue orders"));
		IEvent.QueueListeners.add(new Recorder("queue"), "orders");

		new HeartbeatEvent().raise();
		// Without a queue connection, the heartbeat is delivered on this node by the outbound
		// thread.
		assertEquals("queue:heartbeat:MWS Event Queue-orders (Outbound-1", await());

		BrokerService broker = startBroker(port);
		service.retryInitJMS();

		Peer peer = new Peer();
		peer.send(peer.queue("orders"), fromAnotherNode(new HeartbeatEvent()));
		assertEquals("queue:heartbeat(remote):MWS Event Queue-orders (Inbound-1", await());
		CAFEvent.add((ICAFEvent.IListener) new Recorder("topic"), TestCAFEvent.class);
		String received = null;
		// The send is repeated up to 20 times, polling SEEN for 500 ms each, about ten seconds in
		// all. A topic message sent before the subscription is in place is lost.
		for (int i = 0; i < 20 && received == null; i++) {
			peer.send(peer.topic("events"), new CAFEventShroud(fromAnotherNode(new TestCAFEvent("in"))));
			received = SEEN.poll(500, TimeUnit.MILLISECONDS);
		}
		assertEquals("topic:in(remote):Asynchronous Deliverer", received);

		// after a broker restart the first publish fails, and the event goes out on the new connection
		broker.stop();
		broker.waitUntilStopped();
		broker = startBroker(port);
		// The subscription on the new broker is made before raising, since the topic keeps nothing
		// for later subscribers.
		MessageConsumer topic = new Peer().subscribe("events");
		new TestCAFEvent("out").raise();
		Message message = topic.receive(10000);
		assertNotNull(message);
		assertEquals("out", ((TestCAFEvent) ((CAFEventShroud) ((ObjectMessage) message).getObject()).getObject()).m_text);

		// a shutdown ends the remote deliverer's wait for the broker
		broker.stop();
		broker.waitUntilStopped();
		// Clearing the warnings ensures the loop below waits for the failure caused by the down
		// event, not the earlier one.
		CONTAINER.m_warnings.clear();
		new TestCAFEvent("down").raise();
		// Waits up to 200 × 50 ms, ten seconds, until the deliverer reports the stopped broker, so
		// shutdown is tested while it is waiting.
		for (int i = 0; i < 200 && !CONTAINER.warned("Error obtaining service for JMS topic events"); i++) {
			Thread.sleep(50);
		}
		service.shutdown();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Asynchronous Deliverer")) {
				thread.join(15000);
				assertFalse(thread.isAlive());
			}
		}
	}

	private static BrokerService startBroker(int port) throws Exception {
		BrokerService broker = new BrokerService();
		// Without persistence or JMX, a broker restarted on the same port starts empty and
		// registers no management beans.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	@Test
	public void jmsErrorsAreLoggedWithTheirLinkedAndCauseChains() {
		JMSException linked = new JMSException("linked");
		linked.setLinkedException(new IOException("linked deeper"));
		JMSException error = new JMSException("top");
		error.setLinkedException(linked);
		// The top exception has both a linked exception and a separate cause, each two deep; all
		// five messages must appear as warnings.
		error.initCause(new IllegalStateException("cause", new IOException("cause deeper")));

		JMSExceptionUtil.logWarn("Publishing failed", (Exception) error);
		for (String message : new String[] { "Publishing failed, exception message: top", "linked", "linked deeper",
				"cause", "cause deeper" }) {
			assertTrue(message, CONTAINER.m_warnings.contains(message));
		}
	}
}
