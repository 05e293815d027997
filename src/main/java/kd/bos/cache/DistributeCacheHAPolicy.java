package kd.bos.cache;

/**
 * How a distributed cache behaves when its server fails over. The caches here run on one Redis
 * server, so there is nothing to switch: the two flags are accepted and not used.
 */
public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean first, boolean second) {
    }
}
