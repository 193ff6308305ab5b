// Stand-in for Minecraft's CommandBuildContext (stubs/; not part of the mod jar).
package net.minecraft.commands;

/** What argument types may look up while commands are built; the stand-in's arguments need nothing. */
public final class CommandBuildContext {
}
