// Stand-in for Minecraft's BlockBehaviour (stubs/; not part of the mod jar).
package net.minecraft.world.level.block.state;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static final class Properties {
        ResourceKey<Block> id;
        boolean air, liquid;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        /** Nothing there: air. */
        public Properties air() {
            air = true;
            return this;
        }

        /** A fluid: rays and outlines pass through it. */
        public Properties liquid() {
            liquid = true;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public boolean isAir() {
            return air;
        }

        public boolean isLiquid() {
            return liquid;
        }
    }
}
