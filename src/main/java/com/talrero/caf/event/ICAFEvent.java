/*
 * Defines CAF events that carry a web-app ID, along with three static registries that wrap
 * IListener or ISynchronousListener callbacks in adapter objects and pass them to the shared rtl
 * registries. Listeners goes to BaseListeners and SynchronousListeners goes to
 * BaseSynchronousListeners. QueueListeners wraps the same adapter that Listeners uses and files it
 * under the fixed CAF queue. Each adapter's onEvent casts the stored listener back to its callback
 * type and forwards the event. Removal passes the raw listener and event interface, and the base
 * side builds a fresh wrapper from them to match by equality.
 */
package com.talrero.caf.event;

import com.talrero.rtl.event.BaseListeners;
import com.talrero.rtl.event.BaseQueueListeners;
import com.talrero.rtl.event.BaseSynchronousListeners;
import com.talrero.rtl.event.IEvent;

/**
 * A CAF Event.
 * 
 * Not to be implemented directly; subclass CAFEvent instead.
 * 
 */
public interface ICAFEvent extends INotifiableEvent
{
    /**
     * Queue name used by QueueListeners for both add and remove, so an entry is only found for
     * removal under the same name it was added with.
     */
    String CAF_EVENT_QUEUE = "com.talrero.caf.queue";

    static class SynchronousListeners extends IEvent.SynchronousListeners
    {

        /**
         * Adapter whose onEvent is given back the ISynchronousListener passed to its constructor;
         * the cast fails if any other object is bound.
         */
        static private class SynchronousListener extends IEvent.SynchronousListeners.SynchronousListener
        {
            SynchronousListener(ISynchronousListener listener, Class<? extends IEvent> itf_event)
            { super(listener, itf_event); }

            @Override
            protected void onEvent(Object ev, Object listener)
            { ((ISynchronousListener)listener).onSynchronousEvent((IEvent)ev); }
        }

        static public void add(ISynchronousListener listener, Class<? extends IEvent> itf_event)
        {
            BaseSynchronousListeners.add(new SynchronousListener(listener, itf_event));
        }

        static public void remove(ISynchronousListener listener, Class<? extends IEvent> itf_event)
        {
            BaseSynchronousListeners.remove(listener, itf_event);
        }
    }

    static class QueueListeners extends IEvent.QueueListeners
    {
        /**
         * The listener is wrapped twice: first in the Listeners adapter, then by
         * BaseQueueListeners in a QueueEvListener carrying CAF_EVENT_QUEUE.
         */
        static public void add(IListener listener, Class<? extends IEvent> itf_event)
        {
            BaseQueueListeners.add(new Listeners.Listener(listener, itf_event), CAF_EVENT_QUEUE);
        }

        static public void remove(IListener listener, Class<? extends IEvent> itf_event)
        {
            BaseQueueListeners.remove(listener, itf_event, CAF_EVENT_QUEUE);
        }
    }

    static class Listeners extends IEvent.Listeners
    {
        static private class Listener extends IEvent.Listeners.Listener
        {
            Listener(IListener listener, Class<? extends IEvent> itf_event)
            { super(listener, itf_event); }

            Listener()
            { super(ICAFEvent.class); }

            @Override
            protected void onEvent(Object ev, Object listener)
            { ((IListener)listener).onEvent((IEvent)ev); }
        }

        static public void add(IListener listener, Class<? extends IEvent> itf_event)
        {
            BaseListeners.add(new Listener(listener, itf_event));
        }

        static public void remove(IListener listener, Class<? extends IEvent> itf_event)
        {
            BaseListeners.remove(listener, itf_event);
        }
    }

    /**
     * CAFEventShroud stores this ID beside the serialized bytes and passes it back when the event
     * is reloaded.
     */
    String getWebAppID();
    void setWebAppID(String webAppID);

    public interface IListener
    { void onEvent(IEvent cafEvent); }

    public interface ISynchronousListener
    { void onSynchronousEvent(IEvent cafEvent); }
}
