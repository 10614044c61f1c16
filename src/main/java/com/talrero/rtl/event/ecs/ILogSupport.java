package com.talrero.rtl.event.ecs;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Instance of this should be retrieved via ECS.getECS().getLog().
 */
public interface ILogSupport {
    /**
     * Returns that does log support DEBUG priority level logging (true) or not (false).
     */
    public boolean hasDebugPriority();

    /**
     * Debug level message writing to log file
     */
    public void debug(String lgmessage);

    /**
     * Information level message writing to log file
     */
    public void info(String lgmessage);

    /**
     * Warning level stack trace writing to log file
     */
    public void warn(Throwable lgexception);

    /**
     * Warning level message writing to log file
     */
    public void warn(String lgmessage);

    /**
     * Warning level exception stack trace writing to log file
     */
    public void warn(String lgmessage, Throwable lgexception);

    /**
     * Fatal level message writing to log, should be used for backstop behaviour
     */
    public void fatal(String lgmessage);

    /**
     * Fatal level stack trace writing to log, should be used for backstop behaviour
     */
    public void fatal(Throwable lgexception);

    /*
     * class for utility methods.
     */
    class Util {
        /**
         * Returns the whole printStackTrace output as one string, or null if writing it throws. A
         * null t raises NullPointerException inside the try, so it also yields null; callers must
         * handle null.
         */
        public static String getStackTrace( Throwable t ) {
            try{
                // 512 is only the initial capacity; the buffer grows for longer traces.
                StringWriter sw = new StringWriter(512);
                PrintWriter pw = new PrintWriter( sw );
                t.printStackTrace( pw );
                pw.flush();
                return sw.toString();
            }catch(Exception e) {
                // Returns null if the stack trace cannot be written
                return null;
            }
        }
    }
}
