/*
 * Draws up to four lines about other players from the volatile entries list. Each entry is split
 * on '|'. Entries with fewer than four fields, and the player's own entry, are skipped. Field 0
 * gives the name, field 1 the language code shown in upper case, and field 3 a kind:id pair turned
 * into a display name. Each line is trimmed to about 180 px and drawn in a box on one side of the
 * screen.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.ChallengeManager;
import com.obbevio.sayitenglish.Config;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Overlay listing what the other players are being asked: who, their language,
 * and the item / mob / biome.
 *
 * <p>Each entry is a single line {@code name|code|...|kind:id}.</p>
 */
public final class OthersHud {
  private OthersHud() {
  }

  /** The entries on display. */
  public static volatile List<String> entries = List.of();

  private static final int MAX = 4;

  static void draw(GuiGraphicsExtractor g, Minecraft mc, Font font) {
    // Copies the volatile reference once, so the whole pass draws from one list.
    List<String> list = entries;
    Config c = Config.get();
    if (list.isEmpty() || !c.showOthers || mc.player == null) return;

    String me = mc.player.getName().getString();
    // The flag is true when the HUD position setting does not end with "right", so this list goes
    // on the other side from that setting.
    boolean right = !c.hudPosition.endsWith("right");
    int sw = mc.getWindow().getGuiScaledWidth();
    // On the left, start lower while paused.
    int y = !right && c.paused ? 22 : 4;

    int shown = 0;
    for (String e : list) {
      // The -1 limit keeps trailing empty fields, so they still count toward the four-field check.
      String[] p = e.split("\\|", -1);
      if (p.length < 4 || p[0].equals(me)) continue;
      // This check comes after the skips, so skipped entries do not use up one of the four slots.
      if (shown == MAX) break;

      String head = p[0] + " (" + p[1].toUpperCase(Locale.ROOT) + ")";
      String thing = thing(p[3]);
      if (thing.isEmpty()) thing = I18n.get("sayitenglish.others.speaking");

      int w = font.width(head + ": " + thing);
      if (w > 180) {
        // Removes two characters per pass until the line fits in 180 px or only three characters
        // remain. The ellipsis is then added and the width measured again.
        while (thing.length() > 3 && font.width(head + ": " + thing) > 180) {
          thing = thing.substring(0, thing.length() - 2);
        }
        thing += "…";
        w = font.width(head + ": " + thing);
      }

      int x = right ? sw - w - 8 : 8;
      ClientCompat.fill(g, x - 4, y, x + w + 4, y + 12, 0x90101018);
      ClientCompat.text(g, font, head + ":", x, y + 2, UiTheme.accent());
      ClientCompat.text(g, font, thing, x + font.width(head + ": "), y + 2, 0xFFE0E0E8);
      // Steps 13 px for a 12 px box, which leaves a 1 px gap between lines.
      y += 13;
      shown++;
    }
  }

  /** The display name of the item / mob / biome encoded in {@code t} as {@code kind:id}. */
  private static String thing(String t) {
    // Splits at the first colon only, so "item:minecraft:stone" gives the kind "item" and the id
    // "minecraft:stone".
    int c = t.indexOf(':');
    if (c < 0) return "";
    String kind = t.substring(0, c);
    String id = t.substring(c + 1);
    switch (kind) {
      case "item" -> {
        Item item = ChallengeManager.item(id);
        return item == null ? "" : new ItemStack(item).getHoverName().getString();
      }
      case "entity" -> {
        Identifier rl = Identifier.tryParse(id);
        if (rl == null) return "";
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(rl);
        return type.getDescription().getString();
      }
      case "biome" -> {
        // Builds the language key from the id, so "minecraft:plains" becomes
        // "biome.minecraft.plains".
        return I18n.get("biome." + id.replace(':', '.'));
      }
    }
    return "";
  }
}
