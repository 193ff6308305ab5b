// Stand-in for Minecraft's Registry (stubs/; not part of the mod jar).
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Entries by id, in registration order; a defaulted registry answers unknown ids with its default entry. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private Runnable bootstrap;

    /** {@code bootstrap} fills the built-in entries on the first read. */
    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId, Runnable bootstrap) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    private void ensure() {
        Runnable b = bootstrap;
        if (b != null) {
            bootstrap = null;
            b.run();
        }
    }

    public static <T> T register(Registry<? super T> registry, ResourceKey<?> key, T value) {
        registry.add(key.identifier(), value);
        return value;
    }

    public static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    private void add(Identifier id, Object value) {
        // Registration is never closed here, where Minecraft freezes its registries and then
        // rejects new entries.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        }
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), (T) value);
        byId.put(id, ref);
        byValue.put((T) value, ref);
    }

    /** The id of a registered value, or null. */
    public Identifier getKey(T value) {
        ensure();
        Holder.Reference<T> ref = byValue.get(value);
        // Null even in a defaulted registry, where Minecraft answers an unregistered value with
        // the default id.
        return ref == null ? null : ref.key().identifier();
    }

    /** The value under the id; the default entry (or null) when there is none. */
    public T getValue(Identifier id) {
        ensure();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) {
            ref = byId.get(defaultId);
        }
        return ref == null ? null : ref.value();
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        ensure();
        return Optional.ofNullable(byId.get(id));
    }

    public boolean containsKey(Identifier id) {
        ensure();
        return byId.containsKey(id);
    }

    public Set<Identifier> keySet() {
        ensure();
        return byId.keySet();
    }

    @Override
    public Iterator<T> iterator() {
        ensure();
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}
