package com.talrero.rtl.event;

/**
 * Keeps common variables for event sub system
 */
public class EventCommon {

    /**
     * Ticks moving average value.
     */
    final static double BETA_event_window_size = 0.993;
    
    /**
     * Private constructor 
     */
    private EventCommon() {      
    }
}
