// Stand-in for Minecraft's FurnaceMenu (stubs/; not part of the mod jar).
package net.minecraft.world.inventory;

public class FurnaceMenu extends AbstractFurnaceMenu {
    public FurnaceMenu(int containerId) {
        super(containerId);
    }
}
