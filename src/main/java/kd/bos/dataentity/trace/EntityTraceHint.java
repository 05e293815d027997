package kd.bos.dataentity.trace;

/**
 * Whether a trace span is linked to the application performance monitor. There is no such monitor
 * here, so the flag is accepted and not used.
 */
public class EntityTraceHint {
    private static final EntityTraceHint HINT = new EntityTraceHint(false);

    public EntityTraceHint(boolean linkAPM) {
    }

    public static EntityTraceHint getHintLinkAPM() {
        return HINT;
    }

    public static EntityTraceHint getHintDisLinkAPM() {
        return HINT;
    }
}
