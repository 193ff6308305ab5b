// Stand-in for Forge EventBus's BusGroup (stubs/; not part of the mod jar).
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A set of buses, one per event class. DEFAULT holds the per-event {@code BUS} fields. */
public final class BusGroup {

    public static final BusGroup DEFAULT = new BusGroup();

    private final Map<Class<?>, Object> buses = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> EventBus<T> eventBus(Class<T> type) {
        return (EventBus<T>) buses.computeIfAbsent(type, t -> new EventBus<>());
    }

    @SuppressWarnings("unchecked")
    public <T> CancellableEventBus<T> cancellableBus(Class<T> type) {
        return (CancellableEventBus<T>) buses.computeIfAbsent(type, t -> new CancellableEventBus<>());
    }
}
