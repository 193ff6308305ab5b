// Stand-in for Minecraft's Options (stubs/; not part of the mod jar).
package net.minecraft.client;

/** The client's options; only the key mappings (RegisterKeyMappingsEvent adds to them). */
public class Options {
    /**
     * Empty here, unlike the game's full list.
     */
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
