package com.talrero.rtl.event;

import com.talrero.rtl.event.statistics.ServiceTime;
import com.talrero.rtl.event.statistics.Value;

/**
 * Internal class describing single event listener
 * 
 */
abstract class EvListener {
    /**
     * Event interface to which this listener is sensitive
     */
    Class<?> m_itf_event = null;

    /**
     * Exponentially corrected service time averages with window 0.993
     */
    protected Value m_serviceTime = new Value(EventCommon.BETA_event_window_size);

    /**
     * Equality and hash use only the event class, so two listeners for the same class are equal.
     * Both need a non-null class; toString and getEventName accept null.
     */
    EvListener(Class<?> itf_event) {
	m_itf_event = itf_event;
    }

    /**
     * The copy has the same event class, so it equals the original.
     */
    EvListener(EvListener another) {
	m_itf_event = another.m_itf_event;
    }


    @Override
    public boolean equals(Object rhs) {
	return rhs instanceof EvListener ? m_itf_event.equals(((EvListener)rhs).m_itf_event) : false;
    }

    @Override
    public int hashCode() {
	return m_itf_event.hashCode();
    }

    /**
     * Execute event listener.
     * @param ev event to call listeners for
     */
    abstract void onEvent(Object ev);

    /**
     * Execute event listener.
     * @param ev event to call listeners for
     * @param listener listener target
     */
    abstract void onEvent(Object ev, Object listener);

    /**
     * Checks if this is dummy listener
     * @return true if this is dummy listener
     */
    abstract boolean isDummy();

    /**
     * Calls remove method of underlying listener
     */
    abstract void remove();

    /**
     * Gets string representation of this object
     * @return string representation of this object
     */
    @Override
    public String toString() {
	if (m_itf_event != null) {
	    return "<EvListener><EventClass>" + m_itf_event.getName() + "</EventClass></EvListener>";
	} else {
	    return "<EvListener><EventClass>null</EventClass></EvListener>";
	}
    }

    String getEventName() {
	return m_itf_event != null ? m_itf_event.getName() : "[null]";
    }

    abstract String getListenerName();

    /**
     * Average ticks turned into seconds, e.g. 5000 ticks at 1,000,000 ticks per second gives
     * 0.005.
     */
    double getServiceTime() {
	return m_serviceTime.getValue() / ServiceTime.getTicksPerSecond(); // in seconds
    }

    long getCount() {
	return m_serviceTime.getHits();
    }

    /**
     * tick_started must come from ServiceTime.getCurrentTimeTicks so both ends use the same clock.
     */
    protected void updateServiceTime(long tick_started) {
	m_serviceTime.add(ServiceTime.getCurrentTimeTicks() - tick_started);
    }

}
