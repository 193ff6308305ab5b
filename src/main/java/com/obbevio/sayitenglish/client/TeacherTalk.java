package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.ChallengeManager;
import com.obbevio.sayitenglish.Config;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The teacher starts conversations on its own: about the weather, the held
 * item, gathered items and what the player is doing.
 */
public final class TeacherTalk {
    private TeacherTalk() {}

    /** Id of the item last held in the main hand, to notice a switch. */
    private static String lastHeld = "";

    private static Words.Prompt pending;

    /** Key of the current action: "swim", "eatitem:..." ... */
    private static String lastAction = "";
    /** When each action key was last spoken; the same key waits 60 seconds. */
    private static final Map<String, Long> SAID = new HashMap<>();
    private static long pendingAt;

    /** The SAID key to mark once the pending sentence is spoken. */
    private static String pendingKey;

    /** Inventory totals per item id, to catch a harvest. */
    private static Map<String, Integer> lastCounts;

    static void tick(Minecraft mc) {
        Config c = Config.get();
        // If any condition fails, the pending offer is dropped. Nothing queued during a challenge
        // or an open screen is spoken later.
        boolean allowed = c.teacherTalk > 0 && c.teacher && !c.paused
                && mc.player != null && mc.level != null && ChallengeSession.synced
                && !ChallengeSession.askLanguage
                && ChallengeSession.current == null
                && ClientCompat.currentScreen(mc) == null;
        if (!allowed) {
            pending = null;
            return;
        }

        long now = System.currentTimeMillis();

        // The weather edge is tracked every tick even with talkWeather off. Turning the topic on
        // therefore does not announce rain already falling.
        String stem = weather(mc);
        if (stem != null && c.talkWeather && Words.hasSentence(stem, "")) {
            offer(Words.sentence(stem, ""));
        }

        ItemStack held = mc.player.getMainHandItem();
        String id = held.isEmpty() ? "" : ChallengeManager.itemId(held.getItem());
        // lastHeld updates even with the items topic off. Switching back to the same item says
        // nothing.
        if (!id.equals(lastHeld)) {
            lastHeld = id;
            if (c.talkItems && !id.isEmpty() && ChallengeSession.words.contains(id)
                    && !Words.untranslated(id)) {
                offer(Words.word(id));
            }
        }

        // Gaining 2 to 12 of a known item gets a sentence with the count.
        if (c.talkItems && Words.learning().english()) {
            Map<String, Integer> invCounts = new HashMap<>();
            Inventory inv = mc.player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                // Totals are summed over every slot, so a split stack counts once.
                if (!st.isEmpty()) invCounts.merge(ChallengeManager.itemId(st.getItem()), st.getCount(), Integer::sum);
            }
            // The first tick after (re)enabling only records counts. The existing inventory is not
            // a harvest.
            if (lastCounts != null) {
                for (var e : invCounts.entrySet()) {
                    // Example: 3 → 8 gives 5. A gain of 1, or more than 12 in one tick, says
                    // nothing. Items gone entirely are not checked.
                    int got = e.getValue() - lastCounts.getOrDefault(e.getKey(), 0);
                    if (got >= 2 && got <= 12 && ChallengeSession.words.contains(e.getKey()))
                        offer(Words.counted(e.getKey(), got));
                }
            }
            lastCounts = invCounts;
        } else {
            lastCounts = null;
        }

        String[] action = action(mc);
        // No action gives "", so starting the same action again after stopping counts as a change.
        String key = action == null ? "" : action[0] + action[1];
        if (!key.equals(lastAction)) {
            lastAction = key;
            // The cooldown is checked here, but SAID is stamped only when the sentence is actually
            // spoken.
            if (action != null && now - SAID.getOrDefault(key, 0L) > 60_000) {
                boolean on = switch (action[0]) {
                    case "swim", "sprint", "climb", "glide" -> c.talkMoves;
                    case "horse", "boat", "minecart" -> c.talkRides;
                    default -> c.talkFood;
                };
                if (on && Words.hasSentence(action[0], action[1])) {
                    offer(Words.sentence(action[0], action[1]));
                    // Must come after offer(), which resets pendingKey to null.
                    pendingKey = key;
                }
            }
        }

        // Offers not spoken within 8 seconds are dropped.
        if (pending != null && now - pendingAt > 8_000) pending = null;
        // Only one pending offer exists. A later offer in the same or a following tick replaces
        // it.
        if (pending != null && now >= nextTalk && !Speaker.busy()) {
            Words.Prompt p = pending;
            pending = null;
            if (pendingKey != null) SAID.put(pendingKey, now);
            talk(p, now, c);
        }
    }

    private static void offer(Words.Prompt p) {
        // Untranslated keys stay silent
        if (p == null || p.target().isEmpty() || p.target().startsWith("sayitenglish.")) return;
        pending = p;
        pendingAt = System.currentTimeMillis();
        pendingKey = null; // not an action, no cooldown
    }

    /** What you are doing right now, as a key into sentences and SAID. */
    private static String[] action(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player.getVehicle() != null) {
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(player.getVehicle().getType()).getPath();
            // Vehicles are matched by a substring of the registry path. Any other vehicle gives no
            // action.
            if (type.contains("horse") || type.contains("donkey") || type.contains("mule") || type.contains("camel"))
                return new String[]{"horse", ""};
            if (type.contains("boat") || type.contains("raft")) return new String[]{"boat", ""};
            if (type.contains("minecart")) return new String[]{"minecart", ""};
            return null;
        }
        // Eat and drink fall to the default case, so they follow talkFood.
        if (player.isUsingItem()) {
            String anim = player.getUseItem().getUseAnimation().name();
            String item = ChallengeManager.itemId(player.getUseItem().getItem());
            if (anim.equals("DRINK")) return new String[]{"drink", "item:" + item};
            if (anim.equals("EAT")) return new String[]{"eat", "item:" + item};
        }
        // Checks run in priority order: vehicle, eat/drink, glide, swim, climb, sprint.
        if (player.isFallFlying()) return new String[]{"glide", ""};
        // Standing on the bottom in water does not count as swimming
        if (player.isSwimming() || player.isInWater() && !player.onGround())
            return new String[]{"swim", ""};
        if (player.onClimbable() && !player.onGround()) return new String[]{"climb", ""};
        if (player.isSprinting()) return new String[]{"sprint", ""};
        return null;
    }

    // Edge-detected: only the start of rain or night is spoken
    private static Boolean wasRaining, wasNight;

    /** null, or the sentence stem for the weather that has just begun. */
    private static String weather(Minecraft mc) {
        boolean raining = mc.level.isRaining();
        boolean night = mc.level.isDarkOutside();
        // After forget(), the first tick only records state. Rain or night already present on
        // joining is not spoken.
        String rain = wasRaining != null && raining && !wasRaining ? "rain" : null;
        String nightfall = wasNight != null && night && !wasNight ? "night" : null;
        wasRaining = raining;
        wasNight = night;
        // When both start in the same tick, rain wins and the night edge is lost.
        return rain != null ? rain : nightfall;
    }

    private static long nextTalk;

    private static void talk(Words.Prompt p, long now, Config c) {
        // Pause before the next sentence: 15 seconds at level 2 and above, 45 otherwise
        nextTalk = now + (c.teacherTalk >= 2 ? 15_000 : 45_000);
        Teacher.talk();
        Speaker.say(p.target(), ChallengeSession.language);
        String reading = Words.reading(p.target());
        var line = new StringBuilder("\ud83d\udde3 ").append(p.target());
        if (!reading.isEmpty()) line.append(" · ").append(reading);
        // Add the native text when it differs
        if (!Words.gameIsTarget() && !p.nativeText().equals(p.target()))
            line.append("  (").append(p.nativeText()).append(")");
        SayItClient.message(Component.literal(line.toString()).withStyle(ChatFormatting.YELLOW), true);
    }

    /** On leaving a world: an item you were holding elsewhere is not news. */
    static void forget() {
        // SAID and the pending offer are kept; the inventory counts start over in the next world.
        lastHeld = "";
        lastCounts = null;
        wasRaining = null;
        wasNight = null;
    }
}
