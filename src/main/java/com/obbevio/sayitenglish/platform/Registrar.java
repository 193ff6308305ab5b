/*
 * Adds entries to the one registry named by registryKey(), returning each value so callers can
 * keep a reference to it.
 */
package com.obbevio.sayitenglish.platform;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registrar<T> {

    ResourceKey<? extends Registry<T>> registryKey();

    <V extends T> V register(ResourceKey<T> key, V value);

    /**
     * Builds the full key from this registrar's registry and the given id.
     */
    default <V extends T> V register(Identifier id, V value) {
        return register(ResourceKey.create(registryKey(), id), value);
    }
}
