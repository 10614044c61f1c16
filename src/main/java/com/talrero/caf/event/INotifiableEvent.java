/*
 * Marks events for notification listeners, with registries fixed to INotifiableEvent.class so a
 * listener hears any event implementing this interface. Listeners binds either an IListener object
 * or, through instantiateOnEvent, a listener class. QueueListeners files the same adapter under a
 * caller-named queue.
 */
package com.talrero.caf.event;

import com.talrero.rtl.event.BaseListeners;
import com.talrero.rtl.event.IEvent;

/**
 * A marker interface for events that are delivered to notification listeners.
 * 
 */
public interface INotifiableEvent extends IEvent
{
    static class QueueListeners extends IEvent.QueueListeners
    {
        static public void add(IListener listener, String sQueue)
        {
            add(new Listeners.Listener(listener), sQueue);
        }

        static public void remove(IListener listener, String sQueue)
        {
            remove(listener, INotifiableEvent.class, sQueue);
        }
    }

    static class Listeners extends IEvent.Listeners
    {
        static private class Listener extends IEvent.Listeners.Listener
        {
            Listener(IListener listener)
            { super(listener, INotifiableEvent.class); }

            Listener()
            { super(INotifiableEvent.class); }

            @Override
            protected void onEvent(Object ev, Object listener)
            { ((IListener)listener).onEvent((INotifiableEvent)ev); }
        }

        static public void add(IListener listener)
        { add(new Listener(listener)); }

        /**
         * ClassEvListener creates a new cls_listener instance with its no-argument constructor for
         * each matching event and hands it to this empty adapter, so the class must implement
         * IListener; reflection and cast failures are caught and the event is dropped.
         */
        static public void instantiateOnEvent(Class<?> cls_listener)
        { add(new BaseListeners.ClassEvListener(cls_listener, new Listener())); }

        static public void remove(IListener listener)
        { remove(listener, INotifiableEvent.class); }

        static public void remove(Class<?> cls_listener)
        { remove(cls_listener, INotifiableEvent.class); }
    }

    public interface IListener
    { void onEvent(INotifiableEvent ev); }
}
