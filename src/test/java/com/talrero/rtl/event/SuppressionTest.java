/*
 * Starts delivery with three SuppressEvents entries: HeartbeatEvent, which is suppressible; the
 * base Event class, which is not; and a class name that does not exist. The tests check that
 * heartbeats reach no listener of any kind while other events still do, and that the two bad
 * entries only produce warnings.
 */
package com.talrero.rtl.event;

import static com.talrero.rtl.event.EventTestSupport.CONTAINER;
import static com.talrero.rtl.event.EventTestSupport.flush;
import static com.talrero.rtl.event.EventTestSupport.seen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrero.rtl.event.EventTestSupport.PlainEvent;
import com.talrero.rtl.event.EventTestSupport.Recorder;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SuppressionTest {

	@BeforeClass
	public static void startDelivery() throws Exception {
		EventTestSupport.start("<SuppressEvents>"
				+ "<Event name='com.talrero.rtl.event.HeartbeatEvent'/>"
				+ "<Event name='com.talrero.rtl.event.Event'/>"
				+ "<Event name='com.talrero.rtl.event.NoSuchEvent'/>"
				+ "</SuppressEvents>");
	}

	@Test
	public void aSuppressibleEventReachesNoListener() throws Exception {
		Recorder recorder = new Recorder("r");
		IHeartbeatEvent.Listeners.add((IHeartbeatEvent.IListener) recorder);
		IHeartbeatEvent.SynchronousListeners.add((IHeartbeatEvent.ISynchronousListener) recorder);
		ISpy.Listeners.add((IEvent.IListener) recorder);

		new HeartbeatEvent().raise();
		new PlainEvent().raise();
		// Only the spy registration records anything: the heartbeat reaches none of the
		// asynchronous, synchronous or spy listeners, while PlainEvent still reaches the spy.
		flush();
		assertEquals(Arrays.asList("r:PlainEvent:Asynchronous Deliverer"), seen());
	}

	@Test
	public void aClassThatIsNotSuppressibleOrDoesNotExistIsOnlyWarnedAbout() {
		assertTrue(CONTAINER.warned("Class com.talrero.rtl.event.Event is not suppressible"));
		assertTrue(CONTAINER.warned("Cannot suppress event com.talrero.rtl.event.NoSuchEvent"));
	}
}
