package com.talrero.caf.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named from a prefix and a running number, so that a pool that is dropped
 * without being shut down does not keep the JVM alive.
 */
public class NamedThreadFactory implements ThreadFactory
{
    private final String m_name;
    private final AtomicInteger m_count = new AtomicInteger(0);

    public NamedThreadFactory(String name)
    { m_name = name; }

    @Override
    public Thread newThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, m_name + "-" + m_count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
