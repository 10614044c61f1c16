package com.talrero.rtl.event.ecs;

/**
 * Instance of this interface can be retrieved via ECS.getECS().getObject().
 */
public interface IObjectSupport {
    /**
     * Saves <code>Object</code> to byte array
     */
    public byte[] save(Object object);

    /**
     * Loads object from given <code>byte[]</code>
     */
    public Object load(byte[] object);

    /**
     * Loads object from given <code>byte[]</code>, classLoaderName selects the class loader to be used
     */
    public Object load(byte[] object, String classLoaderName);

    /**
     * Loads class by name
     */
    Class<?> getClass(String className) throws ClassNotFoundException;
}
