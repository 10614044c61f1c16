package com.talrero.caf.event;

import com.talrero.rtl.event.IEvent;

/**
 * Interface for CAF events that wrap another event.
 *
 * Not to be implemented directly; subclass MWSCAFEvent instead.
 *
 */
public interface IMWSCAFEvent extends ICAFEvent
{
    /**
     * Holds whatever was last set, and null if nothing was set.
     */
    IEvent getWrappedEvent();
    void setWrappedEvent(IEvent wrappedEvent);
}
