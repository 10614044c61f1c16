/*
 * Checks what raise() and the Event copy constructor stamp onto an event. Session values and the
 * current request are read from the container's thread-local storage. A synchronous Recorder,
 * registered once for every IEvent, shows each raise being delivered on the calling thread. After
 * each test the thread storage is cleared and the recorded entries are drained, so nothing leaks
 * into the next test.
 */
package com.talrero.rtl.event;

import static com.talrero.rtl.event.EventTestSupport.CONTAINER;
import static com.talrero.rtl.event.EventTestSupport.seen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrero.rtl.event.EventTestSupport.PlainEvent;
import com.talrero.rtl.event.EventTestSupport.Recorder;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class EventRaiseTest {

	/**
	 * Shared by all tests in this class; each test must therefore leave SEEN empty, which
	 * clearThreadStorage does through seen().
	 */
	private static final Recorder s_spy = new Recorder("sync");

	@BeforeClass
	public static void startDelivery() throws Exception {
		EventTestSupport.start("");
		IEvent.SynchronousListeners.add((IEvent.ISynchronousListener) s_spy);
	}

	@After
	public void clearThreadStorage() {
		CONTAINER.setThreadLocalStorage("current.jcr.sessionid", null);
		CONTAINER.setThreadLocalStorage("current.jcr.session.userdata", null);
		CONTAINER.setThreadLocalStorage("porta.servlet.currentRequest", null);
		seen();
	}

	@Test
	public void raiseStampsTimeVmidAndTheThreadsSession() {
		CONTAINER.setThreadLocalStorage("current.jcr.sessionid", "session-1");
		CONTAINER.setThreadLocalStorage("current.jcr.session.userdata", "user-data");
		PlainEvent event = new PlainEvent();
		// A new event already counts as local before it is raised.
		assertTrue(event.isLocalEvent());
		long before = System.currentTimeMillis();
		event.raise();

		// The timestamp is taken during raise(), so it falls between the two clock readings around
		// the call.
		assertTrue(event.getTimestamp() >= before && event.getTimestamp() <= System.currentTimeMillis());
		assertNotNull(event.getVMID());
		assertTrue(event.isLocalEvent());
		assertEquals("session-1", event.getJcrSessionID());
		assertEquals("user-data", event.getJcrSessionUserData());
		assertEquals(Arrays.asList("sync:PlainEvent:" + Thread.currentThread().getName()), seen());
	}

	@Test
	public void threadValuesThatAreNotStringsAreNotTaken() {
		// The stored value is an Integer rather than a String, so raise() leaves the session ID
		// null.
		CONTAINER.setThreadLocalStorage("current.jcr.sessionid", Integer.valueOf(7));
		PlainEvent event = new PlainEvent();
		event.raise();
		assertNull(event.getJcrSessionID());
	}

	@Test
	public void aSecondRaiseIsRefusedWithAWarning() {
		PlainEvent event = new PlainEvent();
		event.raise();
		long stamp = event.getTimestamp();
		// A second raise keeps the first timestamp, produces no second delivery (exactly one entry
		// seen), and logs a warning that RecordingContainer keeps.
		event.raise();

		assertEquals(stamp, event.getTimestamp());
		assertEquals(1, seen().size());
		assertTrue(CONTAINER.warned("ignoring attempt to re-raise event"));
	}

	@Test
	public void aCopyKeepsTheStampsAndTakesTheSourceIpOfTheCurrentRequest() {
		CONTAINER.setThreadLocalStorage("current.jcr.sessionid", "session-2");
		CONTAINER.setThreadLocalStorage("current.jcr.session.userdata", "user-data");
		PlainEvent event = new PlainEvent();
		event.raise();
		// The request is stored only after the raise, so the copy takes its source IP at copy
		// time. The session ID is carried over from the original, but the user data comes back
		// null.
		CONTAINER.setThreadLocalStorage("porta.servlet.currentRequest", request("192.0.2.7"));

		PlainEvent copy = new PlainEvent(event);
		assertEquals(event.getTimestamp(), copy.getTimestamp());
		assertEquals(event.getVMID(), copy.getVMID());
		assertEquals("session-2", copy.getJcrSessionID());
		assertNull(copy.getJcrSessionUserData());
		assertEquals("192.0.2.7", copy.getSourceIP());
	}

	@Test
	public void aNewEventTakesTheSourceIpOfTheCurrentRequest() {
		CONTAINER.setThreadLocalStorage("porta.servlet.currentRequest", request("192.0.2.9"));
		assertEquals("192.0.2.9", new PlainEvent().getSourceIP());
	}

	/**
	 * A JDK proxy stands in for the request: getRemoteAddr returns the given address and every
	 * other method returns null.
	 */
	private HttpServletRequest request(String remoteAddress) {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getRemoteAddr") ? remoteAddress : null);
	}
}
