package com.talrero.rtl.event;

import com.talrero.rtl.event.statistics.ServiceTime;

/**
 * Base class for static classes that handle synchronous event listeners.
 *
 * Do not instantiate this class directly.
 */
public class BaseSynchronousListeners {
    /**
     * Shared delivery service that holds the synchronous registrations.
     */
    static private DeliveryService s_deliveryService = DeliveryService.getInstance();

    /**
     * Variant whose service-time update is synchronized on m_serviceTime, so that updates from
     * concurrent calling threads do not interleave.
     */
    static class ObjectEvListener extends BaseListeners.ObjectEvListener {

        ObjectEvListener(Object listener, Class<?> itf_event) {
            super(listener, itf_event);
        }

        @Override
        protected void updateServiceTime(long tick_started) {
            // The parameter is reused to hold the elapsed ticks, that is, now minus start.
            tick_started = ServiceTime.getCurrentTimeTicks() - tick_started;
            synchronized (m_serviceTime) {
                m_serviceTime.add(tick_started);
            }
        }
    }

    /**
     * Add a listener.
     *
     * @param listener The <tt>ObjectEvListener</tt> to add.
     */
    static protected void add(ObjectEvListener listener) {
        s_deliveryService.addSynchronousListener(listener);
    }

    /**
     * Remove a listener.
     *
     * @param listener The object whose interface it implemented with the
     * <tt>listener</tt> object, that should no longer listen.
     */
    static protected void remove(Object listener, Class<?> itf_event) {
        // Removal probe. It must use the same listener and interface that were given to add.
        s_deliveryService.removeSynchronousListener(new ObjectEvListener(listener, itf_event));
    }
}
