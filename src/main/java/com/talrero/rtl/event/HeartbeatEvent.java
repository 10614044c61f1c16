package com.talrero.rtl.event;

public class HeartbeatEvent extends Event implements IHeartbeatEvent {

	/**
	 * next sequence number of heartbeat
	 */
	private static long s_nextSequenceNumber = 1;

	/**
	 * sequence number of heartbeat
	 */
	private long m_sequenceNumber;

	/**
	 * constructor
	 */
	public HeartbeatEvent() {
		// Numbers start at 1 and rise by one per instance of this class in the JVM. The class lock
		// keeps concurrent constructors of that class from sharing a number.
		synchronized (getClass()) {
			m_sequenceNumber = s_nextSequenceNumber++;
		}
	}

	/**
	 * get sequence number of heartbeat
	 * 
	 * @return sequence number of heartbeat
	 */
	public long getSequenceNumber() {
		return m_sequenceNumber;
	}

}
