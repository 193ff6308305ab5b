// Stand-in for Minecraft's PlayerAdvancements (stubs/; not part of the mod jar).
package net.minecraft.server;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Which advancements a player has made; a new one is announced to everyone. */
public final class PlayerAdvancements {
    private final ServerPlayer player;
    private final Set<Identifier> done = new LinkedHashSet<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** Completes the advancement (every advancement here has one criterion); true when it is new. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        if (!done.add(advancement.id())) {
            return false;
        }
        Component msg = Component.translatableWithFallback("chat.type.advancement.task",
                "%s has made the advancement %s", player.getDisplayName(),
                Component.literal("[").append(advancement.title()).append("]"));
        player.getServer().getPlayerList().broadcastSystemMessage(msg, false);
        return true;
    }

    /** The ids made so far (saved with the player). */
    public Set<Identifier> done() {
        return done;
    }
}
