package nut.java.portable.lib.common.lite.outer.handler;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import nut.java.portable.lib.common.lite.core._L_IFactory;

public abstract class _L_Handler {

    private static final InstanceFactory INSTANCE_FACTORY = new InstanceFactory();

    protected _L_Handler() {
    }

    public static InstanceFactory instanceFactory() {
        return INSTANCE_FACTORY;
    }

    /**
     * Shares one instance per interface for the JVM, found through the implementation that is
     * registered for it in META-INF/services.
     */
    public static class InstanceFactory {

        private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

        public <T extends _L_IFactory> T sharedInstance(final Class<T> type) {
            return type.cast(this.instances.computeIfAbsent(
                    type,
                    key -> ServiceLoader.load(key).findFirst().orElseThrow()
            ));
        }

    }

}
