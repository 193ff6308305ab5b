// Stand-in for Minecraft's CommandSourceStack (stubs/; not part of the mod jar).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Who runs a command: the player (or none, for the console), its rights and where feedback goes. */
public class CommandSourceStack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");

    private final CommandSource output;
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final PermissionSet permissions;
    private final String textName;

    public CommandSourceStack(CommandSource output, ServerPlayer player, MinecraftServer server,
                              PermissionSet permissions, String textName) {
        this.output = output;
        this.player = player;
        this.server = server;
        this.permissions = permissions;
        this.textName = textName;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException(Component.translatableWithFallback("permissions.requires.player",
                    "A player is required to run this command here"));
        }
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /** Feedback to the source; with {@code allowLogging} a player's command also shows in the server log. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        // Always delivered, where Minecraft first asks whether the source accepts success
        // messages.
        output.sendSystemMessage(text);
        // Only writes to the log; Minecraft also relays such feedback to other operators.
        if (allowLogging && player != null) {
            LOGGER.info("[{}: {}]", textName, text.getString());
        }
    }

    public void sendFailure(Component message) {
        output.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
