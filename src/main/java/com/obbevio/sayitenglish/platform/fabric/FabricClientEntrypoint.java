package com.obbevio.sayitenglish.platform.fabric;

import com.obbevio.sayitenglish.client.SayItClient;

import net.fabricmc.api.ClientModInitializer;

/**
 * Fabric client mod initializer; initializes the shared client-side mod logic.
 */
public class FabricClientEntrypoint implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Runs once when Fabric starts the client; all client-side setup begins here.
        SayItClient.init();
    }
}
