// Stand-in for Minecraft's Bootstrap (stubs/; not part of the mod jar).
package net.minecraft.server;

import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;

/** Fills the built-in registries once (also done on the first registry read). */
public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        Blocks.bootstrap();
        Items.bootstrap();
        EntityType.bootstrap();
        MobEffects.bootstrap();
        Stats.bootstrap();
        CreativeModeTabs.bootstrap();
        Biomes.bootstrap();
    }
}
