package com.talrero.rtl.event;

import com.talrero.rtl.event.ecs.ECS;
import com.talrero.rtl.event.ecs.IEventContainerSupport;
import com.talrero.rtl.event.ecs.IShutdownSupport;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * Abstract class of event deliverer
 */
abstract class EventDeliverer {

	/** The listeners */
	protected volatile Set<EvListener> m_listeners = null;

	/** the lock for updating m_listeners attribute */
	protected Object m_listenersUpdateLock = new Object();

	/** whether the deliverer is stopped */
	protected volatile boolean m_stopped = true;

	/** flag indicating if the shutdown hook has been created */
	protected static boolean s_shutDownHookAdded = false;

	/**
	 * whehter the deliverer is in shutdown
	 */
	protected static boolean s_shutdown = false;

	/**
	 * Constructor
	 */
	public EventDeliverer() {
		// Registers the hook at most once for all deliverers. If no ECS is available yet, the flag
		// stays false, so a later constructor tries again.
		if (!s_shutDownHookAdded) {
			IEventContainerSupport ecs = ECS.getECS();
			if (ecs != null) {
				// Running as the first shutdown handler means deliver() stops passing events on as
				// soon as shutdown begins, before the other handlers run.
				ecs.getShutdown().addShutdownHook(new Thread("MWS EventDeliverer Shutdown Hook") {
					public void run() {
						s_shutdown = true;
					}
				}, IShutdownSupport.FIRST); // be the first shutdown handler to execute
				s_shutDownHookAdded = true;
			}
		}
		// A concurrent set lets deliver() and getListenerStats() iterate without the update lock
		// while listeners are added or removed.
		m_listeners = ConcurrentHashMap.newKeySet();
	}

	/**
	 * start the event deliver
	 * 
	 * @param config the configuration element
	 */
	abstract void start(Element config);

	/**
	 * Stop the event deliver
	 */
	void stop() {
		m_stopped = true;
	}

	/**
	 * Queue the event on the event queue or deliver the event synchronously
	 * 
	 * @param event the event
	 */
	abstract void add(IEvent event);

	/**
	 * Add the listener to the eventDeliverer
	 * 
	 * @param listener the listener
	 */
	void add(EvListener listener) {
		synchronized (m_listenersUpdateLock) {
			m_listeners.add(listener);
		}
	}

	/**
	 * Remove the listener from the event deliverer
	 * 
	 * @return true if listener removed succesfully
	 */
	boolean remove(EvListener listener) {
		synchronized (m_listenersUpdateLock) {
			// listener.remove() runs only when the listener was present, so a second remove
			// returns false and does not call it again.
			if (m_listeners.contains(listener)) {
				m_listeners.remove(listener);
				listener.remove();
				return true;
			}
			return false;
		}
	}

	/**
	 * Deliver the event
	 * 
	 * @param ev the event
	 */
	protected void deliver(Object ev) {
		// Null events are ignored. Once shutdown has started, every event is dropped without
		// logging.
		if (ev == null || s_shutdown) {
			return;
		}
		for (EvListener listener : m_listeners) {
			try {
				listener.onEvent(ev);
			}
			catch (Exception ex) {
				ECS.getECS().getLog().warn("Event delivery exception, listener: " + listener + ", event: " + ev + ", exception: " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * get the deliver statistics
	 * 
	 * @return a list of DelivererStats which contains all statistics around the deliverer
	 */
	abstract List<DelivererStat> getDelivererStats();

	/**
	 * Get statistics of listeners
	 * 
	 * @return an array of ListenerStats
	 */
	DelivererStat.ListenerStat[] getListenerStats() {
		int len = m_listeners.size();
		DelivererStat.ListenerStat stats[] = new DelivererStat.ListenerStat[len];
		// The set may change after size() is read. If it grew, the index overflow is swallowed and
		// the array holds the first len listeners. If it shrank, trailing slots stay null.
		try {
			int i = 0;
			for (EvListener listener : m_listeners) {
				stats[i] = new DelivererStat.ListenerStat(listener);
				i++;
			}
		}
		catch (Exception ex) {
			// ignore
		}
		return stats;
	}
}
