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

import org.junit.BeforeClass;
import org.junit.Test;

public class BatchTest {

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
		String raising = ":" + Thread.currentThread().getName();
		EventBatchProcessor batch = s_service.getEventBatchProcessor();

		batch.setBatchEnabled(true);
		new TestCAFEvent("batched").raise();
		new HeartbeatEvent().raise();
		flush();
		assertEquals(Arrays.asList("async:heartbeat:Asynchronous Deliverer", "sync:batched" + raising), seen());

		batch.submit();
		assertFalse(batch.isEnabled());
		assertEquals("async:batched:Asynchronous Deliverer", await());

		new TestCAFEvent("direct").raise();
		flush();
		assertEquals(Arrays.asList("async:direct:Asynchronous Deliverer", "sync:direct" + raising), seen());
	}
}
