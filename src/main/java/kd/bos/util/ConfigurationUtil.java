package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Listeners on settings. Settings are system properties read where they are used; a listener
 * registered here is kept under its key, to be told (key, new value) when that setting changes.
 * Nothing in this library changes a setting while it runs.
 */
public class ConfigurationUtil {
    private static final Map<String, List<BiConsumer<String, String>>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, BiConsumer<String, String> listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }
}
