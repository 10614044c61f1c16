/*
 * Publishes local events to a JMS topic for other instances and hands events received from that
 * topic to inbound threads. start() loads the topic name and the suppress/allow lists, then starts
 * the inbound thread, subscribes to the topic, and registers onEvent as a local listener. onEvent
 * filters each event, wraps some types in a shroud and publishes it; when no topic can be obtained
 * it blocks and retries. onMessage unwraps incoming payloads into m_ibQueue, and the IbDeliverer
 * thread takes them from there and passes them to DeliveryService.raiseRemoteEvent.
 */
package com.talrero.rtl.event;

import com.talrero.caf.event.ICAFEvent;
import com.talrero.caf.event.impl.CAFEventShroud;
import com.talrero.rtl.event.ecs.ECS;
import com.talrero.rtl.event.ecs.IEventContainerSupport;
import com.talrero.rtl.event.ecs.IJMSSupport;
import com.talrero.rtl.event.statistics.ServiceTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Class Remote event deliverer.
 */
class RemoteDeliverer extends AsynchronousDeliverer 
implements IEvent.IListener, javax.jms.MessageListener
{
	/**
	 * Set on every published message to the event's class name; onMessage reads it back only to
	 * name the class when reading the payload fails.
	 */
	public final static String MESSAGE_CLASS_PROPERTY = "objectClass";	

	/**
	 * Milliseconds to wait between attempts to obtain a JMS topic in onEvent, so 10000 gives a
	 * 10-second pause.
	 */
	static final long RETRY_TIME = 10000;

	private DeliveryService m_deliveryService = null;
	private String m_jmsTopicName = null;
	private IJMSSupport.IJMSTopic m_jms = null;
	private IbDeliverer[] m_ibDeliverers = null;
	/**
	 * Volatile because stop() replaces it while the IB thread reads it in run().
	 */
	private volatile BufferingQueue m_ibQueue = new BufferingQueue(0);
	/**
	 * Null when the config has no SuppressEvents element, and then no event is suppressed here.
	 */
	private List<Class<?>> m_suppressEvents = null;
	/**
	 * Null when the config has no AllowEvents element, which allows every event; an empty list
	 * blocks every event.
	 */
	private List<Class<?>> m_allowEvents = null;
	/**
	 * Kept so that a restart or stop can unregister the listener that feeds onEvent.
	 */
	private IEvent.Listeners.Listener evListener;	
			
	RemoteDeliverer(DeliveryService delivery_service){
		m_deliveryService = delivery_service;
	}
	
	void start(org.w3c.dom.Element config){
		loadConfig(config);
		// A restart first tears down the old threads, queue, subscription and listener; the config
		// is already loaded, so the new topic name is used afterwards.
		if(m_ibDeliverers!=null && m_ibDeliverers.length>0) stop();
		// A single thread takes items from m_ibQueue.
		final int n_ib_threads = 1;
		m_ibDeliverers = new IbDeliverer[n_ib_threads];
		for(int i=0; i< n_ib_threads; i++){
			m_ibDeliverers[i] = new IbDeliverer(i);
			m_ibDeliverers[i].start();    	
        }
		ECS.getECS().getLog().info("Event Remote delivery, started " + n_ib_threads 
			+ " IB delivery threads");	
        // A false result is not fatal here: onEvent keeps retrying to obtain the topic.
        initJMS();
        addLocalEventListener();
        super.start(config);
	}
	
	private void addLocalEventListener(){
		// Removing the previous listener keeps a restart from registering onEvent twice.
		if(evListener!=null) remove(evListener);  
		evListener = new IEvent.Listeners.Listener(this);
		add(evListener);
	}
	
	void stop(){
		IEventContainerSupport ecs = ECS.getECS();
		if(ecs!=null){
			ecs.getLog().debug("Shutting down RemoteDeliverer");
		}
		if(evListener!=null) remove(evListener);
        if(m_ibDeliverers!=null){
            for(int i=0; i<m_ibDeliverers.length; i++){
                if(m_ibDeliverers[i]!=null){
                	m_ibDeliverers[i].shutdown();
                    m_ibDeliverers[i] = null;
                }
            }
            m_ibDeliverers = null;
            // releases the IB threads waiting in get(); a later start uses a new queue
            m_ibQueue.shutdown();
            m_ibQueue = new BufferingQueue(0);
        }		
        shutdownJMS();
        super.stop();
	}
	
	/**
	 * A missing JMSTopic is logged but start continues; the topic name keeps its earlier value,
	 * which is null on a first start, and with no name initJMS creates no topic and onEvent
	 * publishes nothing.
	 */
	private synchronized void loadConfig(org.w3c.dom.Element config){
		// Obtain jms object from config
		org.w3c.dom.Node jms = ECS.getECS().getXML().selectSingleNode(config, "JMSTopic");
        if(jms!=null){
            m_jmsTopicName = DeliveryService.addClusterIdPrefix(
            	ECS.getECS().getXML().getNodeText(jms));
           	ECS.getECS().getLog().debug("Remote event delivery using JMS topic " + m_jmsTopicName);
        }
        else{
        	ECS.getECS().getLog().fatal("No remote event JMS topic configured");
        }
        m_suppressEvents = loadEventTypes(config, "SuppressEvents");
        m_allowEvents = loadEventTypes(config, "AllowEvents");
	}
	
	@SuppressWarnings("unchecked")
	private List<Class<?>> loadEventTypes(
		org.w3c.dom.Element config, String name
	){
		try{
	    	org.w3c.dom.Node events 
	        	= ECS.getECS().getXML().selectSingleNode(config, name);
	    	if(events==null) return null;
	    	List<Class<?>> result = new ArrayList<Class<?>>();
			org.w3c.dom.NodeList list 
				= ECS.getECS().getXML().selectNodeList(events, "Event");
			// Get context class loader from the current thread
			ClassLoader threadContextClassLoader = Thread.currentThread().getContextClassLoader();
	    	for(int i=0; i<list.getLength(); i++){
	    		org.w3c.dom.Node eventNode = list.item(i);
	        	String eventClassName = ((org.w3c.dom.Element)eventNode).getAttribute("name");
	        	try{
					// Load the class using the context class loader
					result.add(Class.forName(eventClassName, true, threadContextClassLoader));
				}catch(ClassNotFoundException e){
	            	ECS.getECS().getLog().warn(e.getMessage());						
				}
	    	}
	    	return result;
		}
		catch(Exception e){
        	throw new RuntimeException(e);
		}
	}
	
	private synchronized void shutdownJMS(){
		if(m_jms!=null){
    		m_jms.unsubscribe(this);
    		m_jms.close();
    		m_jms = null;
        }
	}
	/**
	 * Initializes JMS stuff
	 * @return true if successful
	 */
	synchronized boolean initJMS(){
        return initJMS(false);
	}
	/**
	 * silentLog is passed on to createTopic. An existing topic is always closed first, even when
	 * unsubscribe fails. Any Throwable leaves m_jms null, so the result is true only if a topic
	 * was created and subscribed.
	 */
	synchronized boolean initJMS(boolean silentLog){
        try{
            if(m_jms!=null){
                try{
                    m_jms.unsubscribe(this);
                }
                catch(Exception e){
                }
                finally{
                    m_jms.close();
                    m_jms = null;
                }
            }
	        if(m_jmsTopicName!=null){
	            try{
                    m_jms = ECS.getECS().getJMS()
                        .createTopic(m_jmsTopicName, true, silentLog);
	                if(m_jms!=null){
	               		m_jms.subscribe(this);
	                }
	            }
	            catch(Exception ex){
	                ECS.getECS().getLog().warn("Error obtaining service for JMS topic "
						+ m_jmsTopicName+", exception :" + ex.getMessage(), ex);
					if(m_jms!=null) m_jms.close();
					m_jms = null;
				}
	        }
        }
        catch(Throwable t){ // Including memory shortage
            ECS.getECS().getLog().warn("Unexpected exception caught in RemoteDeliverer initialization.", t);
            if(m_jms!=null) m_jms.close();
            m_jms = null;
        }
		return m_jms!=null;
	}

	/**
	 * JMSExceptions are logged through JMSExceptionUtil; anything else is logged with its stack
	 * trace.
	 */
	private void printException(IEvent ev, Throwable ex){
	    if(ex instanceof JMSException){
	        JMSExceptionUtil.logWarn("Error publishing remote event " + ev,
	                (JMSException)ex);
	    }
	    else{
	        ECS.getECS().getLog().warn("Error publishing remote event " + ev
					+ ", Throwable:" + ex.getMessage(), ex);
	    }
	}
	
	/**
	 * IEvent IListener implementation
	 */
	public void onEvent(IEvent ev) {
		// Check out suppress-allow lists
		if (m_suppressEvents != null) {
			// The suppress list is checked before the allow list, so a class in both lists is
			// dropped. isAssignableFrom matches subclasses, so listing a base class covers all of
			// its subclasses.
			int size = m_suppressEvents.size();
	        for(int i=0; i<size;i++){
	        	Class<?> suppressedEventClass = m_suppressEvents.get(i);
	        	if(suppressedEventClass.isAssignableFrom(ev.getClass())) {
	        		return;
	        	}
	        }
		}
		if (m_allowEvents != null) {
			int size = m_allowEvents.size();
			boolean allow = false;
	        for(int i=0; i<size;i++){
	        	Class<?> allowedEventClass = m_allowEvents.get(i);
	        	if(allowedEventClass.isAssignableFrom(ev.getClass())) {
	        		allow = true;
	        		break;
	        	}
	        }
	        if(!allow) return;
		}
		// Pass the event to remote ECS instances; a failed publish is tried once more on the
		// refreshed JMS service
		for(int attempt=0; attempt<2 && m_jms!=null; attempt++){
			try{
	            Message msg;
	            // The portlet check comes first, so an event that is both kinds gets an
	            // EventShroud; onMessage unwraps the same two shroud types.
	            if(ev instanceof IUsingPortletClassloader) {
	            	msg = m_jms.createObjectMessage(new EventShroud(ev));
	            } else if (ev instanceof  ICAFEvent) {
	            	CAFEventShroud shroud = new CAFEventShroud((ICAFEvent) ev);
	            	msg = m_jms.createObjectMessage(shroud);
	            } else {
	            	msg = m_jms.createObjectMessage(ev);
	            }
                msg.setStringProperty(MESSAGE_CLASS_PROPERTY, ev.getClass().getName());
        		m_jms.publish(msg);
        		break;
			}
			catch(Throwable ex){
				printException(ev, ex);
				ECS.getECS().getLog().info(
					"Refreshing JMS service for remote event delivery");
				initJMS();
			}
		}
		// Keep trying to deliver remotes, until the deliverer is stopped or its thread interrupted
		while(m_jms==null && m_jmsTopicName!=null && !m_stopped){
			// Waits on the topic name's monitor for up to RETRY_TIME. After initJMS succeeds,
			// onEvent is re-entered to publish the same event, and the loop then ends because
			// m_jms is set. An interrupt restores the flag and drops the event.
			synchronized(m_jmsTopicName){
				try{
					m_jmsTopicName.wait(RETRY_TIME);
				}
				catch(InterruptedException e){
					Thread.currentThread().interrupt();
					return;
				}
			}
			ECS.getECS().getLog().info(
			"Retrying to obtain JMS service for remote event delivery");
			if(initJMS()){
				ECS.getECS().getLog().info(
				"Re-established JMS service for remote event delivery");
				onEvent(ev);
			}
		}
	}
	
	// javax.jms.MessageListener
	public void onMessage(javax.jms.Message msg){
		Object obj;
		try{
			javax.jms.ObjectMessage obj_msg = (javax.jms.ObjectMessage)msg;
            Serializable ser_obj = obj_msg.getObject();
            if(ser_obj instanceof EventShroud) {
            	obj = ((EventShroud)ser_obj).getObject();
            } else if (ser_obj instanceof CAFEventShroud) {
            	obj = ((CAFEventShroud)ser_obj).getObject();
            } else {
                obj = ser_obj;
            }
            if(obj!=null) m_ibQueue.put(obj);
        }
        catch(JMSException ex){
        	// A JMSException drops the message; the class property is read only for the log line.
        	String eventClass = null;
        	try {
        		eventClass = msg.getStringProperty(MESSAGE_CLASS_PROPERTY); 
        	} catch (JMSException e) {
        		JMSExceptionUtil.logWarn(
   		        	"Failed to get event's class",
		        	e);
        	}
        	JMSExceptionUtil.logWarn(
		        "Failed to process remote inbound event, class:"+eventClass,
		        ex);
        }
	}
	
	/**
	 * Remote Inbound Event Deliverer thread
	 */
	private class 
	IbDeliverer extends Thread
	{
		/**
		 * Separate from the outer deliverer's m_stopped and set by shutdown(). It is checked only
		 * between items, so a thread blocked in get() is released by stop() shutting down the
		 * queue.
		 */
		private volatile boolean m_stopped = false;
		private ServiceTime m_serviceTime = new ServiceTime(EventCommon.BETA_event_window_size);
		IbDeliverer(int i){
			setName("Event Remote IB Deliverer " + i);
		}
		public void run(){
			while(!m_stopped){
				try{
					// An item that is not an IEvent throws ClassCastException, which is logged
					// below and skipped.
					IEvent ev = (IEvent)m_ibQueue.get();
					if(ev!=null){
						m_serviceTime.start();
						m_deliveryService.raiseRemoteEvent(ev);
						m_serviceTime.end();
					}
				}catch(Exception ex){
					// Exceptions raised after shutdown, such as the one from the closed queue, are
					// not logged.
					if(!m_stopped) ECS.getECS().getLog().warn(
						"Remote IB delivery exception: " + ex.getMessage(), ex);
				}
			}
			ECS.getECS().getLog().info("Event Remote Delivery, thread " + getName() + " exiting");
		}
		void shutdown(){
			m_stopped = true;
		}
		DelivererStat getStat(){
			return new DelivererStat(getName(), 
				DelivererStat.TYPE_remoteIB, m_serviceTime);
		}
	}
	
	/**
	 * Returns inbound queue and inbound thread statistics.
	 * @return List of DelivererStat.
	 */
	List<DelivererStat> getDelivererStats(){
		ArrayList<DelivererStat> stats = new ArrayList<DelivererStat>();
		DelivererStat s= null;
		// Get stats for the queue
		s = getStat();
		s.m_type = DelivererStat.TYPE_remoteOB;
		stats.add(s);
		// Get stats for IB threads
		for(int i=0; i<m_ibDeliverers.length; i++){
			stats.add(m_ibDeliverers[i].getStat());
		}
		return stats;
	}
	
}
