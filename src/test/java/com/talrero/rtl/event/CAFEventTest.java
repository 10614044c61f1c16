/*
 * Checks two CAF event features with local delivery started from an empty config. An MWSCAFEvent
 * reaches an asynchronous listener still holding its wrapped event, and its toString shows that
 * event. A CAFEventShroud saved and loaded through the container gives back a new TestCAFEvent
 * with the same text, web app ID and timestamp.
 */
package com.talrero.rtl.event;

import static com.talrero.rtl.event.EventTestSupport.CONTAINER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrero.caf.event.ICAFEvent;
import com.talrero.caf.event.IMWSCAFEvent;
import com.talrero.caf.event.impl.CAFEvent;
import com.talrero.caf.event.impl.CAFEventShroud;
import com.talrero.caf.event.impl.MWSCAFEvent;
import com.talrero.rtl.event.EventTestSupport.TestCAFEvent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class CAFEventTest {

	static class WrappingEvent extends MWSCAFEvent {
		private static final long serialVersionUID = 1L;
	}

	@BeforeClass
	public static void startDelivery() throws Exception {
		EventTestSupport.start("");
	}

	@Test
	public void anMWSCAFEventCarriesItsWrappedEventToTheListeners() throws Exception {
		LinkedBlockingQueue<IEvent> received = new LinkedBlockingQueue<IEvent>();
		// The listener only puts each event into the queue; poll() below waits up to 10 seconds
		// for the deliverer thread to do that.
		CAFEvent.add((ICAFEvent.IListener) received::add, WrappingEvent.class);
		HeartbeatEvent heartbeat = new HeartbeatEvent();
		WrappingEvent event = new WrappingEvent();
		event.setWrappedEvent(heartbeat);
		event.raise();

		IMWSCAFEvent delivered = (IMWSCAFEvent) received.poll(10, TimeUnit.SECONDS);
		assertSame(heartbeat, delivered.getWrappedEvent());
		assertTrue(delivered.toString().contains("wrappedEvent=(" + heartbeat + ")"));
	}

	@Test
	public void aShroudRebuildsTheEventWithItsWebAppId() {
		TestCAFEvent event = new TestCAFEvent("shrouded");
		event.setWebAppID("portal");
		// The event is raised before saving so that it has a timestamp to compare with the rebuilt
		// one.
		event.raise();
		byte[] sent = CONTAINER.getObject().save(new CAFEventShroud(event));

		CAFEventShroud shroud = (CAFEventShroud) CONTAINER.getObject().load(sent);
		TestCAFEvent rebuilt = (TestCAFEvent) shroud.getObject();
		assertNotSame(event, rebuilt);
		assertEquals("shrouded", rebuilt.m_text);
		assertEquals("portal", rebuilt.getWebAppID());
		assertEquals(event.getTimestamp(), rebuilt.getTimestamp());
		// A second getObject() call returns the same rebuilt instance instead of building another.
		assertSame(rebuilt, shroud.getObject());
	}
}
