// Stand-in for Minecraft's InventoryMenu (stubs/; not part of the mod jar).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

/** The player's own inventory screen, open whenever no other menu is. */
public class InventoryMenu extends AbstractContainerMenu {
    public final Player owner;

    public InventoryMenu(Player owner) {
        super(0);
        this.owner = owner;
    }
}
