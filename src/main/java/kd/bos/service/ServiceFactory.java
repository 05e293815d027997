package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

/**
 * Finds the platform services (permission, attachment, ...) by their interface: the first
 * implementation registered for it under META-INF/services, made once and then handed out again.
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    /**
     * The service registered for the interface; a KDException when none is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceType) {
        return (T) SERVICES.computeIfAbsent(serviceType, type -> {
            Iterator<?> services = ServiceLoader.load(type, ServiceFactory.class.getClassLoader()).iterator();
            if (!services.hasNext()) {
                throw new KDException("No service registered for " + type.getName());
            }
            return services.next();
        });
    }
}
