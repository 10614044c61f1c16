package com.talrero.rtl.event;

import java.io.Serializable;
import java.rmi.dgc.VMID;

/**
 * Base interface of all event types.
 */
public interface IEvent extends Serializable {

	/**
	 * Raise this event
	 */
	void raise();

	/**
	 * gets timestamp of event
	 * 
	 * @return event timestamp
	 */
	long getTimestamp();

	/**
	 * gets the VMID of the event sender (its creator)
	 * 
	 * @return creator id
	 */
	VMID getVMID();

	/**
	 * whether the event is a local event
	 * 
	 * @return true if the event is a local event, otherwise false
	 */
	boolean isLocalEvent();

	/**
	 * get source IP of origin user.
	 * 
	 * @return source IP of the user
	 */
	String getSourceIP();

	/**
	 * get origin JCR session ID
	 * 
	 * @return JCR session ID of origin user
	 */
	String getJcrSessionID();

	/**
	 * get origin JCR session user data
	 * 
	 * @return JCR user data of origin user
	 */
	default String getJcrSessionUserData() {
		// Events that carry no session user data need not override this.
		return null;
	}

	/**
	 * {@code IEvent.IListener} receives {@code IEvent} events.
	 */
	interface IListener {
		void onEvent(IEvent event);
	}

	/**
	 * {@code IEvent.ISynchronousListener} receives {@code IEvent} events
	 * synchronously.
	 */
	interface ISynchronousListener {
		void onSynchronousEvent(IEvent event);
	}

	/**
	 * Each static add wraps the callback in an adapter bound to IEvent.class. Subinterfaces extend
	 * Listener to bind their own event interface.
	 */
	class Listeners extends BaseListeners {

		/**
		 * This class performs the event listening
		 */
		protected static class Listener extends ObjectEvListener {
			Listener(IListener listener) {
				super(listener, IEvent.class);
			}

			/**
			 * Carries no listener instance. It is used only by instantiateOnEvent, where a class
			 * is registered instead of an object.
			 */
			private Listener() {
				super(IEvent.class);
			}

			/**
			 * Lets subinterface adapters bind their own event interface; the listener must then
			 * match the cast in their onEvent override.
			 */
			protected Listener(Object listener, Class<?> itf_event) {
				super(listener, itf_event);
			}

			protected Listener(Class<?> itf_event) {
				super(itf_event);
			}

			/**
			 * The listener must implement IEvent.IListener and the event IEvent, otherwise the
			 * casts throw ClassCastException.
			 */
			@Override
			protected void onEvent(Object ev, Object listener) {
				((IEvent.IListener) listener).onEvent((IEvent) ev);
			}

		}

		/**
		 * Register an IEvent.IListener.
		 * 
		 * @param listener an object which implements the IEvent.IListener interface
		 */
		static void add(IEvent.IListener listener) {
			add(new Listener(listener));
		}

		/**
		 * Unregister an IEvent.IListener.
		 * 
		 * @param listener an object which implements the IEvent.IListener interface
		 */
		static void remove(IEvent.IListener listener) {
			// Removal is keyed by the original listener object and event interface, not by the
			// adapter created in add.
			remove(listener, IEvent.class);
		}

		/**
		 * Register a class which implements the IEvent.IListener interface.
		 * 
		 * @param cls a class which implements the IEvent.IListener interface
		 */
		static void instantiateOnEvent(Class<?> cls) {
			add(new ClassEvListener(cls, new Listener()));
		}

		/**
		 * Unregister a class which implements the IEvent.IListener interface.
		 * 
		 * @param cls a class which implements the IEvent.IListener interface
		 */
		static void remove(Class<?> cls) {
			remove(cls, IEvent.class);
		}

	}

	class SynchronousListeners extends BaseSynchronousListeners {

		protected static class SynchronousListener extends ObjectEvListener {

			SynchronousListener(ISynchronousListener listener) {
				super(listener, IEvent.class);
			}

			protected SynchronousListener(Object synchronousListener, Class<?> itf_event) {
				super(synchronousListener, itf_event);
			}

			/**
			 * The listener must implement IEvent.ISynchronousListener, otherwise the cast throws.
			 */
			@Override
			protected void onEvent(Object ev, Object listener) {
				((IEvent.ISynchronousListener) listener).onSynchronousEvent((IEvent) ev);
			}

		}

		/**
		 * Register an IEvent.ISynchronousListener.
		 * 
		 * @param listener an object which implements the IEvent.ISynchronousListener interface
		 */
		protected static void add(ISynchronousListener listener) {
			add(new SynchronousListener(listener));
		}

		/**
		 * Unregister an IEvent.ISynchronousListener.
		 * 
		 * @param listener an object which implements the IEvent.ISynchronousListener interface
		 */
		protected static void remove(ISynchronousListener listener) {
			remove(listener, IEvent.class);
		}

	}

	class QueueListeners extends BaseQueueListeners {

		/**
		 * Register a queue listener.
		 * 
		 * @param queue_name the queue name to be listened by registered listener
		 * @param listener   an object which implements the IEvent.IListener interface
		 */
		public static void add(IEvent.IListener listener, String queue_name) {
			// Queue listeners reuse the same IEvent adapter as ordinary listeners, so the queue
			// name is the only difference.
			add(new IEvent.Listeners.Listener(listener), queue_name);
		}

		/**
		 * Unregister a queue listener.
		 * 
		 * @param queue_name the queue name to be listened by registered listener
		 * @param listener   an object which implements the IEvent.IListener interface
		 */
		public static void remove(IEvent.IListener listener, String queue_name) {
			remove(listener, IEvent.class, queue_name);
		}

	}

}
