// Stand-in for Forge's FMLEnvironment (stubs/; not part of the mod jar).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {

    /** Set by the loader before any mod is constructed. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
