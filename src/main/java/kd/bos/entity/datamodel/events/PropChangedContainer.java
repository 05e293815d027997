package kd.bos.entity.datamodel.events;

/**
 * Holds back property-changed events: while suspended, the events raised are queued, and resume
 * fires them in order.
 */
public interface PropChangedContainer {

    boolean isSuspend();

    void suspend();

    /**
     * Ends the suspension and fires the queued events.
     */
    void resume();

    /**
     * Queues the event while suspended, fires it otherwise.
     */
    void raise(PropertyChangedArgs e);
}
