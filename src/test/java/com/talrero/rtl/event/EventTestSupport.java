/*
 * Shared fixture for the event tests. Its static block installs a RecordingContainer as the ECS
 * the first time the class is used. start() then brings up local synchronous, asynchronous, batch
 * and remote delivery from a temporary config file. Recorders append "name:event:thread" strings
 * to SEEN, which tests drain with seen() or wait on with await(). flush() raises a Marker and
 * blocks until the IEvent listener added by start() releases a permit. Peer opens a JMS connection
 * of its own so that a test can act as another node.
 */
package com.talrero.rtl.event;

import static org.junit.Assert.assertTrue;

import com.talrero.caf.event.ICAFEvent;
import com.talrero.caf.event.INotifiableEvent;
import com.talrero.caf.event.impl.CAFEvent;
import com.talrero.container.StandInContainer;
import com.talrero.rtl.event.ecs.ECS;
import com.talrero.rtl.event.ecs.ILogSupport;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Test helpers: the stand-in container with its warnings recorded, a config file, recording
 * listeners and events. Each test class runs in a JVM of its own (see the pom).
 */
class EventTestSupport {

	static final RecordingContainer CONTAINER = new RecordingContainer();

	/** what the recorders saw, as "name:event:thread" */
	static final BlockingQueue<String> SEEN = new LinkedBlockingQueue<String>();

	/**
	 * One permit is released for each Marker the IEvent listener receives, and flush() takes one.
	 * start() adds a new listener on each call, so calling it twice in one JVM would release two
	 * permits per Marker.
	 */
	private static final Semaphore s_flushed = new Semaphore(0);

	static {
		// Runs before any member of this class is used, so the container is in place before
		// DeliveryService.getInstance() in start().
		ECS.setECS(CONTAINER);
	}

	/**
	 * Starts local delivery as the container does, with the given config elements.
	 */
	static DeliveryService start(String configBody) throws IOException {
		String config = config(configBody);
		DeliveryService service = DeliveryService.getInstance();
		service.startLocalSynchronousDelivery(config);
		service.startLocalAsynchronousDelivery(config);
		service.processEventBatch(config);
		service.startRemoteDelivery(config);
		// Markers go to every asynchronous IEvent listener, which is how flush() learns that the
		// deliverer has reached this point.
		IEvent.Listeners.add(event -> {
			if (event instanceof Marker) {
				s_flushed.release();
			}
		});
		return service;
	}

	static String config(String body) throws IOException {
		File file = File.createTempFile("eventService", ".xml");
		file.deleteOnExit();
		// The body is wrapped in an EventService root; for example, "" gives
		// "<EventService></EventService>". The file is deleted when the JVM exits.
		Files.write(file.toPath(), ("<EventService>" + body + "</EventService>").getBytes("UTF-8"));
		return file.getPath();
	}

	/**
	 * Returns once the asynchronous deliverer has handled every event raised before.
	 */
	static void flush() throws InterruptedException {
		new Marker().raise();
		// Fails the calling test with this message if no Marker arrives within 10 seconds.
		assertTrue("asynchronous delivery stalled", s_flushed.tryAcquire(10, TimeUnit.SECONDS));
	}

	/**
	 * What the recorders saw since the last call, sorted.
	 */
	static List<String> seen() {
		List<String> seen = new ArrayList<String>();
		SEEN.drainTo(seen);
		// drainTo empties SEEN. Sorting removes the order in which the threads happened to record,
		// so a test can compare against sorted(...).
		Collections.sort(seen);
		return seen;
	}

	static List<String> sorted(String... entries) {
		List<String> list = new ArrayList<String>(Arrays.asList(entries));
		Collections.sort(list);
		return list;
	}

	static String await() throws InterruptedException {
		// Returns null after 10 seconds without an entry, which then fails the test's equality
		// check.
		return SEEN.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * The next count entries the recorders see, sorted.
	 */
	static List<String> await(int count) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			seen.add(await());
		}
		Collections.sort(seen);
		return seen;
	}

	/**
	 * Stamps the event as raised on another node.
	 */
	static <T extends Event> T fromAnotherNode(T event) throws ReflectiveOperationException {
		// Writes Event's private m_vmid and m_timestamp through reflection. A new VMID is unique,
		// so it never equals the one raise() stamps in this JVM.
		Field vmid = Event.class.getDeclaredField("m_vmid");
		vmid.setAccessible(true);
		vmid.set(event, new VMID());
		Field timestamp = Event.class.getDeclaredField("m_timestamp");
		timestamp.setAccessible(true);
		timestamp.set(event, System.currentTimeMillis());
		return event;
	}

	static String describe(Object event) {
		if (event instanceof TestCAFEvent) {
			return ((TestCAFEvent) event).m_text;
		}
		// For example, a TestCAFEvent "a" gives "a", any heartbeat gives "heartbeat", and a
		// PlainEvent gives "PlainEvent".
		return event instanceof IHeartbeatEvent ? "heartbeat" : event.getClass().getSimpleName();
	}

	/** raised by flush(); the recorders pass it over */
	static class Marker extends Event {
		private static final long serialVersionUID = 1L;
	}

	static class PlainEvent extends Event {
		private static final long serialVersionUID = 1L;

		PlainEvent() {
		}

		/**
		 * Lets the tests reach Event's copy constructor.
		 */
		PlainEvent(Event another) {
			super(another);
		}
	}

	static class NotifiableEvent extends Event implements INotifiableEvent {
		private static final long serialVersionUID = 1L;
	}

	static class TestCAFEvent extends CAFEvent {
		private static final long serialVersionUID = 1L;
		/**
		 * Package-visible so that describe() and other tests can read the text directly.
		 */
		final String m_text;

		TestCAFEvent(String text) {
			m_text = text;
		}
	}

	/**
	 * Records each event it gets, with its name and thread, into SEEN.
	 */
	static class Recorder implements IEvent.IListener, IEvent.ISynchronousListener, ICAFEvent.IListener,
			ICAFEvent.ISynchronousListener, IHeartbeatEvent.IListener, IHeartbeatEvent.ISynchronousListener,
			INotifiableEvent.IListener {
		private final String m_name;

		Recorder(String name) {
			m_name = name;
		}

		private void record(Object event) {
			if (!(event instanceof Marker)) {
				// For example, "async:batched:Asynchronous Deliverer"; an event that is not local
				// gets "(remote)" after its text. Markers are skipped so that flush() leaves no
				// entry.
				SEEN.add(m_name + ":" + describe(event) + (((IEvent) event).isLocalEvent() ? "" : "(remote)") + ":"
						+ Thread.currentThread().getName());
			}
		}

		public void onEvent(IEvent event) {
			record(event);
		}

		public void onSynchronousEvent(IEvent event) {
			record(event);
		}

		public void onEvent(IHeartbeatEvent event) {
			record(event);
		}

		public void onSynchronousEvent(IHeartbeatEvent event) {
			record(event);
		}

		public void onEvent(INotifiableEvent event) {
			record(event);
		}
	}

	/**
	 * Another node, on a connection of its own to the broker.
	 */
	static class Peer {
		private final Session m_session;

		Peer() throws JMSException {
			// The broker URL comes from the ecs.jms.url property, falling back to an in-VM,
			// non-persistent ActiveMQ broker. Trusting all packages lets ObjectMessages carrying
			// the test event classes be deserialized.
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
					System.getProperty("ecs.jms.url", "vm://localhost?broker.persistent=false"));
			factory.setTrustAllPackages(true);
			Connection connection = factory.createConnection();
			connection.start();
			// The session is non-transacted and auto-acknowledged, so each sent message goes out
			// at once.
			m_session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		}

		MessageConsumer subscribe(String topic) throws JMSException {
			return m_session.createConsumer(m_session.createTopic(topic));
		}

		void send(Destination destination, Serializable object) throws JMSException {
			m_session.createProducer(destination).send(m_session.createObjectMessage(object));
		}

		Destination topic(String name) throws JMSException {
			return m_session.createTopic(name);
		}

		Destination queue(String name) throws JMSException {
			return m_session.createQueue(name);
		}
	}

	/**
	 * The stand-in container, with the warnings of its log kept.
	 */
	static class RecordingContainer extends StandInContainer {
		/**
		 * Warnings are added from delivery threads as well as test threads, hence the synchronized
		 * list.
		 */
		final List<String> m_warnings = Collections.synchronizedList(new ArrayList<String>());
		private final ILogSupport m_log = new ILogSupport() {
			// Reports debug as enabled, so every debug call reaches the log.
			public boolean hasDebugPriority() {
				return true;
			}

			public void debug(String message) {
				RecordingContainer.super.getLog().debug(message);
			}

			public void info(String message) {
				RecordingContainer.super.getLog().info(message);
			}

			public void warn(Throwable exception) {
				warn(String.valueOf(exception), exception);
			}

			public void warn(String message) {
				warn(message, null);
			}

			public void warn(String message, Throwable exception) {
				m_warnings.add(message);
				RecordingContainer.super.getLog().warn(message, exception);
			}

			public void fatal(String message) {
				warn(message, null);
			}

			public void fatal(Throwable exception) {
				warn(String.valueOf(exception), exception);
			}
		};

		@Override
		public ILogSupport getLog() {
			return m_log;
		}

		boolean warned(String part) {
			// Streaming a synchronized list is not locked by the list itself, so the lock is held
			// here. Null messages are skipped, and a warning matches when it contains part as a
			// substring.
			synchronized (m_warnings) {
				return m_warnings.stream().anyMatch(w -> w != null && w.contains(part));
			}
		}
	}
}
