// Stand-in for Forge EventBus's EventBus (stubs/; not part of the mod jar).
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Consumer;

/** A bus for one event class whose listeners can't cancel it. */
public final class EventBus<T> {

    public static final byte NORMAL = 0;

    private final Listeners<T> listeners = new Listeners<>();

    EventBus() {
    }

    public static <T> EventBus<T> create(Class<T> type) {
        return BusGroup.DEFAULT.eventBus(type);
    }

    public void addListener(Consumer<T> listener) {
        addListener(NORMAL, listener);
    }

    public void addListener(byte priority, Consumer<T> listener) {
        listeners.add(priority, event -> {
            listener.accept(event);
            return false;
        });
    }

    /** Delivers the event to every listener, highest priority first. */
    public T post(T event) {
        listeners.post(event);
        return event;
    }
}
