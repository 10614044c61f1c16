package com.talrero.rtl.event.ecs;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Instance of this interface can be retrieved via ECS.getECS().getJMS()
 */
public interface IJMSSupport {
    /**
     * Container specific messaging destination (topic or queue)
     */
    public interface IJMSObject {
        /**
         * Sets javax.jms.MessageListener of the IJMSObject
         */
        public void subscribe(MessageListener listener) throws JMSException;

        /**
         * Removes javax.jms.MessageListener of the IJMSObject
         */
        public void unsubscribe(MessageListener listener);

        /**
         * Creates container specific instance of javax.jms.Message from Serializable
         */
        public Message createObjectMessage(Serializable serializable) throws JMSException;

        /**
         * Sends container specific instance of javax.jms.Message
         */
        public void publish(Message message) throws JMSException;

        /**
         * Closes the IJMSObject
         */
        public void close();
    }

    /**
     * Container specific queue, subtype of IJMSObject
     */
    public interface IJMSQueue extends IJMSObject { }

    /**
     * Container specific topic, subtype of IJMSObject
     */
    public interface IJMSTopic extends IJMSObject { }

    /**
     * Method is intended as a replacement of {@link IJMSSupport#createTopic(java.lang.String, boolean) }
     * for better error handling.
     * Implementations may check if the topic exists and whether its configuration matches.
     * By default it delegates to {@link IJMSSupport#createTopic(java.lang.String, boolean) }.
     * @param name The name of the topic.
     * @param nolocal whether subscriber can or cannot receive messages sent by publisher.
     * @param skipValidationAndLogging If true, then validation and logging will not attempted  
     */
    default public IJMSTopic createTopic(String name, boolean nolocal, boolean skipValidationAndLogging) {
        // The default ignores skipValidationAndLogging and forwards to the two-argument
        // createTopic. An implementation that only provides that method therefore behaves the same
        // whichever flag is passed. To add the existence and configuration checks described above,
        // override this overload.
        return createTopic(name, nolocal);
    }

    /**
     * Creates a container specific IJMSTopic with the given name (parname)
     */
    public IJMSTopic createTopic(String parname, boolean nolocal);

    /**
     * Method is intended as a replacement of {@link IJMSSupport#createQueue(java.lang.String) }
     * for better error handling.
     * Implementations may check if the queue exists and whether its configuration matches.
     * By default it delegates to {@link IJMSSupport#createQueue(java.lang.String) }.
     * @param name The name of the queue.
     * @param skipValidationAndLogging If true, then validation and logging will not attempted.
     */
    default public IJMSQueue createQueue(String name, boolean skipValidationAndLogging) {
        // Same pattern as createTopic: the flag is ignored and the call goes to the one-argument
        // createQueue. A container that wants queue validation or logging must override this
        // overload, because callers of the short form never reach it.
        return createQueue(name);
    }

    /**
     * Creates a container specific IJMSQueue with the given name (parname)
     */
    public IJMSQueue createQueue(String parname);

}
