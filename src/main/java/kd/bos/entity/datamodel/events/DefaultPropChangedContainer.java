/*
 * Queues property-changed events while suspended and replays them through the proxy on resume, in
 * the order they were raised; when not suspended, raise fires each event at once.
 */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;

/**
 * The model's property-changed container: it fires the events through the model's event proxy.
 */
public class DefaultPropChangedContainer implements PropChangedContainer {
    private final ModelEventProxy proxy;
    private final List<PropertyChangedArgs> queue = new ArrayList<>();
    private boolean suspend;

    public DefaultPropChangedContainer(AbstractFormDataModel model, ModelEventProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean isSuspend() {
        return suspend;
    }

    @Override
    public void suspend() {
        suspend = true;
    }

    @Override
    public void resume() {
        // Cleared before the replay, so an event a listener raises during the replay fires at once
        // instead of joining the queue.
        suspend = false;
        // Copying and then clearing the queue means an event queued during the replay is neither
        // dropped by the clear nor fired twice.
        List<PropertyChangedArgs> events = new ArrayList<>(queue);
        queue.clear();
        for (PropertyChangedArgs e : events) {
            proxy.firePopertyChanged(e);
        }
    }

    @Override
    public void raise(PropertyChangedArgs e) {
        if (suspend) {
            queue.add(e);
        } else {
            proxy.firePopertyChanged(e);
        }
    }
}
