/*
 * Registers listeners against named queues in the shared delivery service. The add method wraps an
 * ObjectEvListener in a QueueEvListener together with the queue name. The remove method builds a
 * matching wrapper from the raw listener, the event interface and the queue name, and the service
 * compares it by equality with the stored entries.
 */
package com.talrero.rtl.event;

/**
 * Base class for static classes that handle event queue listeners.
 *
 * Do not instantiate this class directly.
 */
public class BaseQueueListeners
{
    static private DeliveryService s_deliveryService = DeliveryService.getInstance();

    /**
     * Its own inherited listener object is left null, so the base onEvent skips it; the listener
     * that actually receives events is kept in m_realListener.
     */
    static class QueueEvListener extends BaseListeners.ObjectEvListener
    {
        private String m_queueName = null;
        private EvListener m_realListener = null;

        QueueEvListener(EvListener listener, String queue_name)
        {
            // Copies the wrapped listener's event interface so the inherited equality compares the
            // same interface.
            super(listener.m_itf_event);
            m_realListener = listener;
            m_queueName = queue_name;
        }

        /**
         * Hashes the same fields that equals compares, with null contributing 0, so equal wrappers
         * get equal hashes.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((m_queueName == null) ? 0 : m_queueName.hashCode());
            result = prime * result + ((m_realListener == null) ? 0 : m_realListener.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                 return true;
            // The superclass check compares the inherited EvListener state and the two null
            // listener objects, so it does not tell wrappers apart; queue name and real listener
            // decide.
            if (!super.equals(obj))
                 return false;
            // Exact class comparison, so a subclass of QueueEvListener never equals a plain one.
            if (getClass() != obj.getClass())
                 return false;
            final QueueEvListener other = (QueueEvListener)obj;
            if (m_queueName == null)
            {
                 if (other.m_queueName != null)
                      return false;
            }
            else if (!m_queueName.equals(other.m_queueName))
              return false;
            // Uses the real listener's own equals; for an ObjectEvListener that compares the bound
            // listener objects, so a fresh ObjectEvListener(L, X) built at removal can match the
            // adapter stored for L at add.
            if (m_realListener == null)
            {
                 if (other.m_realListener != null)
                      return false;
            }
            else if (!m_realListener.equals(other.m_realListener))
                 return false;
            return true;
        }

        String getQueueName()
        { return m_queueName; }

        EvListener getListener()
        { return m_realListener; }

        @Override
        public String toString()
        {
            return (m_realListener != null) ?
                    "<QueueEvListener>"
                            + "<queue>" +  m_queueName + "</queue>"
                            + m_realListener
                            + "</QueueEvListener>" :
                    "<QueueEvListener>"
                            + "<queue>" +  m_queueName + "</queue>"
                            + "<EvListener>null</EvListener>"
                            + "</QueueEvListener>";
        }
    }

    /**
     * Add a queue listener
     *
     * @param listener The object to add.
     * @param queue_name The name of queue.
     */
    static protected void add(BaseListeners.ObjectEvListener listener, String queue_name)
    { s_deliveryService.addQueueListener(new QueueEvListener(listener, queue_name)); }

    /**
     * Remove a listener.
     *
     * @param listener The object that should no longer listen.
     * @param queue_name The name of queue.
     */
    static protected void remove(Object listener, Class<?> itf_event, String queue_name)
    {
        // A new wrapper is built only for matching; removal works only when the queue name and
        // event interface given here are the ones used at registration.
        s_deliveryService.removeQueueListener(
                new QueueEvListener(
                        new BaseListeners.ObjectEvListener(listener, itf_event),
                        queue_name));
    }
}
