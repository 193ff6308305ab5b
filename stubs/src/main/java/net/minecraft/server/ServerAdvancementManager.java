// Stand-in for Minecraft's ServerAdvancementManager (stubs/; not part of the mod jar).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The advancements of the data packs: {@code data/<ns>/advancement/<path>.json}. */
public final class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager(ResourceManager data) {
        for (Map.Entry<Identifier, Resource> e : data.listResources("advancement", id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            Identifier id = Identifier.fromNamespaceAndPath(e.getKey().getNamespace(),
                    path.substring("advancement/".length(), path.length() - ".json".length()));
            try (Reader r = e.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                JsonObject display = json.has("display") ? json.getAsJsonObject("display") : null;
                advancements.put(id, new AdvancementHolder(id, display == null ? Component.literal(id.toString())
                        : title(display.get("title"))));
            } catch (IOException | RuntimeException ex) {
                System.err.println("Couldn't load advancement " + id + ": " + ex);
            }
        }
    }

    private static Component title(JsonElement t) {
        if (t == null) {
            return Component.empty();
        }
        if (t.isJsonPrimitive()) {
            return Component.literal(t.getAsString());
        }
        JsonObject o = t.getAsJsonObject();
        return o.has("translate") ? Component.translatable(o.get("translate").getAsString())
                : Component.literal(o.has("text") ? o.get("text").getAsString() : "");
    }

    /** The advancement, or null when no data pack has it. */
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
