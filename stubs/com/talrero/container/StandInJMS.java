/*
 * STAND-IN for the container's JMS support. It hands on to ActiveMQ, connecting to the URL in the
 * system property ecs.jms.url; by default an in-process broker.
 */
package com.talrero.container;

import com.talrero.rtl.event.ecs.IJMSSupport;

import java.io.Serializable;
import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

class StandInJMS implements IJMSSupport
{
    static final String DEFAULT_URL = "vm://localhost?broker.persistent=false";

    @Override
    public IJMSTopic createTopic(String parname, boolean nolocal)
    { return new JMSObject(parname, true, nolocal); }

    @Override
    public IJMSQueue createQueue(String parname)
    { return new JMSObject(parname, false, false); }

    /**
     * A topic or a queue on a connection of its own; it fails with an IllegalStateException when
     * the broker can't be reached.
     */
    private static class JMSObject implements IJMSTopic, IJMSQueue
    {
        private final boolean m_nolocal;
        private Connection m_connection;
        private Session m_session;
        private Destination m_destination;
        private MessageProducer m_producer;
        private Session m_consumerSession;

        JMSObject(String name, boolean topic, boolean nolocal)
        {
            m_nolocal = nolocal;
            String url = System.getProperty("ecs.jms.url", DEFAULT_URL);
            try
            {
                ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(url);
                // object messages carry the project's classes and the JDK's
                factory.setTrustedPackages(Arrays.asList("com.talrero", "java.lang", "java.util", "java.rmi"));
                m_connection = factory.createConnection();
                m_connection.start();
                m_session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                m_destination = topic ? m_session.createTopic(name) : m_session.createQueue(name);
                m_producer = m_session.createProducer(m_destination);
            }
            catch (JMSException ex)
            {
                close();
                throw new IllegalStateException("Cannot reach the JMS broker at " + url, ex);
            }
        }

        @Override
        public synchronized void subscribe(MessageListener listener) throws JMSException
        {
            unsubscribe(listener);
            m_consumerSession = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = m_consumerSession.createConsumer(m_destination, null, m_nolocal);
            consumer.setMessageListener(listener);
        }

        @Override
        public synchronized void unsubscribe(MessageListener listener)
        {
            if (m_consumerSession != null)
            {
                try
                { m_consumerSession.close(); }
                catch (JMSException ex)
                { /* the connection is gone already */ }
                m_consumerSession = null;
            }
        }

        @Override
        public Message createObjectMessage(Serializable serializable) throws JMSException
        { return m_session.createObjectMessage(serializable); }

        @Override
        public void publish(Message message) throws JMSException
        { m_producer.send(message); }

        @Override
        public void close()
        {
            if (m_connection != null)
            {
                try
                { m_connection.close(); }
                catch (JMSException ex)
                { /* the connection is gone already */ }
            }
        }
    }
}
