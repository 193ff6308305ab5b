// Stand-in for Forge EventBus's listener list (stubs/; not part of the mod jar).
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Listeners kept by priority (higher first, equal ones in the order added). */
final class Listeners<T> {

    private record Entry<T>(byte priority, Predicate<T> call) {
    }

    private final List<Entry<T>> entries = new ArrayList<>();

    synchronized void add(byte priority, Predicate<T> call) {
        int i = 0;
        while (i < entries.size() && entries.get(i).priority() >= priority) {
            i++;
        }
        entries.add(i, new Entry<>(priority, call));
    }

    /** Calls each listener in turn; returns true (and stops) when one cancels. */
    boolean post(T event) {
        List<Entry<T>> copy;
        synchronized (this) {
            copy = new ArrayList<>(entries);
        }
        for (Entry<T> entry : copy) {
            if (entry.call().test(event)) {
                return true;
            }
        }
        return false;
    }
}
