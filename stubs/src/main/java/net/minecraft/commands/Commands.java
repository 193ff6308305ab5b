// Stand-in for Minecraft's Commands (stubs/; not part of the mod jar).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server's command tree; built when the server starts, when mods add theirs. */
public class Commands {

    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");

    /** Which kind of server the commands are for. */
    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Builds the tree and lets mods register through {@link RegisterCommandsEvent}. */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        // Registers none of Minecraft's own commands, so the tree holds only what event handlers
        // add.
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(dispatcher, selection, context));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command line (a leading slash is dropped); errors go to the source as the game words them. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(e.getRawMessage() instanceof Component c ? c : Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                MutableComponent where = Component.empty().withStyle(ChatFormatting.GRAY);
                if (at > 10) {
                    where.append("...");
                }
                where.append(e.getInput().substring(Math.max(0, at - 10), at));
                if (at < e.getInput().length()) {
                    where.append(Component.literal(e.getInput().substring(at)).withStyle(ChatFormatting.RED));
                }
                where.append(Component.translatableWithFallback("command.context.here", "<--[HERE]")
                        .withStyle(ChatFormatting.RED));
                source.sendFailure(where);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.sendFailure(Component.translatableWithFallback("command.failed",
                    "An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }
}
