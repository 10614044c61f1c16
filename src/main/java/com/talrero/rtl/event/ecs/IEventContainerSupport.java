package com.talrero.rtl.event.ecs;

/**
 * Instance of this interface can be retrieved via ECS.getECS()
 */
public interface IEventContainerSupport {

    /**
     * Returns whether event container is clustered or non-clustered
     *
     * @return true if event container is clustered; false otherwise.
     */
    public boolean isClustered();

    /**
     * Interface reserved for accessing/loading event classes
     */
    public IObjectSupport getObject();

    /**
     * Interface reserved for accessing event container's java messaging service
     */
    public IJMSSupport getJMS();

    /**
     * Interface reserved for type safe access to XML document (DOMDocument, <code>org.w3c.dom.Document</code>)
     */
    public IXMLSupport getXML();

    /**
     * Interface reserved for log support.
     */
    public ILogSupport getLog();

    /**
     * Interface reserved for accessing event container's shutdown services
     */
    public IShutdownSupport getShutdown();

    /**
     * Interface reserved for accessing event container's endpoint features
     */
    public IEndpointSupport getEndpoint();

    /**
     * Interface reserved for accessing event container's perf features
     */
    public IPerfSupport getPerfSupport();

    /**
     * Thread Local Storage support
     */
    public Object getThreadLocalStorage(String storeName);

}
