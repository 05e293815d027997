package kd.bos.dataentity.trace;

/**
 * Whether a trace span is linked to the application performance monitor.
 */
public class EntityTraceHint {
    private static final EntityTraceHint LINK_APM = new EntityTraceHint(true);
    private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint(false);
    private final boolean linkAPM;

    public EntityTraceHint(boolean linkAPM) {
        this.linkAPM = linkAPM;
    }

    public static EntityTraceHint getHintLinkAPM() {
        return LINK_APM;
    }

    public static EntityTraceHint getHintDisLinkAPM() {
        return DIS_LINK_APM;
    }

    public boolean isLinkAPM() {
        return linkAPM;
    }
}
