/*
 * Collects events raised on a thread into a per-thread batch and later hands them to the delivery
 * service on a thread pool. After a thread calls setBatchEnabled(true), DeliveryService.raise
 * offers each event to add, which keeps those matching the whitelist read by loadConfig. submit
 * queues the thread's batch to the pool, where processBatch calls deliverAsync on each event. The
 * whitelist, pool and delivery service are shared by all threads, while the enabled flag and batch
 * are per thread.
 */
package com.talrero.rtl.event;

import com.talrero.caf.common.thread.NamedThreadFactory;
import com.talrero.rtl.event.ecs.ECS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public enum EventBatchProcessor {

    INSTANCE;

    // whitelist of events which are required to be batched
    private List<Class<?>> m_batchEventList = null;
    private static DeliveryService s_deliveryService = null;
    private ExecutorService m_batchExecutorService = null;
    private boolean m_started = false ;

    // track state i.e. if enabled for a thread
    private static ThreadLocal<Boolean> s_batchEnabled = new ThreadLocal<Boolean>() {
	@Override
	protected Boolean initialValue() {
	    return Boolean.FALSE;
	}
    };

    // track events for given thread
    private static ThreadLocal<EventBatch> s_currentBatch = new ThreadLocal<EventBatch>() {
	@Override
	protected EventBatch initialValue() {
	    return new EventBatch();
	}
    };

    void loadConfig(Element config) {
	List<Class<?>> eventList = new ArrayList<Class<?>>();
	// A null config returns before assigning, and a config naming no loadable class also leaves
	// the field unchanged, so an earlier whitelist stays in effect.
	if (config == null) return;
	
	NodeList event_nodes = ECS.getECS().getXML().selectNodeList(config, "BatchEvents/Event");
	for (int i = 0; i < event_nodes.getLength(); ++i) {
	    Element e_node = (Element) event_nodes.item(i);
	    String ev_name = ECS.getECS().getXML().getStringProperty(e_node, "name");
	    if ((ev_name != null) && (ev_name.length() != 0)) {
		try {
		    // A name that fails to resolve is logged and skipped, and the remaining names still
		    // load.
		    Class<?> cls = ECS.getECS().getObject().getClass(ev_name);
		    eventList.add(cls);
		} catch (Exception ex) {
		    ECS.getECS().getLog().warn("Can not Batch " + ev_name + ", exception: " + ex.getMessage(), ex);
		}
	    }
	}
	if (eventList != null && !eventList.isEmpty()) {
	    m_batchEventList = Collections.unmodifiableList(eventList);
	}
    }

    boolean add(IEvent event) {
	// Returning false makes DeliveryService.raise deliver the event asynchronously right away.
	if (m_batchEventList == null || m_batchEventList.isEmpty()) {
	    return false;
	}
	if (isEnabled()) {
	    EventBatch currentBatch = getCurrentEventBatch();
	    if (currentBatch == null){
		currentBatch = new EventBatch();
		setLocalEventBatch(currentBatch);
	    }
	    // The event is kept if it is an instance of any listed class, so subclasses of a listed
	    // class also match.
	    for (Class<?> cls : m_batchEventList) {
		if (cls.isInstance(event)) {
		    // Events which match the event whitelist and are part
		    // of batching are added to the batch
		    currentBatch.addEvent(event);
		    return true;
		}
	    }
	}
	return false;
    }
    
    void startBatchDelivery(DeliveryService deliveryService) {
	// The pool of an earlier start ends once it has run the batches it holds.
	if (m_batchExecutorService != null) {
	    m_batchExecutorService.shutdown();
	}
	// With an unbounded work queue, ThreadPoolExecutor adds threads beyond the core size only when
	// the queue is full, so this pool runs at most 4 threads.
	m_batchExecutorService = new MWSAwareThreadPoolExecutor(4, 8, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("MWS Async EventBatch Deliverer"));
	s_deliveryService = deliveryService;
	m_started = true ;
    }
    
    void stopBatchDelivery() {
	// Batches already submitted are handed to the delivery service first, for up to 10 seconds;
	// after this, submit returns without delivering anything.
	if (m_batchExecutorService != null) {
	    m_batchExecutorService.shutdown();
	    try {
		m_batchExecutorService.awaitTermination(10000, TimeUnit.MILLISECONDS);
	    } catch (InterruptedException e) {
	    }
	}
	m_batchExecutorService = null;
	s_deliveryService = null;
	m_started = false ;
    }
    
    public void submit() {
	// Before startBatchDelivery, or after stopBatchDelivery, this returns before
	// cleanUpThreadLocal, so the thread keeps its batch and enabled flag.
	if ((m_batchExecutorService==null)||(!m_started)){
	    return;
	} 
	EventBatch currentBatch = getCurrentEventBatch();
	if(currentBatch != null) {
	    // toList copies the batch in first-add order with repeats of the same event dropped, so
	    // adding A, B, A gives [A, B].
	    final List<IEvent> eventBatch = currentBatch.toList();
	    if (!eventBatch.isEmpty()) {
		m_batchExecutorService.submit(new Runnable(){
		    @Override
		    public void run() {
			processBatch(eventBatch);
		    }
		});
	    }
	}
	// Clearing both thread locals turns batching off for this thread until setBatchEnabled(true)
	// is called again, because isEnabled then falls back to the initial FALSE.
	cleanUpThreadLocal();
    }
    
    public void processBatch(List<IEvent> events) {
	ECS.getECS().getLog().debug("Event Batch size "+events.size());
	int i=0;
	for (IEvent event : events) {
	    ECS.getECS().getLog().debug("Firing event:# " + (++i)+ " :: " + event.toString());
	    // Only the asynchronous path is used here, since raise already queued the event to the
	    // synchronous deliverer before batching it.
	    s_deliveryService.deliverAsync(event);
	}
	
    }
    
    static class MWSAwareThreadPoolExecutor extends ThreadPoolExecutor {

	MWSAwareThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
		long keepAliveTime, TimeUnit unit,
		BlockingQueue<Runnable> workQueue,
		RejectedExecutionHandler handler) {
	    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
	}

	public MWSAwareThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
		long keepAliveTime, TimeUnit unit,
		BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
		RejectedExecutionHandler handler) {
	    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
		    threadFactory, handler);
	}

	public MWSAwareThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
		long keepAliveTime, TimeUnit unit,
		BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
	    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
		    threadFactory);
	}

	/**
	 * Both hooks only delegate to ThreadPoolExecutor, so the pool behaves as a plain one.
	 */
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
	    super.afterExecute(r, t);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
	    super.beforeExecute(t, r);
	}
    }

    /*
     * Thread local storage.
     */

    private static EventBatch getCurrentEventBatch(){
	// The initial value of s_currentBatch gives each thread a fresh empty batch on its first get
	// and again after remove.
	return getLocalEventBatch().get();		    
    }
    
    private static ThreadLocal<EventBatch> getLocalEventBatch(){
	if(s_currentBatch==null){
	    s_currentBatch = new ThreadLocal<EventBatch>();
	}
	return s_currentBatch;
    }
    
    private static void setLocalEventBatch(EventBatch batch){
	getLocalEventBatch().set(batch);
    }
    
    public boolean isEnabled() {
	return getLocalBatchEnabled().get();
    }
    
    private static ThreadLocal<Boolean> getLocalBatchEnabled(){
	if(s_batchEnabled==null){
	    s_batchEnabled = new ThreadLocal<Boolean>();
	}
	return s_batchEnabled;    
    }
    
    public void setBatchEnabled(boolean batchEnabled) {
	// Any batch not yet submitted on this thread is discarded first, whether batching is being
	// turned on or off.
	cleanUpThreadLocal();
	//ALWAYS HAVE NON-NULL 
        getLocalBatchEnabled().set((batchEnabled)?Boolean.TRUE:Boolean.FALSE);
    }

    private void cleanUpThreadLocal() {
	getLocalEventBatch().remove();
	getLocalBatchEnabled().remove();
    } 
}
