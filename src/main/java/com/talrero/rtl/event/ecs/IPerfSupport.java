package com.talrero.rtl.event.ecs;

/**
 * Instance of this interface could be retrieved via ECS.getECS().getPerfSupport().
 * Container *could* implement support for this feature.
 * Feature provides extensive perf. monitoring capabilities.
 */
public interface IPerfSupport {
    /**
     * Initialize perf (consuming) action
     */
    public Object actionInit(String title, String category);

    /**
     * Start specific action (in action in the context of call)
     */
    public void actionStart(Object perfAction);

    /**
     * End specific action (in action in the context of call)
     */
    public void actionEnd(Object perfAction);
}
