package com.talrero.rtl.event.statistics;

import com.talrero.rtl.event.ecs.ECS;

/**
 * This class provides utility for collection of statistical information on a per event basis concerning how much time the event is processed (service time) by an ESP and the amount of idle time the ESP has.  The duty cycle of the ESP is another important statistical quantity to keep track of.  The duty cycle is defined as the fraction of time the ESP has spent processing events.
 */

public class ServiceTime {

    private Value m_service_time = new Value();
    private Value m_idle_time = new Value();
    /**
     * Set at construction, so the first start() records the time since creation as an idle sample.
     */
    private long m_last_time_mark = System.nanoTime();
    private boolean idle = true;

    public ServiceTime() { }

    /**
     * alpha is passed to Value as its per-sample decay factor (beta), not as a smoothing weight
     * for new samples.
     */
    public ServiceTime(double alpha) {
        m_service_time = new Value(alpha);
        m_idle_time = new Value(alpha);
    }

    public void start() {
        // start() and end() must alternate. A call out of order is only logged, and it leaves the
        // statistics and the time mark unchanged.
        if ( idle ) {
            idle = false;

            long marktime = System.nanoTime();
            long idletime = marktime - m_last_time_mark;
            m_idle_time.add( idletime );
            m_last_time_mark = marktime;
        } else {
            ECS.getECS().getLog().warn( "ServiceTime.start(), bad state, caller has program logic error, fix it! [" + Thread.currentThread().getName() + "]" );
        }
    }

    public void end() {
        if( !idle ) {
            idle = true;

            long marktime = System.nanoTime();
            long service_time = marktime - m_last_time_mark;
            m_service_time.add( service_time );
            m_last_time_mark = marktime;
        } else {
            ECS.getECS().getLog().debug( "ServiceTime.end(), bad state, caller has program logic error, fix it! [" + Thread.currentThread().getName() + "]" ); 
        }
    }

    public boolean isIdle() {
        return idle;
    }

    public double getServiceTime() {
        return m_service_time.getValue();
    }

    public double getIdleTime() {
        return m_idle_time.getValue();
    }

    public double getServiceTime_us() {
        // Averages are in nanoseconds. For example, 2,500,000 ns gives 2,500 us here, 2.5 ms and
        // 0.0025 s.
        return m_service_time.getValue() * 1000000.0 / s_ticks;
    }

    public double getIdleTime_us() {
        return m_idle_time.getValue() * 1000000.0 / s_ticks;
    }

    public double getServiceTime_ms() {
        return m_service_time.getValue() * 1000.0 / s_ticks;
    }

    public double getIdleTime_ms() {
        return m_idle_time.getValue() * 1000.0 / s_ticks;
    }

    public double getServiceTime_sec() {
        return m_service_time.getValue() / s_ticks;
    }

    public double getIdleTime_sec() {
        return m_idle_time.getValue() / s_ticks;
    }

    public double getDutyCycle() {
        double idletime = m_idle_time.getValue();
        // An idle average of exactly 0 reports a duty cycle of 0, which also avoids 0/0 before any
        // sample.
        if( idletime == 0.0 ) {
            return 0.0;
        } else {
            double servicetime = m_service_time.getValue();
            // Ratio of the two weighted averages. For example, service 3 ms and idle 1 ms give
            // 0.75.
            return servicetime / ( servicetime + idletime );
        }
    }

    public long getHits() {
        // Counts completed start/end cycles, because only end() adds to the service-time Value.
        return m_service_time.getHits();
    }

    public static long getCurrentTimeTicks() {
        return System.nanoTime();
    }

    public static long getTicksPerSecond() {
        return 1000000000L;
    }

    // times are measured with System.nanoTime(), so this is nanoseconds per second
    private static double s_ticks = 1.0E9;
}
