package kd.bos.session;

/**
 * Settings that a tenant may override: the system property {@code <tenantId>_<key>} wins over
 * the system property {@code <key>}.
 */
public class SystemPropertyUtils {
    private SystemPropertyUtils() {
    }

    /**
     * The tenant's value when set, else the global one, else null. A null tenant id reads only
     * the global value.
     */
    public static String getProptyByTenant(String key, String tenantId) {
        if (tenantId != null) {
            String value = System.getProperty(tenantId + "_" + key);
            if (value != null) {
                return value;
            }
        }
        return System.getProperty(key);
    }
}
