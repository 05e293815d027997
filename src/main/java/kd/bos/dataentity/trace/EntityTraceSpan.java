package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One traced piece of work: its tags, events and error are written to the trace log when it
 * closes. While the trace log is off (isRealtime false) nothing is kept.
 */
public class EntityTraceSpan implements AutoCloseable {
    private final String type;
    private final String name;
    private final EntityTraceSpan parent;
    private final boolean realtime;
    private final Map<String, Object> tags = new LinkedHashMap<>();

    EntityTraceSpan(String type, String name, EntityTraceSpan parent, boolean realtime) {
        this.type = type;
        this.name = name;
        this.parent = parent;
        this.realtime = realtime;
    }

    public String getName() {
        return name;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public void addTag(String key, String value) {
        addLocaleTag(key, value);
    }

    public void addLocaleTag(String key, Object value) {
        if (realtime) {
            tags.put(key, value);
        }
    }

    public void fireEvent(String event) {
        addLocaleTag("event", event);
    }

    public void error(Throwable e) {
        addLocaleTag("error", e);
    }

    public void throwException(Throwable e) {
        error(e);
    }

    public void throwException(String message) {
        addLocaleTag("error", message);
    }

    @Override
    public void close() {
        EntityTracer.end(this, parent);
        if (realtime) {
            EntityTracer.LOGGER.fine(type + "/" + name + " " + tags);
        }
    }
}
