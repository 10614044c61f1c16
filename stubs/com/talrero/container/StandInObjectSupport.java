/*
 * STAND-IN for the container's object support: plain Java serialization.
 */
package com.talrero.container;

import com.talrero.rtl.event.ecs.IObjectSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

class StandInObjectSupport implements IObjectSupport
{
    @Override
    public byte[] save(Object object)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(object);
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException("Cannot save " + object, ex);
        }
        return bytes.toByteArray();
    }

    @Override
    public Object load(byte[] object)
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(object))
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    try
                    { return StandInObjectSupport.this.getClass(desc.getName()); }
                    catch (ClassNotFoundException ex)
                    { return super.resolveClass(desc); }
                }
            })
        {
            return in.readObject();
        }
        catch (IOException | ClassNotFoundException ex)
        {
            throw new IllegalArgumentException("Cannot load object", ex);
        }
    }

    /**
     * The stand-in has one class loader, so the name is not used.
     */
    @Override
    public Object load(byte[] object, String classLoaderName)
    { return load(object); }

    @Override
    public Class<?> getClass(String className) throws ClassNotFoundException
    { return Class.forName(className, true, Thread.currentThread().getContextClassLoader()); }
}
