/*
 * Fixed-size ring buffer of objects shared between threads, with every operation synchronized on
 * the queue. put() never blocks and drops the oldest item when the buffer is full. get() waits for
 * an item, while get(int) waits at most a timeout and peek() reads without removing. shutdown()
 * empties the buffer and wakes all waiters, which then throw ShutdownException.
 */
package com.talrero.rtl.event;

public class WindowQueue implements Cloneable{
	public static class ShutdownException extends Exception{
		ShutdownException(String msg){super(msg);}
	}
	/**
	 * One slot always stays empty so that full and empty can be told apart: a size of 100 holds at
	 * most 99 items.
	 */
	private Object[] m_elements = null;
	private int m_in = 0;
	private int m_out = 0;
	volatile boolean m_shutdown = false;

    private static final int DEFAULT_QUEUE_SIZE = 100;

	// ctors
	public WindowQueue(){
		this(DEFAULT_QUEUE_SIZE);
	}
	public WindowQueue(int size){
		// A size of zero or less falls back to 100.
		if ( size<=0 ) size = DEFAULT_QUEUE_SIZE; 
		m_elements = new Object[size];
		m_in = 0;
		m_out = 0;
		m_shutdown = false;
	}
	// Object extension
	protected synchronized Object clone(){
		try{ 
			WindowQueue c = (WindowQueue)super.clone();
			// The array copy is shallow, so the clone shares its element objects with this queue.
			c.m_elements = m_elements.clone();
			c.m_in = m_in;
			c.m_out = m_out;
			c.m_shutdown = m_shutdown;
			return c;
		}
		catch( java.lang.CloneNotSupportedException e ){}
		return null; 
	}
	// Implementation
	final public synchronized void put(Object obj){
		// The loop runs at most once. A null object, or a queue that has been shut down, stores
		// nothing. When the queue is full, get() discards the oldest item; with size 3, a third
		// put drops the first of the two held items.
		while(obj != null && !m_shutdown){
			if(isFull()) try{
				get();
			}catch( ShutdownException e ){}
			m_elements[m_in++] = obj;
			if(m_in==m_elements.length) m_in = 0;
			obj = null;
			notifyAll(); // wakes a waiting get() even when a peek() waits too
		}
	}
	final public synchronized Object get() throws ShutdownException {
		Object obj = null;
		while( obj == null && !m_shutdown ) {
			if( isEmpty() ){
				// Interrupts are ignored and the wait continues.
				try{ wait(); }catch(InterruptedException e){}
			} else {
				obj = m_elements[m_out];
				m_elements[m_out++] = null;
				if( m_out == m_elements.length ) m_out = 0;
			}	
		}
		if( m_shutdown ){
			throw new ShutdownException("WindowQueue shutdown requested");
		}
		return obj;
	}
	final public synchronized Object get(int timeoutMs) throws ShutdownException {
		Object obj = null;
		boolean bTimeout = false;
		while( obj == null && !bTimeout && !m_shutdown ) {
			if( isEmpty() ){
				try{ 
					// A timeout of 0 waits until notified. Any wake-up that still finds the queue
					// empty counts as a timeout and returns null.
					wait(timeoutMs);
					if( isEmpty() ){
						bTimeout = true;
					}
				}
				catch(InterruptedException e){
				}
			} else {
				obj = m_elements[m_out];
				m_elements[m_out++] = null;
				if( m_out == m_elements.length ) m_out = 0;
			}	
		}
		if( m_shutdown ){
			throw new ShutdownException("WindowQueue shutdown requested");
		}
		return obj;
	}
	final public synchronized Object peek() throws ShutdownException {
		Object obj = null;
		while( obj == null && !m_shutdown ) {
			if( isEmpty() ){
				try{ wait(); }catch(InterruptedException e){}
			} else {
				obj = m_elements[m_out];
				// Don't update out
			}	
		}
		if( m_shutdown ){
			throw new ShutdownException("WindowQueue shutdown requested");
		}
		return obj;
	}
	final public synchronized boolean isFull(){
		// With m_out at 0, the queue is full when m_in reaches length-1; for example, with length
		// 3, m_out 0 and m_in 2.
		if(m_out==0) return (m_in==m_elements.length-1);
		return (m_in==m_out-1);
	}
	final public synchronized boolean isEmpty(){
		return(m_in==m_out);
	}
	public void shutdown(){
		// Waiters woken here see the flag and throw ShutdownException, and later puts are ignored.
		// The held references are cleared.
		m_shutdown = true;
		synchronized(this){
			while(m_out!=m_in){
				m_elements[m_out++] = null;
				if(m_out==m_elements.length) m_out = 0;
			}
			notifyAll();
		}
	}
}
