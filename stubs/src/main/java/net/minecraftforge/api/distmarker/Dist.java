// Stand-in for Forge's Dist (stubs/; not part of the mod jar).
package net.minecraftforge.api.distmarker;

/** The physical side the game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
