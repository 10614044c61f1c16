package com.talrero.rtl.event;

import com.talrero.rtl.event.statistics.ServiceTime;

/**
 * Base class for static classes that handle event listeners.
 * 
 * Do not instantiate this class directly.
 */
public class BaseListeners
{
	/**
	 * One delivery service instance is shared by every registration made through this class.
	 */
	static private DeliveryService s_deliveryService = DeliveryService.getInstance();
	
	/**
	 * Binds one listener object to an event interface. A null object marks a dummy entry, created
	 * either by the interface-only constructor or by remove().
	 */
	static class ObjectEvListener extends EvListener
	{
		/**
		 * Volatile so that a remove() on one thread is seen by threads delivering events.
		 */
		private volatile Object  m_obj_listener = null;
		
		ObjectEvListener(Object listener, Class<?> itf_event)
		{
			super(itf_event);
			m_obj_listener = listener;
		}
		
		ObjectEvListener(Class<?> itf_event)
		{
			this(null, itf_event);
		}
		
		@Override
		public boolean equals(Object rhs)
		{
			boolean ret_val = false;
			if (super.equals(rhs))
			{
				try
				{
					// Each field is read once into a local so that a concurrent remove() cannot
					// null it between the check and the use.
					final Object my_listener = m_obj_listener;
					// If rhs is not an ObjectEvListener, this cast throws. The exception is caught
					// below and the result is false.
					final Object rhs_listener = ((ObjectEvListener)rhs).m_obj_listener;
					// Two entries whose listener objects are both null compare equal.
					ret_val = (my_listener != null) ? my_listener.equals(rhs_listener) :
						                              rhs_listener == null;
				}
				catch (Exception ex)
				{
					// Something went wrong, return a false
				}
			}
			return ret_val;
		}
		
		@Override
		void onEvent(Object ev)
		{
			final Object listener = m_obj_listener;
			// Matches by isInstance, so events implementing a subinterface of m_itf_event are
			// delivered too.
			if ((listener != null) && m_itf_event.isInstance(ev))
			{
				// Service time is recorded only when the handler returns normally.
				final long t = ServiceTime.getCurrentTimeTicks();
			    onEvent(ev, listener);
			    updateServiceTime(t);
			}
		}
		
		/**
		 * No-op by default. Subclasses cast the listener back to their own listener interface.
		 */
		protected void onEvent(Object ev, Object listener)
		{
			// it is supposed to be overridden in a subclass...
		}
		
		@Override
		final boolean isDummy()
		{
			return m_obj_listener == null;
		}
		
		@Override
		final void remove()
		{
			// Clears the target instead of unregistering the entry, which turns it into a dummy.
			m_obj_listener = null;
		}
		
		@Override
		public String toString()
		{
			final Object o = m_obj_listener;
			return (o != null) ?
					   "<ObjectEvListener>"
					   + "<listener>" +  o.getClass().getName() + "</listener>"
					   + super.toString()
					   + "</ObjectEvListener>" :
					   "<ObjectEvListener>"
					   + "<listener>null</listener>" 
					   + super.toString()
					   + "</ObjectEvListener>";
		}
		
		@Override
		String getListenerName()
		{
			final Object o = m_obj_listener;
			return (o != null) ? o.getClass().getName() : "[null obj]";
		}
	}
	
	/**
	 * Holds a listener class instead of an object. For each matching event a new instance is
	 * created and passed to m_objectEvListener, which does the actual dispatch.
	 */
	protected static final class ClassEvListener extends EvListener
	{
		private volatile Class<?>  m_objectClass = null;
		ObjectEvListener m_objectEvListener = null;
		
		public ClassEvListener(Class<?> object_cls, ObjectEvListener listener)
		{
			super(listener);
			m_objectEvListener = listener;
			m_objectClass = object_cls;
		}
		
		@Override
		public boolean equals(Object rhs)
		{
		    boolean ret_val = false;
		    if (super.equals(rhs))
		    {
		        try
		        {
		            final Class<?> my_listener_class = m_objectClass;
		            final Class<?> rhs_listener_class = ((ClassEvListener)rhs).m_objectClass;
		            ret_val = (my_listener_class != null) ? my_listener_class.equals(rhs_listener_class) :
		            rhs_listener_class == null;
		        }
		        catch (Exception ex)
		        {
		            // Something went wrong, return a false
		        }
		    }
		    return ret_val;
		}
		
		@Override
		void onEvent(Object ev)
		{
			try
			{
			    final Class<?> my_listener_class = m_objectClass;
			    if ((my_listener_class != null)&& (m_objectEvListener != null) &&
			    		                                          m_itf_event.isInstance(ev))
			    {
			    	final long t = ServiceTime.getCurrentTimeTicks();
			        // A new instance is made for each matching event, and none is kept between
			        // events.
			        Object obj = my_listener_class.newInstance();
			        m_objectEvListener.onEvent(ev, obj);
			        // Any exception, whether from newInstance or from the handler, lands in the
			        // catch below. It is dropped, and no service time is recorded.
			        updateServiceTime(t);
			    }
			}
			catch(Exception ex)
			{
				// NOTE: Do nothing, exception has to do with Java Reflection
			}
		}
		
		void onEvent(Object ev, Object listener)
		{
			// it is supposed to be overridden in a subclass...
		}
		
		@Override
		final boolean isDummy()
		{
			return m_objectClass == null;
		}
		
		@Override
		final void remove()
		{
			// Clearing the class makes the entry a dummy and stops delivery.
			m_objectClass = null;
		}
		
		@Override
		public String toString()
		{
			final Class<?> c = m_objectClass;
			return (c != null) ?
					   "<ClassEvListener>"
					   + "<ListenerClass>" +  c.getName()
					   + "</ListenerClass>"
					   + super.toString()
					   + "</ClassEvListener>" :
					   "<ClassEvListener>"
					   + "<ListenerClass>null</ListenerClass>" 
					   + super.toString()
					   + "</ClassEvListener>"; 
		}
		
		@Override
		String getListenerName()
		{
			final Class<?> c = m_objectClass;
			return "class " + (c != null ? c.getName() : "[null]");
		}
	}
	
	/** 
	 * Add a listener.
	 *
	 * @param listener The <tt>ObjectEvListener</tt> to add.
	 */
	static protected void add(ObjectEvListener listener)
	{ s_deliveryService.addListener(listener); }
	
	/** 
	 * Add a class listener.
	 *
	 * @param listener The <tt>ClassEvListener</tt> to add.
	 */
     static protected void add(ClassEvListener listener)
     { s_deliveryService.addListener(listener); }
	
	/** 
	 * Remove a listener.
	 *
	 * @param listener The object whose interface it implemented with the <tt>listener</tt> object, that should no longer listen.
	 */
	static protected void remove(Object listener, Class<?> itf_event)
	{ remove(new ObjectEvListener(listener, itf_event)); }
	
	/** 
	 * Remove a listener.
	 *
	 * @param cls The listener <tt>Class</tt> object that should no longer listen.
	 */
	static protected void remove(Class<?> cls, Class<?> itf_event)
	{ remove(new ClassEvListener(cls, new ObjectEvListener(itf_event))); }
	
	/** 
	 * Remove a listener.
	 *
	 * @param listener The object whose interface it implemented with the <tt>EvListener</tt> to remove.
	 */
	static protected void remove(EvListener listener)
	{ s_deliveryService.removeListener(listener); }
}
