/*
 * Opens trace spans and keeps each thread's innermost open span in a thread-local, so the static
 * tag methods reach it without a span reference. create makes the current span the new span's
 * parent and then makes the new span current. Closing a span hands current back to its parent, so
 * spans must close innermost first.
 */
package kd.bos.dataentity.trace;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens trace spans. The spans of a thread nest: the static tag methods tag the innermost open
 * one. Tracing is realtime while the logger "kd.bos.dataentity.trace" logs at FINE.
 */
public class EntityTracer {
    static final Logger LOGGER = Logger.getLogger(EntityTracer.class.getPackage().getName());
    private static final ThreadLocal<EntityTraceSpan> CURRENT = new ThreadLocal<>();

    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name) {
        return create(type, name, EntityTraceHint.getHintDisLinkAPM());
    }

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        // Whether the span records is fixed here; the hint is not read.
        EntityTraceSpan span = new EntityTraceSpan(type, name, CURRENT.get(), isRealtime());
        CURRENT.set(span);
        return span;
    }

    static void end(EntityTraceSpan span, EntityTraceSpan parent) {
        // Current moves back only when the closing span is the current one; a span closed out of
        // order leaves it unchanged.
        if (CURRENT.get() == span) {
            CURRENT.set(parent);
        }
    }

    public static boolean isRealtime() {
        return LOGGER.isLoggable(Level.FINE);
    }

    public static void addTag(String key, String value) {
        addLocaleTag(key, value);
    }

    public static void addLocaleTag(String key, Object value) {
        EntityTraceSpan span = CURRENT.get();
        // With no open span on this thread, the tag is dropped.
        if (span != null) {
            span.addLocaleTag(key, value);
        }
    }

    public static void throwException(Throwable e) {
        addLocaleTag("error", e);
    }

    public static void throwException(String message) {
        addLocaleTag("error", message);
    }
}
