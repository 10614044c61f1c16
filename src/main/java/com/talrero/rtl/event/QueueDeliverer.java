/*
 * Carries events between local code and JMS queues that are named in XML configuration.
 * QueueDeliverer reads the QueueDeliverer/EventQueues/Queue elements and builds one EventQueue for
 * each named queue, along with the event class names that queue carries. Each EventQueue registers
 * itself as an event listener. Matching events go onto a single-thread outbound executor that
 * wraps them and publishes them to JMS, and the event is delivered locally if JMS cannot be
 * reached. Messages that arrive from JMS go onto a single-thread inbound executor, are unwrapped
 * and are handed to the queue's local listeners. Queue listeners live in a cache that outlives
 * stop, so start can attach them again to newly built queues.
 */
package com.talrero.rtl.event;

import com.talrero.caf.common.thread.NamedThreadFactory;
import com.talrero.caf.event.ICAFEvent;
import com.talrero.caf.event.impl.CAFEventShroud;
import com.talrero.rtl.event.ecs.ECS;
import com.talrero.rtl.event.ecs.IEventContainerSupport;
import com.talrero.rtl.event.ecs.IJMSSupport;
import com.talrero.rtl.event.statistics.ServiceTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * QueueDeliverer
 *
 * Delivers events to JMS queue listeners, corresponds to:
 * <BaseQueueListeners>
 */

class QueueDeliverer extends AsynchronousDeliverer {
	/**
	 * Parsed once at class load from the system property, with a default of 10000; a non-numeric
	 * value makes Long.valueOf throw during class initialisation.
	 */
	private static final long RETRY_TIME = Long.valueOf(System.getProperty(
			"mws.queue.delivery.retry.time", "10000"));
	/**
	 * Bounds each inbound and outbound task queue of every EventQueue; onEvent and onMessage catch
	 * RejectedExecutionException from a refused submit, log the queue size and drop that task.
	 */
	private static final int IN_MEMORY_QUEUE_CAPACITY = Integer.valueOf(System
			.getProperty("mws.queue.delivery.memory.capacity", "10000"));

	/**
	 * One EventQueue per configured queue name; filled by loadAndStartQueues during start and
	 * emptied by stopEventQueues during stop.
	 */
	private List<EventQueue> m_queues = new ArrayList<EventQueue>();
	/**
	 * Every queue listener passed to add, kept across stop so that start can attach it again; an
	 * entry is dropped on remove, or when its queue name matches no configured queue.
	 */
	private Set<BaseQueueListeners.QueueEvListener> m_listenerCache = Collections
			.synchronizedSet(new HashSet<BaseQueueListeners.QueueEvListener>());

	QueueDeliverer() {

	}

	/**
	 * The order matters: queues are loaded before the cached listeners are attached again, because
	 * addToQueue finds its target through m_queues and would otherwise discard each cached
	 * listener as unconfigured.
	 */
	@Override
	void start(Element config) {
		synchronized (this) {
			if (!m_stopped) {
				ECS.getECS()
						.getLog()
						.warn(
								"start of QueueDeliverer invoked, but it hasn't been stopped first, skipping start");
				return;
			}

			loadAndStartQueues(config);

			super.start(config);

			setName("Queue Event Deliverer");

			// Re-add the cached listeners to their queues
			(new HashSet<BaseQueueListeners.QueueEvListener>(m_listenerCache)).forEach(listener -> addToQueue(listener));
		}
	}

	/**
	 * Unlike start, checks ECS.getECS() for null before each log call, so a second stop is a
	 * logged no-op.
	 */
	@Override
	void stop() {
		synchronized (this) {
			final IEventContainerSupport ecs = ECS.getECS();
			if (m_stopped) {
				if (ecs != null) {
					ecs.getLog()
							.warn(
									"stop of QueueDeliverer invoked, but it has already been stopped, skipping stop");
				}
				return;
			}

			if (ecs != null) {
				ecs.getLog().info("Shutting down QueueDeliverer");
			}
			stopEventQueues();
			super.stop();
		}
	}

	/**
	 * Only the queues are discarded; m_listenerCache stays intact, so the next start rebuilds
	 * fresh EventQueue objects and attaches them to the same listeners.
	 */
	private void stopEventQueues() {
		m_queues.forEach(p -> p.stop());
		m_queues.clear();
	}

	/**
	 * Queues with a blank name and events with a blank name are skipped. The cluster id prefix is
	 * applied here and also in findQueue, so lookups compare the same form. A duplicate queue name
	 * produces a second EventQueue that findQueue never returns.
	 */
	private void loadAndStartQueues(Element config) {
		NodeList queue_nodes = ECS.getECS().getXML().selectNodeList(config,
				"QueueDeliverer/EventQueues/Queue");

		for (int i = 0; i < queue_nodes.getLength(); i++) {
			Element q_node = (Element) queue_nodes.item(i);

			String q_name = ECS.getECS().getXML().getStringProperty(q_node,
					"name");
			if ((q_name == null) || (q_name.length() == 0)) {
				continue;
			}

			q_name = DeliveryService.addClusterIdPrefix(q_name);
			EventQueue ev_queue = new EventQueue(q_name);
			m_queues.add(ev_queue);
			ev_queue.start();

			NodeList ev_nodes = ECS.getECS().getXML().selectNodeList(q_node,
					"Event");
			for (int j = 0; j < ev_nodes.getLength(); j++) {
				Element ev_node = (Element) ev_nodes.item(j);

				String ev_name = ECS.getECS().getXML().getStringProperty(
						ev_node, "name");
				if ((ev_name == null) || (ev_name.length() == 0)) {
					continue;
				}

				ev_queue.add(ev_name);
			}
		}
	}

	/**
	 * Goes straight to the superclass methods and bypasses this class's add/remove overrides,
	 * which accept only queue listeners; EventQueue uses these to register itself for events.
	 */
	void add_me(IEvent.Listeners.Listener listener) {
		super.add(listener);
	}

	void remove_me(IEvent.Listeners.Listener listener) {
		super.remove(listener);
	}

	/**
	 * While the deliverer is stopped, a listener is only cached, and start attaches it later; a
	 * listener that is not a queue listener is logged and ignored, and is not cached.
	 */
	@Override
	synchronized void add(EvListener listener) {
		if (listener instanceof BaseQueueListeners.QueueEvListener) {
			BaseQueueListeners.QueueEvListener q_listener = (BaseQueueListeners.QueueEvListener) listener;

			m_listenerCache.add(q_listener);

			if (!m_stopped) {
				addToQueue(q_listener);
			}
		} else {
			ECS.getECS().getLog()
					.warn("QueueDeliver (add) wrong listener type " + listener);
		}
	}

	/**
	 * Attaches the wrapped inner listener, not the QueueEvListener itself, so EventQueue matches
	 * events against that listener's interface type.
	 */
	private void addToQueue(BaseQueueListeners.QueueEvListener q_listener) {
		EventQueue q = findQueue(q_listener);
		if (q != null) {
			q.add(q_listener.getListener());

			ECS.getECS().getLog().debug(
					"Added/inserted queue listener " + q_listener);
		} else {
			// Dropped from the cache so that later starts do not keep retrying a listener whose
			// queue is not configured.
			m_listenerCache.remove(q_listener);

			ECS.getECS()
					.getLog()
					.warn(
							"The queue specified for (add) listener "
									+ q_listener + " is not configured");
		}
	}

	/**
	 * Returns EventQueue.remove's result, or false when the type is wrong or no queue matches; the
	 * warning is skipped while stopped, because m_queues is empty then.
	 */
	@Override
	synchronized boolean remove(EvListener listener) {
		final IEventContainerSupport ecs = ECS.getECS();

		if (listener instanceof BaseQueueListeners.QueueEvListener) {
			BaseQueueListeners.QueueEvListener q_listener = (BaseQueueListeners.QueueEvListener) listener;

			m_listenerCache.remove(listener);

			EventQueue q = findQueue(q_listener);
			if (q != null) {
				return q.remove(q_listener.getListener());
			} else {
				if (!m_stopped) {
					if (ecs != null) {
						ecs.getLog()
								.warn(
										"The queue specified for (remove) listener "
												+ listener
												+ " is not configured");
					}
				}
			}
		} else {
			if (ecs != null) {
				ecs.getLog().warn(
						"QueueDeliver (remove) wrong listener type " + listener);
			}
		}

		return false;
	}

	/**
	 * Linear scan that returns the first queue whose prefixed name equals the listener's prefixed
	 * queue name, or null when there is no match.
	 */
	private EventQueue findQueue(BaseQueueListeners.QueueEvListener listener) {
		String queue_name = DeliveryService.addClusterIdPrefix(listener.getQueueName());
		if (queue_name != null) {
			Optional<EventQueue> ev_q = m_queues.stream().filter(q -> queue_name.equals(q.m_name)).findFirst();
			return ev_q.isPresent() ? ev_q.get() : null;
		}
		return null;
	}

	/**
	 * Produces 1 + 2N entries for N queues: the deliverer's own stat relabelled as TYPE_queueOB,
	 * followed by an outbound and an inbound stat for each queue.
	 */
	@Override
	List<DelivererStat> getDelivererStats() {
		List<DelivererStat> stats = new ArrayList<DelivererStat>();

		/*
		 * We add one Queue Deliverer for asynchronous Queue deliverer and N
		 * Queue delivers, that each represent a particular Queue (every
		 * EventQueue)
		 */

		DelivererStat s = getStat();
		s.m_type = DelivererStat.TYPE_queueOB;
		stats.add(s);

		m_queues.forEach(queue -> stats.addAll(queue.getDelivererStats()));

		return stats;
	}

	/**
	 * Returns the live list itself, which stop clears and start refills.
	 */
	public List<EventQueue> getQueues() {
		return m_queues;
	}

	/**
	 * Plays two roles: as an IEvent.IListener it sends matching local events out to JMS, and as a
	 * JMS MessageListener it takes incoming messages to local listeners.
	 */
	class EventQueue implements MessageListener, IEvent.IListener {
		/*
		 * NOTE:
		 * 
		 * This is not a multi-connection enabled event queue, resetting the
		 * connection to the JMS provider will affect a logical queue
		 */

		String m_name = null;
		private IJMSSupport.IJMSQueue m_jms = null;
		/**
		 * Concurrent sets, because they are read on executor threads while add and remove change
		 * them under this object's lock.
		 */
		private Set<EvListener> m_listeners = ConcurrentHashMap.<EvListener> newKeySet();
		private Set<Class<IEvent>> m_eventClasses = ConcurrentHashMap.<Class<IEvent>> newKeySet();
		/**
		 * True only while this queue is subscribed on m_jms; the subscription is held only while
		 * m_listeners is non-empty.
		 */
		private boolean m_subscribedToJMS = false;

		private ServiceTime m_ibServiceTime = new ServiceTime(EventCommon.BETA_event_window_size);
		private ServiceTime m_obServiceTime = new ServiceTime(EventCommon.BETA_event_window_size);

		/**
		 * Separate from the outer deliverer's flag; it starts true, so the first start creates the
		 * executors.
		 */
		private boolean m_stopped = true;

		private ExecutorService m_outboundExecutorService = null;
		private ExecutorService m_inboundExecutorService = null;
		private LinkedBlockingQueue<Runnable> outboundQueue = null;
		private LinkedBlockingQueue<Runnable> inboundQueue = null;
		private IEvent.Listeners.Listener listenerMe;

		EventQueue(final String queue_name) {
			m_name = queue_name;
		}

		/**
		 * Calling start again rebuilds the JMS queue and swaps listenerMe, so the queue never
		 * stays registered twice. Executors are created only on the move out of stopped. Each has
		 * exactly one thread, so events are published in submission order and messages are handled
		 * in arrival order.
		 */
		void start() {

			initJMS();
			if (listenerMe != null) {
				remove_me(listenerMe);
			}
			listenerMe = new IEvent.Listeners.Listener(this);
			QueueDeliverer.this.add_me(listenerMe);

			if (m_stopped) {
				m_stopped = false;
				/* Initialize the in memory service executors */
				outboundQueue = new LinkedBlockingQueue<Runnable>(
						IN_MEMORY_QUEUE_CAPACITY);
				inboundQueue = new LinkedBlockingQueue<Runnable>(
						IN_MEMORY_QUEUE_CAPACITY);
				m_outboundExecutorService = new EventBatchProcessor.MWSAwareThreadPoolExecutor(1, 1, 60,
						TimeUnit.SECONDS, outboundQueue,
						new NamedThreadFactory(
								"MWS Event Queue-" + m_name + " (Outbound"));

				m_inboundExecutorService = new EventBatchProcessor.MWSAwareThreadPoolExecutor(1, 1, 60,
						TimeUnit.SECONDS, inboundQueue,
						new NamedThreadFactory(
								"MWS Event Queue-" + m_name + " (Inbound"));

			}
		}

		/**
		 * The order of steps matters. Deregistering first stops new outbound submissions, and
		 * unsubscribing stops new inbound ones. Each executor then gets up to 10 s to drain, and
		 * m_jms is closed last because pending outbound tasks still publish through it.
		 */
		void stop() {
			if (m_stopped) {
				return;
			}

			QueueDeliverer.this.remove_me(listenerMe);
			listenerMe = null;

			if (m_jms != null) {
				if (m_subscribedToJMS) {
					try {
						m_jms.unsubscribe(this);
						m_subscribedToJMS = false;
					} catch (Exception ex) {
					}
				}
			}

			if (m_outboundExecutorService != null) {
				m_outboundExecutorService.shutdown();
				try {
					m_outboundExecutorService.awaitTermination(10000,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				m_outboundExecutorService = null;
			}

			if (m_inboundExecutorService != null) {
				m_inboundExecutorService.shutdown();
				try {
					m_inboundExecutorService.awaitTermination(10000,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}

				m_inboundExecutorService = null;
			}

			// Ends any service-time measurement that is still open, so the stats do not go on
			// counting a task cut off by the shutdown.
			if (!m_ibServiceTime.isIdle()) {
				m_ibServiceTime.end();
			}

			if (!m_obServiceTime.isIdle()) {
				m_obServiceTime.end();
			}

			if (m_jms != null) {
				m_jms.close();
			}
			m_jms = null;

			m_stopped = true;
		}

		// (re)creates m_jms from the JMS support, subscribing when there are
		// listeners
		synchronized boolean initJMS() {
			return initJMS(false);
		}

		// (re)creates m_jms from the JMS support, subscribing when there are
		// listeners
		synchronized boolean initJMS(boolean silentLog) {
			// The old queue is always unsubscribed and closed before a new one is created. The
			// result is true whenever a queue object was obtained, even with no listeners and so
			// no subscription. After any exception, the result is false with m_jms null.
			if (m_jms != null) {
				if (m_subscribedToJMS) {
					try {
						m_jms.unsubscribe(this);
					} catch (Exception ex) {
					}
				}
			}
			if (m_jms != null) {
				m_jms.close();
			}

			m_jms = null;
			m_subscribedToJMS = false;

			try {
				m_jms = ECS.getECS().getJMS().createQueue(m_name, silentLog);
				if (m_jms != null) {
					if (m_listeners.size() == 0) {
						return true;
					}

					m_jms.subscribe(this);
					m_subscribedToJMS = true;

				}
			} catch (Exception ex) {
				ECS.getECS().getLog().warn(
						"Error obtaining service for JMS queue " + m_name
								+ ", exception :" + ex.getMessage(), ex);

				if (m_jms != null) {
					m_jms.close();
				}
				m_jms = null;
				m_subscribedToJMS = false;
			}

			return m_jms != null;
		}

		/**
		 * Only events that are instances of a class configured for this queue are sent; the first
		 * matching class is enough. An event that arrives while the executor is null or shut down
		 * is dropped without a log entry.
		 */
		@Override
		public void onEvent(final IEvent ev) {
			m_eventClasses.stream().filter(cls -> cls.isInstance(ev)).findFirst().ifPresent(e -> {
				if (ECS.getECS().getLog().hasDebugPriority()) {
					ECS.getECS().getLog().debug("Submitting event " + ev.toString() + " to outbound queue: " + m_name);
				}
				try {
					if (m_outboundExecutorService != null && !m_outboundExecutorService.isShutdown()) {
						m_outboundExecutorService.submit(() -> processEvent(ev, true));
					}
				} catch (RejectedExecutionException ex) {
					ECS.getECS().getLog().warn("Queue Deliverer Outbound Queue Size: " + outboundQueue.size());
					ECS.getECS().getLog().warn(ex);
				}
			});

		}

		// retry: whether a failed publish is tried once more on a re-established JMS service
		private void processEvent(final IEvent ev, final boolean retry) {
			m_obServiceTime.start();
			boolean didFail = false;
			try {
				if (m_jms != null) {

					// publish
					try {
						Message msg;

						/*
						 * Events flagged as using the portlet classloader and
						 * CAF events are wrapped in a shroud before being sent.
						 */
						if (ev instanceof IUsingPortletClassloader) {
							msg = m_jms.createObjectMessage(new EventShroud(ev));
						} else if (ev instanceof ICAFEvent) {
							final CAFEventShroud shroud = new CAFEventShroud((ICAFEvent) ev);

							msg = m_jms.createObjectMessage(shroud);

						} else {
							msg = m_jms.createObjectMessage(ev);
						}

						m_jms.publish(msg);

						ECS.getECS()
								.getLog()
								.debug(
										"Published event " + ev + " to queue "
												+ m_name
												+ "with with JMS id:"
												+ msg.getJMSMessageID());
					} catch (Exception ex) {

						JMSExceptionUtil.logWarn("Failed to publish event " + ev
								+ " to queue " + m_name, ex);
						ECS.getECS()
								.getLog()
								.info(
										"Refreshing JMS service for queue event delivery: "
												+ m_name);

						didFail = true;
					}
				}

				if ((m_jms == null) || didFail) {
					ECS.getECS()
							.getLog()
							.info(
									"Retrying to obtain JMS service for queue event delivery: "
											+ m_name);

					initJMS();

					if (m_jms != null && retry) {
						ECS.getECS()
								.getLog()
								.info(
										"Re-established JMS service for queue event delivery: "
												+ m_name
												+ ". Retrying to process the event: "
												+ ev);
						processEvent(ev, false);
					} else {
						ECS.getECS()
								.getLog()
								.info(
										"Failed to establish JMS connection. Processing the event:"
												+ ev + " locally.");
						processMessageLocally(ev);
					}
				}
			} finally {
				m_obServiceTime.end();
			}

		}

		/**
		 * Called on the JMS provider's thread and only hands the message to the inbound executor,
		 * so that thread returns without running listener code.
		 */
		public void onMessage(final Message msg) {
			if (ECS.getECS().getLog().hasDebugPriority()) {
				ECS.getECS().getLog().debug("Submitting jms message to inbound queue: " + m_name);
			}
			try {
				m_inboundExecutorService.submit(() -> processMessage(msg));
			} catch (RejectedExecutionException e) {
				ECS.getECS().getLog().warn("Queue Deliverer Inbound Queue Size: " + inboundQueue.size());
				ECS.getECS().getLog().warn(e);
			}

		}

		/**
		 * Unwraps either shroud type and then casts the payload; a payload that is not an
		 * ObjectMessage or not an IEvent ends in a ClassCastException, which is logged here, and
		 * the message is dropped.
		 */
		private void processMessage(final Message msg) {
			try {
				m_ibServiceTime.start();
				ObjectMessage obj_msg = (ObjectMessage) msg;

				Serializable obj = obj_msg.getObject();

				if (obj instanceof EventShroud)
					obj = ((EventShroud) obj).getObject();
				else if (obj instanceof CAFEventShroud)
					obj = ((CAFEventShroud) obj).getObject();

				IEvent ev = (IEvent) obj;
				processMessageLocally(ev);

			} catch (Exception ex) {
				ECS.getECS().getLog().warn(
						"Failed to process queue event from queue " + m_name
								+ ", exception: " + ex.getMessage(), ex);
			} finally {
				m_ibServiceTime.end();
			}

		}

		/**
		 * Delivers to every listener whose interface type matches, not only the first one. One
		 * listener's exception is logged and does not stop the rest, and found becomes true only
		 * after at least one listener succeeds.
		 */
		private void processMessageLocally(final IEvent ev) {
			boolean found = false;
			for (EvListener listener : m_listeners) {
				if (listener.m_itf_event.isInstance(ev)) {
					try {
						listener.onEvent(ev);
						found = true;
					} catch (Exception e) {
						ECS.getECS().getLog().warn("Listener : " + listener.getListenerName() + " failed to process: " + ev,
								e);
					}
				}
			}

			if (found) {
				ECS.getECS()
						.getLog()
						.debug(
								"Delivered event " + ev + " from queue "
										+ m_name);
			} else {
				ECS.getECS()
						.getLog()
						.debug(
								"Queue event " + ev + " from queue " + m_name
										+ " found no suitable listener out of "
										+ m_listeners.size());
			}
		}

		// called for each event configured for this queue
		// (not for e.g. regular event subscription)
		@SuppressWarnings("unchecked")
		private void add(String class_name) {
			Class<?> cls = null;

			try {
				cls = ECS.getECS().getObject().getClass(class_name);
			} catch (Exception ex) {
				ECS.getECS().getLog().warn(
						"Failed to get class for " + class_name
								+ ", exception: " + ex.getMessage(), ex);
				return;
			}

			if (IEvent.class.isAssignableFrom(cls)) {
				m_eventClasses.add((Class<IEvent>)cls);
			}
		}

		/**
		 * The listener joins m_listeners before subscribing, so that when the subscribe fails, the
		 * fallback initJMS sees a non-empty set and subscribes on the fresh queue.
		 */
		private synchronized void add(EvListener listener) {
			synchronized (m_listeners) {
				m_listeners.add(listener);
			}

			if (m_jms == null)
				return;

			if (m_subscribedToJMS)
				return;

			try {
				m_jms.subscribe(this);
				m_subscribedToJMS = true;
			} catch (Exception ex) {
				ECS.getECS().getLog().warn(
						"Failed to subscribe to JMS queue " + m_name
								+ ", exception: " + ex.getMessage(), ex);

				initJMS();
			}
		}

		/**
		 * Unsubscribes when the last listener leaves; unlike stop and initJMS, an exception from
		 * unsubscribe is not caught here and reaches the caller.
		 */
		private synchronized boolean remove(EvListener listener) {
			boolean found = m_listeners.removeIf(l -> l.equals(listener));
			if (m_listeners.isEmpty()) {
				// Cancel our subscription to JMS
				if (m_jms != null && m_subscribedToJMS) {
					m_jms.unsubscribe(this);
					m_subscribedToJMS = false;
				}
			}
			return found;
		}

		/**
		 * The listener array is sized from one read of m_listeners; any exception while building
		 * the ListenerStat entries leaves the inbound stat without listener details, but the stat
		 * is still added.
		 */
		List<DelivererStat> getDelivererStats() {
			ArrayList<DelivererStat> stats = new ArrayList<DelivererStat>();

			DelivererStat s_ob = new DelivererStat("Queue OB Deliverer " + m_name,
					DelivererStat.TYPE_queueOB, m_obServiceTime);
			stats.add(s_ob);

			DelivererStat s = new DelivererStat(m_name,
					DelivererStat.TYPE_queueIB, m_ibServiceTime);
			try {
				DelivererStat.ListenerStat listeners[] = new DelivererStat.ListenerStat[m_listeners.size()];
				EvListener listener_array[] = m_listeners
						.toArray(new EvListener[m_listeners.size()]);

				for (int i = 0; i < listeners.length; i++)
					listeners[i] = new DelivererStat.ListenerStat(listener_array[i]);

				s.m_listeners = listeners;
			} catch (Exception ex) {
			}
			stats.add(s);

			return stats;
		}
	}
}
