// Stand-in for Minecraft's Language (stubs/; not part of the mod jar).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import stubhost.Classpath;

/**
 * The language translation keys resolve through. Until something injects another, it is the
 * server-side one: every {@code assets/<namespace>/lang/en_us.json} on the classpath.
 */
public abstract class Language {

    private static final Pattern UNSUPPORTED_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");

    private static volatile Language instance;

    /**
     * The default is built lazily on first use here; the game loads it when the class initialises.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** The en_us entries of every namespace found on the classpath. */
    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        for (String namespace : Classpath.folders("assets")) {
            String path = "assets/" + namespace + "/lang/en_us.json";
            try {
                Enumeration<URL> files = Language.class.getClassLoader().getResources(path);
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        loadFromJson(in, table::put);
                    }
                }
            } catch (IOException e) {
                // An I/O failure throws here, and a JSON error also escapes, while the game logs
                // the failing file and keeps going.
                throw new UncheckedIOException(e);
            }
        }
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return table.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return table.containsKey(key);
            }

            @Override
            public boolean isDefaultRightToLeft() {
                return false;
            }

            @Override
            public FormattedCharSequence getVisualOrder(FormattedText text) {
                return text::getString;
            }
        };
    }

    /** Reads a lang JSON object; %d and %f become %s as the game's formatter takes only %s. */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            output.accept(e.getKey(), UNSUPPORTED_FORMAT.matcher(e.getValue().getAsString()).replaceAll("%$1s"));
        }
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    public abstract FormattedCharSequence getVisualOrder(FormattedText text);
}
