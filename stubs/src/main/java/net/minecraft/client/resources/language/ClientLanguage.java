// Stand-in for Minecraft's ClientLanguage (stubs/; not part of the mod jar).
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;

/** The strings of the listed lang files ({@code lang/<code>.json} of every namespace), later files over earlier ones. */
public class ClientLanguage extends Language {
    private final Map<String, String> storage;
    private final boolean defaultRightToLeft;

    private ClientLanguage(Map<String, String> storage, boolean defaultRightToLeft) {
        this.storage = storage;
        this.defaultRightToLeft = defaultRightToLeft;
    }

    public static ClientLanguage loadFrom(ResourceManager resources, List<String> codes, boolean defaultRightToLeft) {
        Map<String, String> map = new HashMap<>();
        for (String code : codes) {
            for (String namespace : resources.getNamespaces()) {
                Identifier file = Identifier.fromNamespaceAndPath(namespace, "lang/" + code + ".json");
                for (Resource r : resources.getResourceStack(file)) {
                    try (InputStream in = r.open()) {
                        Language.loadFromJson(in, map::put);
                    } catch (IOException | RuntimeException e) {
                        System.err.println("Skipped language file " + file + ": " + e);
                    }
                }
            }
        }
        return new ClientLanguage(Map.copyOf(map), defaultRightToLeft);
    }

    @Override
    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    @Override
    public boolean has(String key) {
        return storage.containsKey(key);
    }

    @Override
    public boolean isDefaultRightToLeft() {
        return defaultRightToLeft;
    }

    @Override
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        // Ignores the right-to-left flag and returns the text in logical order, unlike Minecraft,
        // which reorders right-to-left text for display.
        return text::getString;
    }
}
