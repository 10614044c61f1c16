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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the container's part: hands in the stand-in container, starts delivery from the config
 * file given as first argument, registers listeners, raises one GreetingEvent for each further
 * argument and one HeartbeatEvent, prints the statistics and shuts down.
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
        DeliveryService service = DeliveryService.getInstance();
        service.startLocalSynchronousDelivery(config);
        service.startLocalAsynchronousDelivery(config);
        service.processEventBatch(config);

        // each greeting reaches two listeners, and so does the heartbeat
        s_deliveries = new CountDownLatch(2 * Math.max(args.length - 1, 0) + 2);
        CAFEvent.add((ICAFEvent.IListener)event -> print("CAF asynchronous listener", event), GreetingEvent.class);
        CAFEvent.add((ICAFEvent.ISynchronousListener)event -> print("CAF synchronous listener", event), GreetingEvent.class);
        IHeartbeatEvent.Listeners.add(event -> print("heartbeat listener", event));
        IHeartbeatEvent.Listeners.instantiateOnEvent(HeartbeatPrinter.class);

        for (int i = 1; i < args.length; i++)
        { new GreetingEvent(args[i]).raise(); }
        new HeartbeatEvent().raise();
        s_deliveries.await(5, TimeUnit.SECONDS);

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
