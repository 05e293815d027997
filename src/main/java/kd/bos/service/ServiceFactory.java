package kd.bos.service;

/**
 * Finds the platform services (permission, attachment, ...) by their interface.
 */
public class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> serviceType) {
        throw new UnsupportedOperationException(
                "ServiceFactory.getService: no services yet (" + serviceType.getName() + ")");
    }
}
