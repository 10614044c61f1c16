/*
 * Serializable carrier for a CAF event: the constructor saves the event to bytes through the ECS
 * object support and keeps its web-app ID. The live event is held only in a transient field. After
 * deserialization that field is null, so getObject reloads the event from the bytes with the
 * web-app ID and caches it. The constructor needs ECS.getECS() to be non-null.
 */
package com.talrero.caf.event.impl;

import com.talrero.caf.event.ICAFEvent;
import com.talrero.rtl.event.ecs.ECS;
import com.talrero.rtl.event.ecs.IObjectSupport;

import java.io.Serializable;

public class CAFEventShroud implements Serializable
{
    private static final long serialVersionUID = 6308357917017273496L;

    private transient ICAFEvent cafEvent;
    private byte[] serializedEvent;
    private String webAppID;

    public CAFEventShroud(ICAFEvent cafEvent)
    {
        this.cafEvent = cafEvent;

        this.webAppID = cafEvent.getWebAppID();

        IObjectSupport objectSupport = ECS.getECS().getObject();

        this.serializedEvent = objectSupport.save(cafEvent);
    }

    public ICAFEvent getObject()
    {
        if(cafEvent == null)
        {
            IObjectSupport objectSupport = ECS.getECS().getObject();

            this.cafEvent = (ICAFEvent)objectSupport.load(this.serializedEvent, this.webAppID);
        }

        return cafEvent;
    }


}
