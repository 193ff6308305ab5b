// Stand-in for Minecraft's I18n (stubs/; not part of the mod jar).
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

/** Client strings in the selected language, set by {@link LanguageManager} on each reload. */
public final class I18n {
    private static volatile Language language = Language.getInstance();

    private I18n() {}

    static void setLanguage(Language language) {
        I18n.language = language;
    }

    public static String get(String key, Object... args) {
        String s = language.getOrDefault(key);
        try {
            return String.format(s, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + s;
        }
    }
}
