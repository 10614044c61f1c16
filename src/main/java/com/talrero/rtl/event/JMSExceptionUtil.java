package com.talrero.rtl.event;

import com.talrero.rtl.event.ecs.ECS;

import javax.jms.JMSException;

/**
 * Specific JMSException related utility methods. In particular handling linked exceptions.
 */
public class JMSExceptionUtil {

	/**
	 * log the chain of linked exceptions
	 * 
	 * @param ex the JMSException whose linked exceptions are logged
	 */
	private static void logLinkedExceptions(JMSException ex) {
		// Walks linked exceptions while they are JMSExceptions, then switches to getCause(). The
		// walk ends at the first null.
		Throwable linkedEx = ex.getLinkedException(); 
		while (linkedEx != null) {
			ECS.getECS().getLog().warn(linkedEx.getMessage(), linkedEx);
			if (linkedEx instanceof JMSException) {
				linkedEx = ((JMSException)linkedEx).getLinkedException();
			}
			else {
				linkedEx = linkedEx.getCause();
			}
		}
	}
	
	/**
	 * log an exception with linked exceptions
	 * 
	 * @param message the exception message
	 * @param ex the JMSException, see {@link JMSException#getLinkedException()}
	 */
	public static void logWarn(String message, JMSException ex) {
		ECS.getECS().getLog().warn(message + ", exception message: " + ex.getMessage(), ex);
		// The linked chain is logged first. The initCause chain follows, so an exception reachable
		// both ways is logged once per route.
		logLinkedExceptions(ex);
		// in case the linked exception was set with the initCause method
		Throwable cause = ex.getCause();
		while (cause != null) {
			ECS.getECS().getLog().warn(cause.getMessage(), cause);
			if (cause instanceof JMSException) {
				// Each JMSException in the cause chain also has its own linked chain logged.
				logLinkedExceptions((JMSException)cause);
			}
			cause = cause.getCause();
		}
	}
	
	
	/**
	 * log an exception with linked exceptions
	 * 
	 * @param message the exception message
	 * @param ex the Exception, see {@link JMSException#getLinkedException()}
	 */
	public static void logWarn(String message, Exception ex) {
		// Dispatches on the runtime type, so callers holding a plain Exception still get
		// linked-exception logging for JMS errors.
		if (ex instanceof JMSException) {
			logWarn(message, (JMSException)ex);
		}
		else { 
			ECS.getECS().getLog().warn(message + ", exception message: " + ex.getMessage(), ex);
		}
	}
	
}
