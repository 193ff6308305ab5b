package com.obbevio.sayitenglish.platform.fabric;

import com.obbevio.sayitenglish.SayIt;

import net.fabricmc.api.ModInitializer;

/**
 * Fabric mod initializer; initializes the shared mod logic.
 */
public class FabricEntrypoint implements ModInitializer {
    @Override
    public void onInitialize() {
        // Called once at startup on both client and server; registerItems() runs before init().
        SayIt.registerItems();
        SayIt.init();
    }
}
