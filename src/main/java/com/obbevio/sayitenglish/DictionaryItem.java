/*
 * Defines the pocket dictionary item. Using it runs a screen-opening hook that client setup stores
 * in a static field. On the server, or before the hook is set, using it only reports success.
 */
package com.obbevio.sayitenglish;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The pocket dictionary: using it opens the dictionary screen on the client. */
public final class DictionaryItem extends Item {
    /**
     * Set by the client setup; stays null on a dedicated server, so no client class is named
     * here.
     */
    public static Runnable openScreen;

    public DictionaryItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The server side does nothing; the client side opens the screen.
        Runnable open = openScreen;
        // Reading the field into a local first means the null check and the call see the same
        // value.
        if (level.isClientSide() && open != null) open.run();
        return InteractionResult.SUCCESS;
    }
}
