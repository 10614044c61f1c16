package com.talrero.rtl.event;

public interface ISpy extends IEvent {

	class Listeners extends IEvent.Listeners {

		/**
		 * This class performs the event listening
		 */
		private static class Listener // $JL-INNER-CLASS$
		extends IEvent.Listeners.Listener {

			/**
			 * This constructor binds the adapter to IEvent.class rather than ISpy.class, which
			 * matches the IEvent.class key used in remove.
			 */
			Listener(IEvent.IListener listener) {
				super(listener);
			}

		}

		/**
		 * Register an IEvent.IListener.
		 * 
		 * @param listener an object which implements the IEvent.IListener interface
		 */
		public static void add(IEvent.IListener listener) {
			add(new ISpy.Listeners.Listener(listener));
		}

		/**
		 * Unregister an IEvent.IListener.
		 * 
		 * @param listener an object which implements the IEvent.IListener interface
		 */
		public static void remove(IEvent.IListener listener) {
			remove(listener, IEvent.class);
		}

	}

}
