package com.talrero.rtl.event.ecs;

/**
 * Instance of this interface can be retrieved via ECS.getECS().getEndpoint().
 * Container must implement support for this feature.
 */
public interface IEndpointSupport {
    /**
     * Provides title of implementation
     */
    public String getTitle();
    
    /**
     * Provides Web Server URL to be used by web module 
     */
    public String getWebServerURL();
    
    /**
     * Provides access to property 
     */
    public String getProperty(Object context, String name);
}
