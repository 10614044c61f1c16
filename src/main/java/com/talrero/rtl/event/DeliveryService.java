package com.talrero.rtl.event;

import com.talrero.rtl.event.ecs.ECS;
import com.talrero.rtl.event.ecs.IEventContainerSupport;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Event delivery coordinator.
 */
public class DeliveryService {
    /**
     * Lazily created singleton, built under the class lock in getInstance; Event grabs it when its
     * class is initialised.
     */
    private static DeliveryService s_mySelf = null;
    private static String s_clusterId = null;
    private Suppressor m_suppressor = null;

    private EventDeliverer m_asynchDeliverer = null;
    private Set<EventDeliverer> m_remoteDeliverers = null;
    private QueueDeliverer m_queueDeliverer = null;
    private EventDeliverer m_synchDeliverer = null;
    private EventBatchProcessor m_eventBatch = EventBatchProcessor.INSTANCE;

    private boolean m_RemoteServicesRunning = false;
    private String config_file;

    private ReestablishConnectionRunner m_reconnectInitJms;
    /**
     * One-thread scheduler that only runs the JMS reconnect task; shutdown() stops it.
     */
    private ScheduledExecutorService schService = Executors
	    .newScheduledThreadPool(1);
    private ScheduledFuture<?> reconnectSchFuture;

    private DeliveryService() {
	// Concurrent, since deliverAsync and the reconnect task iterate it while start and stop change it.
	m_remoteDeliverers = ConcurrentHashMap.newKeySet();
	m_asynchDeliverer = new AsynchronousDeliverer();
	m_synchDeliverer = new SynchronousDeliverer();
	m_queueDeliverer = new QueueDeliverer();
	m_reconnectInitJms = new ReestablishConnectionRunner();
    }

    /**
     * Retries JMS setup on every RemoteDeliverer and every event queue, and only when clustered.
     * Once all succeed it clears started and cancels its own schedule, so a later retryInitJMS can
     * start a new one.
     */
    private class ReestablishConnectionRunner implements Runnable {
	/**
	 * Volatile because the scheduler thread writes it and retryInitJMS callers read it.
	 */
	private volatile boolean started = false;

	@Override
	public void run() {
	    if (isMwsClustered()) {
		// Any failure leaves the task scheduled, so the whole set is retried on the next period.
		boolean success = true;
		for (EventDeliverer deliverer : m_remoteDeliverers) {
		    if (deliverer instanceof RemoteDeliverer) {
			if (!((RemoteDeliverer) deliverer).initJMS(true)) {
			    success = false;
			    break;
			}
		    }
		}
		for (QueueDeliverer.EventQueue queue : m_queueDeliverer.getQueues()) {
		    if (!queue.initJMS(true)) {
			success = false;
			break;
		    }
		}
		if (success) {
		    // retryInitJMS holds this lock until it has assigned the future and set started.
		    synchronized (DeliveryService.this) {
			started = false;
			reconnectSchFuture.cancel(true);
		    }
		}
	    }
	}
    }

    /**
     * Gets instance of delivery service.
     * 
     * @return an instance of delivery service
     */
    public static synchronized DeliveryService getInstance() {
	if (s_mySelf == null) {
	    s_mySelf = new DeliveryService();
	}
	return s_mySelf;
    }

    /**
     * Detects whether server is part of a cluster or not.
     * 
     * @return true if product is in a cluster else false
     */
    private boolean isMwsClustered() {
	boolean isClustered = false;
	IEventContainerSupport ecs = ECS.getECS();
	if (ecs != null) {
	    isClustered = ecs.isClustered();
	}
	return isClustered;
    }

    /**
     * Raise event.
     * 
     * @param ev
     *            the event
     */
    void raise(IEvent ev) {
	// m_suppressor stays null unless the config held suppression rules; suppressed events reach no
	// deliverer at all.
	if (m_suppressor != null && m_suppressor.suppress(ev)) {
	    if (ECS.getECS() != null && ECS.getECS().getLog().hasDebugPriority()) {
		ECS.getECS().getLog().debug("Suppressed event " + ev);
	    }
	} else {
	    if (ECS.getECS() != null && ECS.getECS().getLog().hasDebugPriority()) {
		ECS.getECS().getLog().debug("Raising event " + ev);
	    }

	    // The synchronous deliverer gets every unsuppressed event at once, even one the batch
	    // takes; only async, remote and queue delivery are deferred.
	    m_synchDeliverer.add(ev); // add to synchronous queue
	    // Check here for event batching
	    boolean isPublished = false;
	    if (m_eventBatch.isEnabled()) {
		isPublished = m_eventBatch.add(ev);
	    }
	    // add returns true only when the event went into this thread's batch; it is then sent
	    // later through deliverAsync by the batch processor.
	    if (!isPublished) {
		deliverAsync(ev);
	    }
	}
    }

    /**
     * Local asynchronous delivery always happens; remote and queue delivery only when clustered.
     * Also the entry point for batched events.
     */
    void deliverAsync(IEvent ev) {
	m_asynchDeliverer.add(ev); // add to asynchronous queue
	if (isMwsClustered()) {
	    // send the event to the remote deliverers and the queue deliverer
	    for (EventDeliverer deliverer : m_remoteDeliverers)
		deliverer.add(ev);
	    m_queueDeliverer.add(ev);
	}

    }

    /**
     * Add remote event into synchronous queue.
     * 
     * @param ev
     *            the event
     */
    void raiseRemoteEvent(IEvent ev) {
	// Remote events are dropped when not clustered. They are never passed to the remote or queue
	// deliverers, so they are not sent out again.
	if (isMwsClustered()) {
	    if (ECS.getECS() != null
		    && ECS.getECS().getLog().hasDebugPriority()) {
		ECS.getECS().getLog()
		.debug("Raising remote event " + ev + " from " + ev.getVMID());
	    }

	    m_synchDeliverer.add(ev); // Add to synchronous queue
	    m_asynchDeliverer.add(ev); // Add to asynchronous queue
	}
    }

    /**
     * Add new asynchronous listener.
     * 
     * @param listener
     *            the listener
     */
    void addListener(EvListener listener) {
	m_asynchDeliverer.add(listener);
	if (ECS.getECS() != null && ECS.getECS().getLog().hasDebugPriority()) {
	    ECS.getECS().getLog().debug("Added asynchronous listener " + listener);
	}
    }

    /**
     * Add new synchronous listener.
     * 
     * @param listener
     *            the listener
     */
    void addSynchronousListener(EvListener listener) {
	m_synchDeliverer.add(listener);
	if (ECS.getECS() != null && ECS.getECS().getLog().hasDebugPriority()) {
	    ECS.getECS().getLog().debug("Added synchronous listener " + listener);
	}
    }

    /**
     * Add new queue listener.
     * 
     * @param listener
     *            the listener
     */
    void addQueueListener(EvListener listener) {

	// Queue listeners are only registered, and only removed, while clustered.
	if (isMwsClustered()) {
	    m_queueDeliverer.add(listener);
	    if (ECS.getECS() != null
		    && ECS.getECS().getLog().hasDebugPriority()) {
		ECS.getECS().getLog().debug("Added queue listener " + listener);
	    }
	}
    }

    /**
     * Remove existing asynchronous listener.
     * 
     * @param listener
     *            the listener
     */
    void removeListener(EvListener listener) {
	m_asynchDeliverer.remove(listener);
	if (ECS.getECS() != null && ECS.getECS().getLog().hasDebugPriority()) {
	    ECS.getECS().getLog().debug("Removed asynchronous listener " + listener);
	}
    }

    /**
     * Remove existing synchronous listener. 
     * 
     * @param listener
     *            the listener
     */
    void removeSynchronousListener(EvListener listener) {
	m_synchDeliverer.remove(listener);
	if (ECS.getECS() != null && ECS.getECS().getLog().hasDebugPriority()) {
	    ECS.getECS().getLog().debug("Removed synchronous listener " + listener);
	}
    }

    /**
     * Remove existing queue listener. 
     * 
     * @param listener
     *            the listener
     */
    void removeQueueListener(EvListener listener) {
	if (isMwsClustered()) {
	    m_queueDeliverer.remove(listener);
	    if (ECS.getECS() != null
		    && ECS.getECS().getLog().hasDebugPriority()) {
		ECS.getECS().getLog()
		.debug("Removed queue listener " + listener);
	    }
	}
    }

    /**
     * Start synchronous delivery service.
     * 
     * @param config_file
     *            the configuration file
     */
    public void startLocalSynchronousDelivery(String config_file) {
	// config is null when no file is given or it fails to load.
	Element config = getConfigElement(config_file);
	// load suppressor
	Suppressor suppressor = new Suppressor();
	suppressor.loadConfig(config);
	// An empty suppressor is not kept, so raise skips the check; an earlier non-empty suppressor
	// stays in place.
	if (suppressor.size() != 0) {
	    m_suppressor = suppressor;
	}

	m_synchDeliverer.start(config); // Start synchronous deliverer
	if (ECS.getECS() != null) {
	    ECS.getECS().getLog().info("Started Synchronous Event Delivery");
	}
    }

    /**
     * Read the Batch Events and add it to event batch store
     * 
     * @param config_file
     *            the configuration file
     */
    public void processEventBatch(String config_file) {
	// A null config leaves the previous batch whitelist unchanged, yet batch delivery is still
	// started.
	Element config = getConfigElement(config_file);
	// load batch Event
	m_eventBatch.loadConfig(config);
	m_eventBatch.startBatchDelivery(this);
	if (ECS.getECS() != null) {
	    ECS.getECS().getLog().info("EventBatch processed");
	}
    }

    /**
     * Start asynchronous delivery service.
     * 
     * @param config_file
     *            the configuration file
     */
    public void startLocalAsynchronousDelivery(String config_file) {
	m_asynchDeliverer.start(getConfigElement(config_file));
	if (ECS.getECS() != null) {
	    ECS.getECS().getLog().info("Started Asynchronous Event Delivery");
	}
    }

    /**
     * Start remote delivery service.
     */
    public void startRemoteDelivery() {
	// config_file is only set by startRemoteDelivery(String); until then this only warns.
	if (config_file != null) {
	    // Same lock as stopRemoteDelivery, which guards m_RemoteServicesRunning and the deliverer
	    // set.
	    synchronized (this) {
		if (isMwsClustered() && !m_RemoteServicesRunning) {
		    //
		    // read JMS parameters
		    //
		    Element el = getConfigElement(config_file);
		    //
		    // start remote delivery
		    //
		    NodeList nl = ECS.getECS().getXML()
			    .selectNodeList(el, "RemoteDeliverer");

		    // One deliverer per RemoteDeliverer element, created only when the set is empty;
		    // stopRemoteDelivery clears it so a restart builds fresh ones.
		    if (m_remoteDeliverers.isEmpty()) {
			for (int i = 0; i < nl.getLength(); i++) {
			    EventDeliverer delivererEntry = new RemoteDeliverer(
				    this);
			    delivererEntry.start((Element) nl.item(i));
			    m_remoteDeliverers.add(delivererEntry);
			}
		    }
		    if (ECS.getECS() != null) {
			ECS.getECS().getLog().info("Started Remote Event Delivery");
		    }

		    m_queueDeliverer.start(el);
		    if (ECS.getECS() != null) {
			ECS.getECS().getLog().info("Started Queue Event Delivery");
		    }

		    m_RemoteServicesRunning = true;
		}
	    }
	} else {
	    if (ECS.getECS() != null) {
		ECS.getECS()
		.getLog()
		.warn("Attempted to start remote delivery, but 'eventService.xml' not loaded'yet.");
	    }
	}
    }

    /**
     * @return true if the configuration file has been set
     */
    public boolean isConfigLoaded() {
	return (config_file != null);
    }

    /**
     * Sets the configuration file used by remote delivery.
     * 
     * @param config_file
     *            the config_file/configuration file
     */
    public void startRemoteDelivery(String config_file) {
	// Only records the file; startRemoteDelivery() does the actual start.
	this.config_file = config_file;
    }

    /**
     *
     * Stop remote delivery service and JMS connection
     *
     */
    public void stopRemoteDelivery() {
	synchronized (this) {
	    if (m_RemoteServicesRunning) {
		// Stop and close remote queue delivery
		m_queueDeliverer.stop();

		// Queue delivery is stopped before the remote deliverers.
		for (EventDeliverer deliverer : m_remoteDeliverers) {
		    deliverer.stop();
		}

		m_remoteDeliverers.clear();
		m_RemoteServicesRunning = false;
	    }
	}
    }

    /**
     * Shutdown event service. <b>Warning:</b> use only at server shutdown. Not
     * thread safe.
     */
    public void shutdown() {
	if (ECS.getECS() != null) {
	    ECS.getECS().getLog().info("Shutting down Event Delivery");
	}
	// Remote delivery goes down before the local deliverers and the batch processor.
	stopRemoteDelivery();

	m_synchDeliverer.stop();
	m_asynchDeliverer.stop();
	m_eventBatch.stopBatchDelivery();
	schService.shutdown();
    }

    /**
     * Returns null when the name is null or the document cannot be loaded; callers pass that null
     * on.
     */
    private static Element getConfigElement(String config_file) {
	if (config_file != null) {
	    Document doc = ECS.getECS().getXML().loadDocument(config_file);
	    if (doc != null) {
		return doc.getDocumentElement();
	    }
	}
	return null;
    }

    /**
     * Get statistics from all event deliverers.
     * 
     * @return the statistics
     */
    public List<DelivererStat> getStats() {
	// Order: async, sync, then remote and queue stats only when clustered.
	List<DelivererStat> stats = m_asynchDeliverer.getDelivererStats();
	stats.addAll(m_synchDeliverer.getDelivererStats());
	if (isMwsClustered()) {
	    for (EventDeliverer deliverer : m_remoteDeliverers) {
		stats.addAll(deliverer.getDelivererStats());
	    }
	    stats.addAll(m_queueDeliverer.getDelivererStats());
	}
	return stats;
    }

    /**
     * Get Event Batch intance for setting the enabling / disabling of batching.
     * 
     * @return EventBatchProcessor the batch control instance
     */
    public EventBatchProcessor getEventBatchProcessor() {
	return m_eventBatch;
    }

    /**
     * Gets the id with an underscore and the cluster id appended.
     * 
     * @param id
     *            the id
     * @return id with an underscore and the cluster id appended
     */
    public static String addClusterIdPrefix(String id) {
	// e.g. id "orders" with cluster id "c1" gives "orders_c1"; a null or empty id, or no cluster
	// id, returns id unchanged.
	if (s_clusterId != null && id != null && !id.equals("")) {
	    return id + "_".concat(s_clusterId);
	}
	return id;
    }

    /**
     * Sets the cluster id.
     * 
     * @param clusterId
     *            the cluster id
     */
    public static void setClusterId(String clusterId) {
	s_clusterId = clusterId;
    }

    /**
     * Schedules at most one repeating reconnect task, run at once and then every 20 seconds until
     * it succeeds.
     */
    public synchronized void retryInitJMS() {
	if (!m_reconnectInitJms.started) {
	    reconnectSchFuture = schService.scheduleAtFixedRate(
		    m_reconnectInitJms, 0, 20, TimeUnit.SECONDS);
	    m_reconnectInitJms.started = true;
	}
    }
}
