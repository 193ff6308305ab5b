// Stand-in for Minecraft's AbstractContainerMenu (stubs/; not part of the mod jar).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** An open container screen's server side: its id and the stack on the cursor. */
public abstract class AbstractContainerMenu {
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** Sends changed slots to the client; the stand-in's client reads the same objects. */
    public void broadcastChanges() {
    }
}
