/*
 * STAND-IN for the server container that loads the event subsystem. The container is not
 * rebuilt: this plain class only lets the library run, doing the work with the JDK.
 */
package com.talrero.container;

import com.talrero.rtl.event.ecs.IEndpointSupport;
import com.talrero.rtl.event.ecs.IEventContainerSupport;
import com.talrero.rtl.event.ecs.IJMSSupport;
import com.talrero.rtl.event.ecs.ILogSupport;
import com.talrero.rtl.event.ecs.IObjectSupport;
import com.talrero.rtl.event.ecs.IPerfSupport;
import com.talrero.rtl.event.ecs.IShutdownSupport;
import com.talrero.rtl.event.ecs.IXMLSupport;

import java.util.HashMap;
import java.util.Map;

/**
 * What the container hands in through ECS.setECS. Settings: the system properties
 * ecs.clustered and ecs.debug (both default false), and ecs.jms.url (see StandInJMS).
 */
public class StandInContainer implements IEventContainerSupport
{
    private final IObjectSupport m_object = new StandInObjectSupport();
    private final IJMSSupport m_jms = new StandInJMS();
    private final IXMLSupport m_xml = new StandInXMLSupport();
    private final ILogSupport m_log = new StandInLog();
    private final IShutdownSupport m_shutdown = (thread, priority) -> Runtime.getRuntime().addShutdownHook(thread);
    private final ThreadLocal<Map<String, Object>> m_threadLocalStorage = ThreadLocal.withInitial(HashMap::new);

    @Override
    public boolean isClustered()
    { return Boolean.getBoolean("ecs.clustered"); }

    @Override
    public IObjectSupport getObject()
    { return m_object; }

    @Override
    public IJMSSupport getJMS()
    { return m_jms; }

    @Override
    public IXMLSupport getXML()
    { return m_xml; }

    @Override
    public ILogSupport getLog()
    { return m_log; }

    @Override
    public IShutdownSupport getShutdown()
    { return m_shutdown; }

    @Override
    public IEndpointSupport getEndpoint()
    { return null; }

    @Override
    public IPerfSupport getPerfSupport()
    { return null; }

    @Override
    public Object getThreadLocalStorage(String storeName)
    { return m_threadLocalStorage.get().get(storeName); }

    /**
     * Fills the calling thread's storage, as the container does for a request.
     */
    public void setThreadLocalStorage(String storeName, Object value)
    { m_threadLocalStorage.get().put(storeName, value); }
}
