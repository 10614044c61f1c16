package com.talrero.rtl.event;

/**
 * Also marks every heartbeat as an ISuppressibleEvent.
 */
public interface IHeartbeatEvent extends IEvent, ISuppressibleEvent {

	/**
	 * get sequence number of heartbeat
	 * 
	 * @return sequence number of heartbeat
	 */
	long getSequenceNumber();

	/**
	 * {@code IHeartbeatEvent.IListener} receives {@code IHeartbeatEvent} events.
	 */
	interface IListener {
		void onEvent(IHeartbeatEvent event);
	}

	interface ISynchronousListener {
		void onSynchronousEvent(IHeartbeatEvent ev);
	}

	/**
	 * The static add and remove overloads hide the inherited IEvent ones and take heartbeat-typed
	 * listeners.
	 */
	class Listeners extends IEvent.Listeners {

		/**
		 * Bound to IHeartbeatEvent.class, so the casts in onEvent expect heartbeat events and
		 * heartbeat listeners.
		 */
		private static class Listener extends IEvent.Listeners.Listener {

			Listener(IHeartbeatEvent.IListener listener) {
				super(listener, IHeartbeatEvent.class);
			}

			/**
			 * No listener instance; used only for class registration in instantiateOnEvent.
			 */
			Listener() {
				super(IHeartbeatEvent.class);
			}

			@Override
			protected void onEvent(Object ev, Object listener) {
				((IHeartbeatEvent.IListener) listener).onEvent((IHeartbeatEvent) ev);
			}

		}

		/**
		 * Register an IHeartbeatEvent.IListener.
		 * 
		 * @param listener an object which implements the IHeartbeatEvent.IListener
		 *                 interface
		 */
		public static void add(IHeartbeatEvent.IListener listener) {
			add(new IHeartbeatEvent.Listeners.Listener(listener));
		}

		/**
		 * Register a class which implements the IHeartbeatEvent.IListener
		 * interface.
		 * 
		 * @param cls_listener a class which implements the IHeartbeatEvent.IListener
		 *                     interface
		 */
		public static void instantiateOnEvent(Class<?> cls_listener) {
			add(new ClassEvListener(cls_listener, new IHeartbeatEvent.Listeners.Listener()));
		}

		/**
		 * Unregister an IHeartbeatEvent.IListener.
		 * 
		 * @param listener an object which implements the IHeartbeatEvent.IListener
		 *                 interface
		 */
		public static void remove(IHeartbeatEvent.IListener listener) {
			// Uses the same event interface the adapter was bound to in add, so the registration
			// is matched for removal.
			remove(listener, IHeartbeatEvent.class);
		}

		/**
		 * Unregister a class which implements the IHeartbeatEvent.IListener
		 * interface.
		 * 
		 * @param cls_listener a class which implements the IHeartbeatEvent.IListener
		 *                     interface
		 */
		public static void remove(Class<?> cls_listener) {
			remove(cls_listener, IHeartbeatEvent.class);
		}

	}

	class SynchronousListeners extends IEvent.SynchronousListeners {

		private static class SynchronousListener // $JL-INNER-CLASS$
		extends IEvent.SynchronousListeners.SynchronousListener {

			/**
			 * Bound to IHeartbeatEvent.class, which pairs with the removal key in remove.
			 */
			SynchronousListener(IHeartbeatEvent.ISynchronousListener listener) {
				super(listener, IHeartbeatEvent.class);
			}

			/**
			 * The listener must implement IHeartbeatEvent.ISynchronousListener, otherwise the cast
			 * throws.
			 */
			@Override
			protected void onEvent(Object ev, Object listener) {
				((IHeartbeatEvent.ISynchronousListener) listener).onSynchronousEvent((IHeartbeatEvent) ev);
			}

		}

		/**
		 * Register an IHeartbeatEvent.ISynchronousListener.
		 * 
		 * @param listener an object which implements the IHeartbeatEvent.ISynchronousListener
		 *                 interface
		 */
		public static void add(IHeartbeatEvent.ISynchronousListener listener) {
			add(new IHeartbeatEvent.SynchronousListeners.SynchronousListener(listener));
		}

		/**
		 * Unregister an IHeartbeatEvent.ISynchronousListener.
		 * 
		 * @param listener an object which implements the IHeartbeatEvent.ISynchronousListener
		 *                 interface
		 */
		public static void remove(IHeartbeatEvent.ISynchronousListener listener) {
			remove(listener, IHeartbeatEvent.class);
		}

	}

	class QueueListeners extends IEvent.QueueListeners {

		/**
		 * Register a queue listener.
		 * 
		 * @param queue_name the queue name to be listened by registered listener
		 * @param listener   an object which implements the IHeartbeatEvent.IListener
		 *                   interface
		 */
		public static void add(IHeartbeatEvent.IListener listener, String queue_name) {
			// Reuses the private heartbeat adapter from Listeners, which is reachable because both
			// are nested in this interface.
			add(new IHeartbeatEvent.Listeners.Listener(listener), queue_name);
		}

		/**
		 * Unregister a queue listener.
		 * 
		 * @param queue_name the queue name to be listened by registered listener
		 * @param listener   an object which implements the IHeartbeatEvent.IListener
		 *                   interface
		 */
		public static void remove(IHeartbeatEvent.IListener listener, String queue_name) {
			// Same event interface as the adapter bound in add, plus the queue name.
			remove(listener, IHeartbeatEvent.class, queue_name);
		}

	}

}
