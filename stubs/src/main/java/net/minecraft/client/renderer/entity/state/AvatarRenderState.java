// Stand-in for Minecraft's AvatarRenderState (stubs/; not part of the mod jar).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

/** What a player renderer needs of one player this frame. */
public class AvatarRenderState {
    public int id;
    public boolean isInvisible;
    public ItemStack headEquipment = ItemStack.EMPTY;
}
