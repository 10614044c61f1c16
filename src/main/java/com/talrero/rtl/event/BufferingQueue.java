package com.talrero.rtl.event;

/**
 * Thread-safe queue to put or get an object.
 *
 * If an object could not be put or get immediately the calling thread waits
 * until it is possible. Therefore put and get are thread-safe and may block
 * the calling thread.
 *
 * If the queue is resizable, it grows as needed; a queue constructed without
 * a positive size starts with a capacity of 16 slots. Otherwise, the capacity
 * is fixed ahead.
 *
 * Note, shutdown() must be called to break-up all potentially waiting putters
 * or getters. Otherwise, the queue blocks as well its garbage collection.
 */
public class BufferingQueue implements Cloneable
{
    /** 
     * An exception thrown by peek() and get() if shutdown request issued
     * during them.
     */
    public static class ShutdownException extends Exception
    {
    	ShutdownException(String msg)
        { super(msg); }
    }
    
    /**
     * Circular buffer in which one slot always stays empty. m_in == m_out means empty, so the
     * usable capacity is length - 1; 16 slots hold 15 objects.
     */
    private Object []m_elements = null;
    private boolean  m_resizable = false;
    private int m_in = 0;
    private int m_out = 0;
    /**
     * Volatile because shutdown() sets it before taking the lock.
     */
    volatile boolean m_shutdown = false;
    
    public BufferingQueue()
    {
        // Resizable and starting at 16 slots.
        this(0, true);
    }
    
    public BufferingQueue(int size)
    {
        // A non-positive size gives a resizable queue of 16 slots; a positive size gives a fixed
        // queue.
        this(size, size <= 0);
    }
    
    public BufferingQueue(int size, boolean resizable)
    {
        if (size <= 0)
        {
        	size = 16;
        }
        m_elements = new Object[size];
        m_resizable = resizable;
        m_in = 0;
        m_out = 0;
        m_shutdown = false;
    }
    
    public BufferingQueue(BufferingQueue another)
    {
    	synchronized(another)
    	{
        	// The array is copied so the two queues do not share storage. The queued objects
        	// themselves are shared.
        	m_elements = another.m_elements.clone();
        	m_resizable = another.m_resizable;
        	m_in = another.m_in;
        	m_out = another.m_out;
        	m_shutdown = another.m_shutdown;
    	}
    }

    @Override
    protected synchronized Object clone()
    {
        try
        {
        	BufferingQueue c = (BufferingQueue)super.clone();
        	c.m_elements = m_elements.clone();
        	c.m_resizable = m_resizable;
        	c.m_in = m_in;
        	c.m_out = m_out;
        	c.m_shutdown = m_shutdown;
        	return c;
        }
        catch (CloneNotSupportedException e)
        {
        	// Cloneable is implemented, so this branch is not expected to be reached.
        	return null;
        }
    }
    
    /**
     * Put a object into the queue.
     *
     * The function returns as soon as the object is put into the queue. To get
     * more details about the object being delivered to the queue the calling
     * thread must explicitly wait for such event.
     *
     * @param obj The Object to put into the queue.
     */
    public final synchronized void put(Object obj)
    {
        // A null obj is never stored, and after shutdown the object is dropped. When a fixed queue
        // is full, the caller waits for a get, and interrupts are ignored.
        while( obj != null && !m_shutdown )
        {
        	if (isFull())
        	{
        		if (m_resizable)
        		{
        			resize();
        		}
        		else
        		{
        			try
        			{
        				wait();
        			}
        			catch (InterruptedException ex)
        			{
                        // Do nothing
        			}
        		}
        	}
        	else
        	{
        		m_elements[m_in++] = obj;
        		if (m_in == m_elements.length)
        		{
        			m_in = 0;
        		}
        		// Clears obj to end the loop once the object is stored.
        		obj = null;
        		// Wakes getters and peekers blocked on an empty queue.
        		notifyAll();
        	}
        }
    }
    
    /**
     * Return and remove the first element from the queue.
     *
     * @return The first element in the queue.
     */
    public final synchronized Object get() throws ShutdownException
    {
        Object obj = null;
        // Loops until an element is taken or shutdown is set. Since nulls are never stored, a
        // normal return is never null.
        while ( obj == null && !m_shutdown)
        {
        	if (isEmpty())
        	{
        		try
        		{
        			wait();
        		}
        		catch (InterruptedException ex)
        		{
                    // Do nothing
        		}
        	}
            else
            {
            	obj = m_elements[m_out];
            	// Clears the slot so the queue keeps no reference to the removed object.
            	m_elements[m_out++] = null;
            	if (m_out == m_elements.length)
            	{
            		m_out = 0;
            	}
            	// Wakes putters blocked on a full fixed queue.
            	notifyAll();
            }
        }
        if (m_shutdown)
        	throw new ShutdownException("BufferingQueue shutdown requested");
        
        return obj;
    }
    
    /**
     * Return the first element in the queue.
     *
     * @return The first element in the queue.
     */
    public final synchronized Object peek() throws ShutdownException
    {
        // Same wait as get, but the element stays in place and no waiter is notified.
        Object obj = null;
        while ( obj == null && !m_shutdown)
        {
        	if (isEmpty())
        	{
        		try
        		{
        			wait();
        		}
        		catch (InterruptedException ex)
        		{
                    // Do nothing
        		}
        	}
        	else
        	{
        		obj = m_elements[m_out];
        	}
        }
        if ( m_shutdown)
        	throw new ShutdownException("BufferingQueue shutdown requested");
        
        return obj;
    }
    
    /**
     * Report if the queue is full.
     *
     * @return True if the queue is full, false otherwise.
     */
    public final synchronized boolean isFull()
    {
    	// Full means m_in is one slot behind m_out, circularly. With 16 slots, m_out 0 is full at
    	// m_in 15, and m_out 5 is full at m_in 4.
    	if (m_out == 0)
    	{
    		return m_in == m_elements.length - 1;
    	}
    	
    	return m_in == m_out - 1;
    }
    
    /**
     * Report if the queue is empty.
     *
     * @return True if the queue is empty, false otherwise.
     */
    public final synchronized boolean isEmpty()
    {
        return m_in == m_out;
    }
    
    /**
     * Growth: below 1024 slots the size doubles (16 to 32); below 10240 it grows to 1.5x plus 1
     * (1024 to 1537); beyond that it adds 10240. Elements are moved to the front in order.
     */
    private void resize()
    {
        if (m_resizable)
        {
            int new_size = m_elements.length;
            if (new_size < 1024)
            {
            	new_size *= 2;
            }
            else if (new_size < 10240)
            {
            	new_size = new_size * 3 / 2 + 1;
            }
            else
            {
            	new_size += 10240;
            }
            try
            {
                Object []els = new Object[new_size];
                if (m_in == m_out)
                {
                	m_in = 0;
                	m_out = 0;
                }
                else if (m_in > m_out)
                {
                	int len = m_in - m_out;
                	System.arraycopy(m_elements, m_out, els, 0, len);
                	m_in = len;
                	m_out = 0;
                }
                else
                {
                	// Wrapped contents: the tail from m_out to the end is copied first, then the
                	// head up to m_in. With 16 slots, m_out 10 and m_in 9, this copies 6 then 9,
                	// leaving m_in at 15.
                	int len = m_elements.length - m_out;
                	System.arraycopy(m_elements, m_out, els, 0, len);
                	System.arraycopy(m_elements, 0, els, len, m_in);
                	m_in += len;
                	m_out = 0;
                }
                m_elements = els;
            }
            catch (OutOfMemoryError ex)
            {
            	// If allocation fails, the queue becomes fixed-size, and put then waits for space.
            	m_resizable = false;
            }
        }
    }
    
    /**
     * Terminate the queue and release the blocked threads.
     */
    public void shutdown()
    {
    	// The flag is set first so that waiters woken below exit their loops. Queued elements are
    	// discarded, not delivered.
    	m_shutdown = true;
    	synchronized (this)
    	{
    		while(m_out != m_in)
    		{
    			m_elements[m_out++] = null;
            	if (m_out == m_elements.length)
            	{
            		m_out = 0;
            	}
    		}
        	notifyAll();
    	}
    }
}
