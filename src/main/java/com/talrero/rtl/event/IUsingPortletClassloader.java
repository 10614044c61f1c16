package com.talrero.rtl.event;

/**
 * Interface that marks a raiser of an event as wanting to define portlet classloader policy for the processing of the event
 * The interface have no methods
 */
public interface IUsingPortletClassloader {
	
}
