/*
 * STAND-IN for the container's log: lines on the console.
 */
package com.talrero.container;

import com.talrero.rtl.event.ecs.ILogSupport;

class StandInLog implements ILogSupport
{
    @Override
    public boolean hasDebugPriority()
    { return Boolean.getBoolean("ecs.debug"); }

    @Override
    public void debug(String lgmessage)
    {
        if (hasDebugPriority())
        { print("DEBUG", lgmessage, null); }
    }

    @Override
    public void info(String lgmessage)
    { print("INFO", lgmessage, null); }

    @Override
    public void warn(Throwable lgexception)
    { print("WARN", String.valueOf(lgexception), lgexception); }

    @Override
    public void warn(String lgmessage)
    { print("WARN", lgmessage, null); }

    @Override
    public void warn(String lgmessage, Throwable lgexception)
    { print("WARN", lgmessage, lgexception); }

    @Override
    public void fatal(String lgmessage)
    { print("FATAL", lgmessage, null); }

    @Override
    public void fatal(Throwable lgexception)
    { print("FATAL", String.valueOf(lgexception), lgexception); }

    private void print(String level, String message, Throwable exception)
    {
        System.err.println("[" + level + "] [" + Thread.currentThread().getName() + "] " + message);
        if (exception != null && hasDebugPriority())
        { exception.printStackTrace(); }
    }
}
