package kd.bos.dataentity.limiter;

/**
 * A limiter that lets a count through or refuses it.
 */
public interface IRateLimiter {

    /**
     * Takes the count, or throws when the limiter does not allow it.
     */
    void acquire(int count);
}
