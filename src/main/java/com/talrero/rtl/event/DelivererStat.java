package com.talrero.rtl.event;

import com.talrero.rtl.event.statistics.ServiceTime;

/**
 * The statistics of an event "deliverer" - an object that service the event delivery thread queue: the queue itself, a remote event source etc
 * 
 * This class is not thread-safe.
 *
 */
public class DelivererStat
{
    /**
     * Codes stored in m_type. The default is TYPE_undefined.
     */
    public static final int TYPE_undefined = 0;
    public static final int TYPE_asynch = 1;
    public static final int TYPE_synch = 2;
    public static final int TYPE_remoteOB = 3;
    public static final int TYPE_remoteIB = 4;
    public static final int TYPE_queueOB = 5;
    public static final int TYPE_queueIB = 6;
    
    String m_name               = null; // deliverer name    
    int    m_type               = TYPE_undefined; // deliverer type    
    double m_serviceTime        = 0.0;  // queue ServiceTime [sec]
    double m_dutyCycle          = 0.0;  // DutyCycle
    long   m_count              = 0;    // Number of processed requests since statistics reset
    /**
     * No constructor sets this, so it stays null unless assigned within the package.
     */
    ListenerStat[] m_listeners;
       
    public DelivererStat()
    { /* maintain default values */ }
    
    public DelivererStat(String name, int type, double svc_t, double duty_cycle, long count)
    {
        m_name = name;
        m_type = type;
        m_serviceTime = svc_t;
        m_dutyCycle = duty_cycle;
        m_count = count;
    }
    
    public DelivererStat(String name, double svc_t, double duty_cycle, long count)
    {
        this(name, TYPE_undefined, svc_t, duty_cycle, count);
    }
    
    /**
     * Copies the ServiceTime values at construction. Later changes to t are not reflected.
     */
    public DelivererStat(String name, int type, ServiceTime t)
    {
        this(name, type, t.getServiceTime_sec(), t.getDutyCycle(), t.getHits());
    }
    
    public DelivererStat(String name, ServiceTime t)
    {
        this(name, TYPE_undefined, t);
    }
    
    public String getName()
    {
        return m_name;
    }

    public int getType()
    {
        return m_type;
    }

    public double getServiceTime()
    {
        return m_serviceTime;
    }

    public double getDutyCycle()
    {
        return m_dutyCycle;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public ListenerStat[] getListeners()
    {
        return m_listeners;
    }
    
    
    public long getCount()
    {
        return m_count;
    }

    public static class ListenerStat
    {
        private String m_name         = null;    // listener name
        private String m_event        = null;    // handled event
        private double m_serviceTime  = 0.0;     // event service time
        private long   m_count        = 0;       // Number of processed requests since statistics reset
        
        /**
         * Snapshot of the listener's name, event, service time and count at construction.
         */
        ListenerStat(EvListener listener)
        {
        	m_name = listener.getListenerName();
        	m_event = listener.getEventName();
        	m_serviceTime = listener.getServiceTime();
        	m_count = listener.getCount();
        }

        public String getName()
        {
            return m_name;
        }

        public String getEventName()
        {
            return m_event;
        }

        public double getServiceTime()
        {
            return m_serviceTime;
        }

        public long getCount()
        {
            return m_count;
        }
    }
}
