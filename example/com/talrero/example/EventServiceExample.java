package com.talrero.example;

import com.talrero.caf.event.ICAFEvent;
import com.talrero.caf.event.impl.CAFEvent;
import com.talrero.container.StandInContainer;
import com.talrero.rtl.event.DelivererStat;
import com.talrero.rtl.event.DeliveryService;
import com.talrero.rtl.event.HeartbeatEvent;
import com.talrero.rtl.event.IEvent;
import com.talrero.rtl.event.IHeartbeatEvent;
import com.talrero.rtl.event.ecs.ECS;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the container's part: hands in the stand-in container, starts delivery from the config
 * file given as first argument (remote and queue delivery too when clustered), registers
 * listeners, raises one GreetingEvent for each further argument and one HeartbeatEvent, waits
 * the seconds of a --wait=N argument, prints the statistics and shuts down.
 */
public class EventServiceExample
{
    /**
     * The example's own CAF event, carrying a text.
     */
    public static class GreetingEvent extends CAFEvent
    {
        private static final long serialVersionUID = 1L;

        private final String m_text;

        public GreetingEvent(String text)
        { m_text = text; }

        public String getText()
        { return m_text; }
    }

    /**
     * Registered as a class: a new instance is made for each heartbeat.
     */
    public static class HeartbeatPrinter implements IHeartbeatEvent.IListener
    {
        @Override
        public void onEvent(IHeartbeatEvent event)
        { print("heartbeat class listener", event); }
    }

    private static CountDownLatch s_deliveries;

    public static void main(String[] args) throws InterruptedException
    {
        ECS.setECS(new StandInContainer());
        String config = args.length > 0 ? args[0] : null;
        List<String> texts = new ArrayList<String>();
        int waitSeconds = 0;
        for (int i = 1; i < args.length; i++)
        {
            if (args[i].startsWith("--wait="))
            { waitSeconds = Integer.parseInt(args[i].substring("--wait=".length())); }
            else
            { texts.add(args[i]); }
        }
        boolean clustered = ECS.getECS().isClustered();
        DeliveryService service = DeliveryService.getInstance();
        service.startLocalSynchronousDelivery(config);
        service.startLocalAsynchronousDelivery(config);
        service.processEventBatch(config);
        if (clustered)
        {
            service.startRemoteDelivery(config);
            service.startRemoteDelivery();
            CAFEvent.addQueueListener((ICAFEvent.IListener)event -> print("CAF queue listener", event), GreetingEvent.class);
        }

        // each greeting reaches two listeners (three when clustered), the heartbeat two
        s_deliveries = new CountDownLatch((clustered ? 3 : 2) * texts.size() + 2);
        CAFEvent.add((ICAFEvent.IListener)event -> print("CAF asynchronous listener", event), GreetingEvent.class);
        CAFEvent.add((ICAFEvent.ISynchronousListener)event -> print("CAF synchronous listener", event), GreetingEvent.class);
        IHeartbeatEvent.Listeners.add(event -> print("heartbeat listener", event));
        IHeartbeatEvent.Listeners.instantiateOnEvent(HeartbeatPrinter.class);

        for (String text : texts)
        { new GreetingEvent(text).raise(); }
        new HeartbeatEvent().raise();
        s_deliveries.await(5, TimeUnit.SECONDS);
        // lets another node send to this one
        Thread.sleep(waitSeconds * 1000L);

        for (DelivererStat stat : service.getStats())
        {
            System.out.println("deliverer " + stat.getName() + ", type " + stat.getType() + ", count " + stat.getCount());
            if (stat.getListeners() != null)
            {
                for (DelivererStat.ListenerStat listener : stat.getListeners())
                {
                    if (listener != null)
                    { System.out.println("  listener " + listener.getName() + ", event " + listener.getEventName() + ", count " + listener.getCount()); }
                }
            }
        }
        service.shutdown();
    }

    private static void print(String listener, IEvent event)
    {
        String what = event instanceof GreetingEvent ? "text " + ((GreetingEvent)event).getText()
            : "sequence " + ((IHeartbeatEvent)event).getSequenceNumber();
        System.out.println(listener + " [" + Thread.currentThread().getName() + "]: " + what + ", local " + event.isLocalEvent());
        s_deliveries.countDown();
    }
}
