package com.talrero.rtl.event.statistics;

/**
 * This class is a utility for monitoring a statistical quantity. It tracks an exponentially
 * weighted average of a value; each call to add() passes a new sample to be included into
 * the current weighted average.
 */

public class Value {

    /**
     * With beta 1.0 this becomes a plain arithmetic mean; smaller values forget old samples
     * faster.
     */
    private double m_beta = BETA_10;
    private double m_count = 0.0;
    private double m_total = 0.0;
    private double m_value = 0.0;
    private long m_hits = 0L;

    public Value() { }

    public Value(double beta) {
        m_beta = beta;
    }

    /**
     * Weighted mean in which the sample k calls back has weight beta^k. With beta 0.5, adding 10
     * and then 20 gives count 1.5 and total 25, so the value is about 16.67.
     */
    public double add(double value) {
        m_count = m_beta * m_count + 1.0;
        m_total = m_beta * m_total + value;
        m_value = m_total / m_count;
        ++m_hits;

        return m_value;
    }

    public double add(long value) {
        return( this.add( (double) value));
    }

    public double getValue() {
        return m_value;
    }

    public long getHits() {
        return m_hits;
    }

    // a sample's weight halves after about 10, 20, 50 or 100 further samples
    public static final double BETA_10 = 0.933;
    public static final double BETA_20 = 0.966;
    public static final double BETA_50 = 0.986;
    public static final double BETA_100 = 0.993;
}
