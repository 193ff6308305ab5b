package com.obbevio.sayitenglish.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.obbevio.sayitenglish.ChallengeManager;
import com.obbevio.sayitenglish.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The translation layer: while a lesson runs, the game's own names for
 * the learner's answer words show their target spelling. Holding the peek
 * key takes the real labels back for a glance, always from the true base
 * language rather than whatever was last installed.
 */
public final class Immersion extends Language {

    private final Language base;
    private final Map<String, String> names;
    private final String signature;

    private Immersion(Language base, Map<String, String> names, String signature) {
        this.base = base;
        this.names = names;
        this.signature = signature;
    }

    /**
     * The wrap taken down for a peek. While it is non-null, update() does nothing.
     */
    private static Immersion peeked;

    /**
     * Peek: while the key is held, the base language is installed;
     * on release the immersion returns. Called every frame the key is
     * evaluated, pressed or not.
     */
    public static void peek(KeyMapping key) {
        var down = key != null && held(key);
        var now = Language.getInstance();
        // A peek starts only over an installed wrap. Holding the key otherwise changes nothing.
        if (down && peeked == null && now instanceof Immersion i) {
            peeked = i;
            Language.inject(i.base);
        } else if (!down && peeked != null) {
            // Only put the wrap back if nothing replaced it meanwhile;
            // otherwise just drop the handle.
            if (now == peeked.base) {
                Language.inject(peeked);
            }
            peeked = null;
        }
    }

    /**
     * Is the key physically held: keyboard keys are read directly,
     * mouse buttons through the mapping's own state.
     */
    static boolean held(KeyMapping key) {
        try {
            var k = InputConstants.getKey(key.saveString());
            if (k.getType() == InputConstants.Type.MOUSE) return key.isDown();
            var code = k.getValue();
            // A negative code counts as not held.
            if (code < 0) return false;
            return ClientCompat.keyHeld(code);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The untouched Minecraft language, or null. */
    public static Language base() {
        return Language.getInstance() instanceof Immersion i ? i.base : null;
    }

    /** Recompute from live game state: install or remove the wrap. */
    public static void update() {
        var now = Language.getInstance();
        var current = now instanceof Immersion i ? i : null;
        if (ChallengeSession.randomizing() || peeked != null) return;
        var wanted = Config.get().immersion
                && ChallengeSession.synced
                && !ChallengeSession.askLanguage
                && !ChallengeSession.words.isEmpty()
                && !Words.gameIsTarget();
        if (!wanted) {
            if (current != null) Language.inject(current.base);
            return;
        }
        // Rebuild only when the answer set or the dialect changed.
        var signature = ChallengeSession.language + "/" + Config.get().dialects.get(ChallengeSession.language)
                + "|" + ChallengeSession.words.size() + "|" + ChallengeSession.words.hashCode();
        if (current != null && current.signature.equals(signature)) return;
        // The new wrap takes the current wrap's base, never the wrap itself, so wraps never nest
        // and a peek always reaches the true base.
        var base = current != null ? current.base : now;
        var names = new HashMap<String, String>();
        // The loop iterates a snapshot of the session's words.
        for (var id : List.copyOf(ChallengeSession.words)) {
            var item = ChallengeManager.item(id);
            if (item == null) continue;
            // Plain translatable names only: a name with arguments
            // cannot be replaced by a single string.
            if (!(new ItemStack(item).getHoverName().getContents() instanceof TranslatableContents t)
                    || t.getArgs().length != 0) continue;
            var learned = Words.targetText(t.getKey());
            // A name is replaced only when the learned text is non-blank and differs from the base
            // text. Otherwise the base answers.
            if (learned != null && !learned.isBlank() && !learned.equals(base.getOrDefault(t.getKey(), t.getKey()))) {
                names.put(t.getKey(), learned);
            }
        }
        Language.inject(new Immersion(base, names, signature));
    }

    /** Removes the wrap and forgets any peek. */
    public static void off() {
        // The peek is cleared first, so a later key release cannot reinstall the wrap.
        peeked = null;
        if (Language.getInstance() instanceof Immersion i) {
            Language.inject(i.base);
        }
    }

    @Override
    public String getOrDefault(String key, String fallback) {
        // Replaced names win. Every other key, and its fallback, goes to the base.
        var learned = names.get(key);
        return learned != null ? learned : base.getOrDefault(key, fallback);
    }

    @Override
    public boolean has(String key) {
        return names.containsKey(key) || base.has(key);
    }

    @Override
    public boolean isDefaultRightToLeft() {
        return base.isDefaultRightToLeft();
    }

    /**
     * Text direction and visual ordering always come from the base.
     */
    @Override
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return base.getVisualOrder(text);
    }
}
