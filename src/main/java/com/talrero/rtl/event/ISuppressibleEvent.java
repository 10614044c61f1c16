package com.talrero.rtl.event;

/**
 * Interface that marks an event as being suppressible.
 */
public interface ISuppressibleEvent {

}
