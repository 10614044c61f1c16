package com.talrero.rtl.event;

import com.talrero.rtl.event.statistics.Value;

import java.util.ArrayList;
import java.util.List;

class SynchronousDeliverer extends EventDeliverer
{
	private Value m_serviceTime = new Value(EventCommon.BETA_event_window_size);
	
	public SynchronousDeliverer(){
	}
	void start(org.w3c.dom.Element config){
		// only resets the stopped flag
        m_stopped = false;		
	}
	public void run(){
	}
	/**
	 * Occurs in Event Caster thread for events targeted
	 * to local listeners.
	 */
	void add(IEvent ev){
		long t = com.talrero.rtl.event.statistics.ServiceTime
			.getCurrentTimeTicks();
		deliver(ev);
		t = com.talrero.rtl.event.statistics.ServiceTime
			.getCurrentTimeTicks() - t;
		synchronized(m_serviceTime){
			m_serviceTime.add(t);
		}
	}
	/**
	 * Returns synchronous delivery statistics.
	 * @return List of DelivererStat.
	 */
	List<DelivererStat> getDelivererStats(){
		DelivererStat s= new DelivererStat("Synchronous Deliverer", 
				DelivererStat.TYPE_synch,
				m_serviceTime.getValue()
				/com.talrero.rtl.event.statistics.ServiceTime.getTicksPerSecond(),
				0.0,
				m_serviceTime.getHits());
		// Get stats for all listeners
		s.m_listeners = getListenerStats();
		List<DelivererStat> stats = new ArrayList<DelivererStat>();
		stats.add(s);
		return stats;
	}
}
