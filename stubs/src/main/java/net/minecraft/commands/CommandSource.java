// Stand-in for Minecraft's CommandSource (stubs/; not part of the mod jar).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's feedback goes: a player's chat or the server console. */
@FunctionalInterface
public interface CommandSource {

    void sendSystemMessage(Component message);
}
