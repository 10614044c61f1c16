package com.talrero.rtl.event;

import com.talrero.rtl.event.ecs.ECS;
import com.talrero.rtl.event.statistics.ServiceTime;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Delivers events to local listeners on a delivery thread of its own; add() only queues the
 * event.
 */
class AsynchronousDeliverer extends EventDeliverer {

	/** the queue of the running delivery thread */
	private volatile BufferingQueue m_queue = null;

	/** the delivery thread */
	private Thread m_thread = null;

	private String m_name = "Asynchronous Deliverer";

	private ServiceTime m_serviceTime = new ServiceTime(EventCommon.BETA_event_window_size);

	/**
	 * Starts one delivery thread. The thread keeps its own queue, so a stop and a new start do not
	 * share one.
	 */
	synchronized void start(Element config) {
		if (!m_stopped) {
			return;
		}
		final BufferingQueue queue = new BufferingQueue();
		m_queue = queue;
		m_stopped = false;
		m_thread = new Thread(m_name) {
			public void run() {
				while (true) {
					try {
						Object ev = queue.get();
						m_serviceTime.start();
						deliver(ev);
						m_serviceTime.end();
					}
					catch (BufferingQueue.ShutdownException ex) {
						break;
					}
					catch (Exception ex) {
						ECS.getECS().getLog().warn("Asynchronous delivery exception: " + ex.getMessage(), ex);
					}
				}
			}
		};
		m_thread.start();
	}

	/**
	 * Stops the delivery thread; events still queued are dropped.
	 */
	synchronized void stop() {
		super.stop();
		if (m_queue != null) {
			m_queue.shutdown();
			m_queue = null;
		}
		m_thread = null;
	}

	/**
	 * Queues the event and returns; a stopped deliverer drops it.
	 */
	void add(IEvent ev) {
		final BufferingQueue queue = m_queue;
		if (!m_stopped && queue != null) {
			queue.put(ev);
		}
	}

	/**
	 * Names the delivery thread and the statistic.
	 */
	synchronized void setName(String name) {
		m_name = name;
		if (m_thread != null) {
			m_thread.setName(name);
		}
	}

	DelivererStat getStat() {
		DelivererStat s = new DelivererStat(m_name, DelivererStat.TYPE_asynch, m_serviceTime);
		s.m_listeners = getListenerStats();
		return s;
	}

	List<DelivererStat> getDelivererStats() {
		List<DelivererStat> stats = new ArrayList<DelivererStat>();
		stats.add(getStat());
		return stats;
	}
}
