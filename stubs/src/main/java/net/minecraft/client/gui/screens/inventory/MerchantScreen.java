// Stand-in for Minecraft's MerchantScreen (stubs/; not part of the mod jar).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A villager's trading screen; here only its title (the villager's name). Closing it closes the menu. */
public class MerchantScreen extends Screen {
    /**
     * Takes only a title; the game's takes the menu and inventory too.
     */
    public MerchantScreen(Component title) {
        super(title);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }
}
