/*
 * Decides whether an event is suppressed on this instance from the class names listed in the
 * config. loadConfig resolves each name and keeps only classes that implement ISuppressibleEvent;
 * suppress() then tests an event against them with isInstance. size() reports how many classes are
 * held, and is 0 before any are loaded.
 */
package com.talrero.rtl.event;

import com.talrero.rtl.event.ecs.ECS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Internal helper class, suppresses events for this instance of 
 * IEventContainerSupport
 * Configured as:
 *	<SuppressEvents>
 *		<Event name="package.class.name.to.suppress" />
 *	</SuppressEvents>
 */
class Suppressor
{
    /**
     * Stays null until a load finds at least one class; once set it is unmodifiable.
     */
    private List<Class<?>> m_suppressedClasses = null;
    // Loads the suppressible event classes listed in config.
    void loadConfig(org.w3c.dom.Element config){
	    Class<?> suppressible_cls 
	        = com.talrero.rtl.event.ISuppressibleEvent.class;
	    List<Class<?>> suppressedClasses= new ArrayList<Class<?>>();
	    // A null config returns before anything is read, leaving the stored list unchanged.
	    if(config==null) return;
	    // Get events to suppress
        org.w3c.dom.NodeList event_nodes 
            = ECS.getECS().getXML().selectNodeList(config, "SuppressEvents/Event");
        for(int i=0; i<event_nodes.getLength(); i++){
            org.w3c.dom.Element e_node = (org.w3c.dom.Element)event_nodes.item(i);
            String ev_name 
                = ECS.getECS().getXML().getStringProperty(e_node, "name");
	        if(ev_name!=null && ev_name.length()!=0) {
			    try{
			        // Names are resolved through the ECS object service; a failed lookup is logged
			        // and skips only that name.
			        Class<?> cls = ECS.getECS().getObject().getClass(ev_name);
			        // The listed class may be ISuppressibleEvent itself or any type that
			        // implements it.
			        if(suppressible_cls.isAssignableFrom(cls)){
			            suppressedClasses.add(cls); 
			        }
			        else{
			            ECS.getECS().getLog().warn("Class "+ev_name+" is not suppressible"); 
			        } 
			    }catch(Exception ex){
			        ECS.getECS().getLog().warn("Cannot suppress event "+ev_name
					+", exception: "+ex.getMessage(), ex);
			    }
		    }
        }
        // Only a non-empty result replaces the stored list.
        if(suppressedClasses!=null && !suppressedClasses.isEmpty()){
            m_suppressedClasses = Collections.unmodifiableList(suppressedClasses);
        }
    }
    // return true if event should be suppressed, false otherwise
    boolean suppress(IEvent ev){
        if(m_suppressedClasses==null || m_suppressedClasses.isEmpty()) return false;
        for(Class<?> cls : m_suppressedClasses){
          // isInstance also matches subclasses; a null event matches nothing.
          if(cls.isInstance(ev)) return true;
        }
        return false;
    }
    int size(){
        return m_suppressedClasses==null ? 0 : m_suppressedClasses.size();
    }
}
