package com.talrero.rtl.event;

import com.talrero.rtl.event.ecs.ECS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Representation of a collection of events that are
 * required to be processed.
 * 
 */
public class EventBatch {
    /**
     * LinkedHashSet keeps insertion order and drops equal events, while eventCount counts every
     * add. e.g. the same event added twice gives eventCount 2 and size 1.
     */
    private Set<IEvent> batch = null;
    public int eventCount = 0;
    
    public EventBatch() {
	batch = new LinkedHashSet<IEvent>();
    }

    /**
     * Adds given event to the existing batch for processing.
     * @param event the event to be processed after being
     * added to the batch.
     */
    void addEvent(IEvent event) {
	boolean added = batch.add(event);
	eventCount++;
	if(added) {
	ECS.getECS().getLog().debug("Added event to batch#: "+ eventCount + " :: " + event);
	}
    }
    
    /**
     * Returns a new instance of <code>List</code> containing
     * the events that are part of current batch.
     * 
     * @return a new instance of <code>List</code> containing
     * the events that are part of current batch.
     */
    public List<IEvent> toList() {
	if(batch == null) return Collections.emptyList();
	ECS.getECS().getLog().info("number of events added "+eventCount + " number of events processed "+ batch.size());
	// A new list, so later adds do not change what a worker is processing.
	return new ArrayList<IEvent>(batch);
    }
    
    
}
