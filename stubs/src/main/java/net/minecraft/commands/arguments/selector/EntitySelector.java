// Stand-in for Minecraft's EntitySelector (stubs/; not part of the mod jar).
package net.minecraft.commands.arguments.selector;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player target: one player's name, or every player ({@code @a}). */
public final class EntitySelector {

    private final String playerName;

    /** A null name selects every player. */
    public EntitySelector(String playerName) {
        this.playerName = playerName;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        if (playerName == null) {
            return List.copyOf(online);
        }
        return online.stream().filter(p -> p.getName().getString().equalsIgnoreCase(playerName)).toList();
    }
}
