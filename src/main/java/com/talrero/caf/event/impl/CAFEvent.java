/*
 * Abstract base for CAF events that holds the web-app ID and offers static shortcuts to the
 * ICAFEvent registries. The queue variants route by whether the event container support reports a
 * clustered setup.
 */
package com.talrero.caf.event.impl;

import com.talrero.caf.event.ICAFEvent;
import com.talrero.rtl.event.Event;
import com.talrero.rtl.event.IEvent;
import com.talrero.rtl.event.ecs.ECS;
import com.talrero.rtl.event.ecs.IEventContainerSupport;

/**
 * A CAF event.
 * 
 */
abstract public class CAFEvent extends Event implements ICAFEvent
{
    private static final long serialVersionUID = 1L;

    static public void add(ICAFEvent.IListener listener, Class<? extends IEvent> itf_event)
    { ICAFEvent.Listeners.add(listener, itf_event); }

    static public void remove(ICAFEvent.IListener listener, Class<? extends IEvent> itf_event)
    { ICAFEvent.Listeners.remove(listener, itf_event); }

    static public void add(ICAFEvent.ISynchronousListener listener, Class<? extends IEvent> itf_event)
    { ICAFEvent.SynchronousListeners.add(listener, itf_event); }

    static public void remove(ICAFEvent.ISynchronousListener listener, Class<? extends IEvent> itf_event)
    { ICAFEvent.SynchronousListeners.remove(listener, itf_event); }

    /**
     * Clustered setups use the CAF queue registry and others use direct listeners; with no ECS
     * present, the listener is not registered at all.
     */
    static public void addQueueListener(ICAFEvent.IListener listener, Class<? extends IEvent> itf_event)
    {
        IEventContainerSupport ecs = ECS.getECS();
        if (ecs != null)
        {
            if (ecs.isClustered())
            { ICAFEvent.QueueListeners.add(listener, itf_event); }
            else
            { ICAFEvent.Listeners.add(listener, itf_event); }
        }
    }

    static public void removeQueueListener(ICAFEvent.IListener listener, Class<? extends IEvent> itf_event)
    {
        IEventContainerSupport ecs = ECS.getECS();
        // Without an ECS, the route used at registration cannot be known, so removal is tried in
        // both registries.
        if (ecs == null)
        {
            ICAFEvent.QueueListeners.remove(listener, itf_event);
            ICAFEvent.Listeners.remove(listener, itf_event);
        }
        else if (ecs.isClustered())
        { ICAFEvent.QueueListeners.remove(listener, itf_event); }
        else
        { ICAFEvent.Listeners.remove(listener, itf_event); }
    }

    private String webAppID;

    @Override
    public String getWebAppID()
    { return webAppID; }

    @Override
    public void setWebAppID(String webAppID)
    { this.webAppID = webAppID; }
}
