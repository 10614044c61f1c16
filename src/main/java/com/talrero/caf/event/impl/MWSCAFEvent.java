/*
 * Abstract CAF event that carries another event in an unchecked field and appends it to the
 * superclass toString as "; wrappedEvent=(...)", where a missing event prints as null.
 */
package com.talrero.caf.event.impl;

import com.talrero.caf.event.IMWSCAFEvent;
import com.talrero.rtl.event.IEvent;

/**
 * A CAF event.
 * 
 * @see IMWSCAFEvent
 */
abstract public class MWSCAFEvent extends CAFEvent implements IMWSCAFEvent
{
    private static final long serialVersionUID = 1L;

    private IEvent event;

    @Override
    public IEvent getWrappedEvent()
    { return event; }

    @Override
    public void setWrappedEvent(IEvent event)
    { this.event = event; }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString()).append("; wrappedEvent=(").append(event).append(")");
        return sb.toString();
    }
}
