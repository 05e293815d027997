package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The request the current thread serves: account, tenant, user and language; null when none is
 * set.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private String accountId;
    private String tenantId;
    private String tenantCode;
    private String userId;
    private Lang lang;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The request's language, or the default one when none is set.
     */
    public Lang getLang() {
        return lang == null ? Lang.DEFAULT : lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
