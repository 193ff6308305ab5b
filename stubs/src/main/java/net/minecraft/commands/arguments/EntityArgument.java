// Stand-in for Minecraft's EntityArgument (stubs/; not part of the mod jar).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Players named on the command line, by name or {@code @a}. */
public final class EntityArgument implements ArgumentType<EntitySelector> {

    private EntityArgument() {
    }

    public static EntityArgument players() {
        return new EntityArgument();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) {
            throw new CommandSyntaxException(Component.translatableWithFallback("argument.entity.notfound.player",
                    "No player was found"));
        }
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw new CommandSyntaxException(Component.translatableWithFallback("argument.entity.selector.missing",
                        "Missing selector type"), reader.getString(), reader.getCursor());
            }
            char type = reader.peek();
            reader.skip();
            // Only @a is accepted, unlike Minecraft, which also parses @p, @r, @s and @e and
            // selector arguments in brackets.
            if (type != 'a') {
                reader.setCursor(start);
                throw new CommandSyntaxException(Component.translatableWithFallback("argument.entity.selector.unknown",
                        "Unknown selector type '%s'", "@" + type), reader.getString(), start);
            }
            return new EntitySelector(null);
        }
        String name = reader.readUnquotedString();
        // Names only, unlike Minecraft, which also accepts a UUID here.
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw new CommandSyntaxException(Component.translatableWithFallback("argument.entity.invalid",
                    "Invalid name or UUID"), reader.getString(), start);
        }
        return new EntitySelector(name);
    }
}
