// Stand-in for Minecraft's AttributeSupplier (stubs/; not part of the mod jar).
package net.minecraft.world.entity.ai.attributes;

/** An entity type's attribute set; the stand-in keeps no attributes. */
public final class AttributeSupplier {
    public static final class Builder {
        public AttributeSupplier build() {
            return new AttributeSupplier();
        }
    }
}
