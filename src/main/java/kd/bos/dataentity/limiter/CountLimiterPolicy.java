package kd.bos.dataentity.limiter;

import java.util.function.BiFunction;

import kd.bos.exception.KDBizException;

/**
 * Refuses a count above the configured maximum with a KDBizException, whose message the given
 * function makes from this limiter and the count.
 */
public class CountLimiterPolicy implements IRateLimiter {
    private final LimiterIntConfig config;
    private final int max;
    private final BiFunction<CountLimiterPolicy, Integer, String> message;

    public CountLimiterPolicy(LimiterIntConfig config, BiFunction<CountLimiterPolicy, Integer, String> message) {
        this.config = config;
        this.max = config.getValue();
        this.message = message;
    }

    public int getMax() {
        return max;
    }

    @Override
    public void acquire(int count) {
        if (!config.isOff(max) && count > max) {
            throw new KDBizException(message.apply(this, count));
        }
    }
}
