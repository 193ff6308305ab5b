// Stand-in for Forge's RegisterEvent (stubs/; not part of the mod jar).
package net.minecraftforge.registries;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Posted on each mod's bus group once per registry; entries registered for it land in that registry. */
public final class RegisterEvent {

    /** Registers entries into the registry the event is for. */
    @FunctionalInterface
    public interface RegisterHelper<T> {
        /**
         * The stub's helper has only this key form, while Forge's helper also registers by a plain
         * id and has its key form pass the key's id on.
         */
        void register(ResourceKey<T> key, T value);
    }

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public static EventBus<RegisterEvent> getBus(BusGroup modBusGroup) {
        return modBusGroup.eventBus(RegisterEvent.class);
    }

    /** Runs the consumer only when this event is for {@code key}'s registry. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(key)) {
            Registry<T> target = (Registry<T>) registry;
            consumer.accept((entryKey, value) -> Registry.register(target, entryKey, value));
        }
    }
}
