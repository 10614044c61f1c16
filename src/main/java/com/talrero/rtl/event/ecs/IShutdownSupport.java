package com.talrero.rtl.event.ecs;

/**
 * Instance of this interface should be retrieved via ECS.getECS().getShutdown().
 * Container may implement support for this feature.
 */
public interface IShutdownSupport {

    public static final int SHUTDOWN_TIMEOUT = 10000; // 10 seconds timeout

    /**
     * FIRST and LAST use the extremes 0 and Integer.MAX_VALUE, so non-negative Integer priorities
     * defined by the application fall between them.
     */
    public static final Object LAST = new Integer( Integer.MAX_VALUE );
    public static final Object FIRST = new Integer( 0 );

    /**
     * Adds shutdown hook to container, with priority (LAST, FIRST or aplication defined priority),
     * may be implemented as java.lang.Runtime.addShutdownHook plus some optional functionality and
     * control
     */
    public void addShutdownHook( Thread thread, Object priority );
}
