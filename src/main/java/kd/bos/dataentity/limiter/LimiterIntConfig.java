package kd.bos.dataentity.limiter;

import java.util.function.Function;

/**
 * An integer limit read from the system property it names, with a default; the property set to
 * the "off" value turns the limit off.
 */
public class LimiterIntConfig {
    private final String key;
    private final int defaultValue;
    private final int offValue;

    public LimiterIntConfig(String key, int defaultValue, int offValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.offValue = offValue;
    }

    /**
     * The limit now in force: the system property's value, or the default when it is unset or not
     * a number.
     */
    public int getValue() {
        return Integer.getInteger(key, defaultValue);
    }

    public boolean isOff(int value) {
        return value == offValue;
    }

    /**
     * A creator that builds a new limiter from this config on every call, so each limiter reads
     * the limit in force when it is made.
     */
    public <T> ICreator<T> buildLimiterPolicy(Function<LimiterIntConfig, T> factory) {
        return () -> factory.apply(this);
    }
}
