// Stand-in for Forge EventBus's CancellableEventBus (stubs/; not part of the mod jar).
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A bus for one cancellable event class. A Predicate listener returning true cancels the event;
 * the listeners after it are not called.
 */
public final class CancellableEventBus<T> {

    private final Listeners<T> listeners = new Listeners<>();

    CancellableEventBus() {
    }

    public static <T> CancellableEventBus<T> create(Class<T> type) {
        return BusGroup.DEFAULT.cancellableBus(type);
    }

    public void addListener(Predicate<T> listener) {
        listeners.add(EventBus.NORMAL, listener);
    }

    public void addListener(byte priority, Predicate<T> listener) {
        listeners.add(priority, listener);
    }

    public void addListener(byte priority, Consumer<T> listener) {
        listeners.add(priority, event -> {
            listener.accept(event);
            return false;
        });
    }

    /** Delivers the event by priority; returns true when a listener cancelled it. */
    public boolean post(T event) {
        return listeners.post(event);
    }
}
