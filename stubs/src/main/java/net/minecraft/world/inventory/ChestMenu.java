// Stand-in for Minecraft's ChestMenu (stubs/; not part of the mod jar).
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId) {
        super(containerId);
    }
}
