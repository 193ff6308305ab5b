// Stand-in for Minecraft's LanguageManager (stubs/; not part of the mod jar).
package net.minecraft.client.resources.language;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ResourceManager;

/** The game's language code; a reload loads it over en_us and makes it the language everything reads. */
public class LanguageManager {
    /**
     * A fixed set here, where Minecraft reads each language's bidirectional flag from the packs'
     * language metadata.
     */
    private static final Set<String> RIGHT_TO_LEFT = Set.of("ar_sa", "fa_ir", "he_il", "ur_pk");

    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }

    public void onResourceManagerReload(ResourceManager resources) {
        List<String> codes = List.copyOf(new LinkedHashSet<>(List.of("en_us", selected)));
        ClientLanguage lang = ClientLanguage.loadFrom(resources, codes, RIGHT_TO_LEFT.contains(selected));
        I18n.setLanguage(lang);
        Language.inject(lang);
    }
}
