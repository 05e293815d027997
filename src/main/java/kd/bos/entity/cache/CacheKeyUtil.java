package kd.bos.entity.cache;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

/**
 * The parts of cache keys and timeouts taken from the request and the settings.
 */
public class CacheKeyUtil {
    /**
     * The account of keys written with no request context or one with no account.
     */
    public static final String DEFAULT_ACCOUNT_ID = "default";

    private CacheKeyUtil() {
    }

    /**
     * The account of the current request, the namespace of every cache key.
     */
    public static String getAcctId() {
        RequestContext context = RequestContext.get();
        String accountId = context == null ? null : context.getAccountId();
        return StringUtils.isEmpty(accountId) ? DEFAULT_ACCOUNT_ID : accountId;
    }

    /**
     * How long page-cache keys live, in seconds: the setting {@code page.cache.timeout}, 3600 by
     * default.
     */
    public static int getPageCacheKeyTimeout() {
        return Integer.getInteger("page.cache.timeout", 3600);
    }
}
