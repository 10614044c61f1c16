package com.talrero.rtl.event.ecs;

/**
 * The ECS class takes care of adapting the plugin to the container.
 */
public class ECS { 

    private static IEventContainerSupport eventContainerSupport;

    private ECS() { }

    /**
     * Returns null until setECS has been called; ServiceTime dereferences this result without
     * checking it.
     */
    public static IEventContainerSupport getECS() { return ECS.eventContainerSupport; }
    
    public static void setECS( IEventContainerSupport ecs) {
        ECS.eventContainerSupport = ecs;
    }
}
