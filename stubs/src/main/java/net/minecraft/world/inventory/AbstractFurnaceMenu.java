// Stand-in for Minecraft's AbstractFurnaceMenu (stubs/; not part of the mod jar).
package net.minecraft.world.inventory;

public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    protected AbstractFurnaceMenu(int containerId) {
        super(containerId);
    }
}
