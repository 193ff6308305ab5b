package com.obbevio.sayitenglish.platform.neoforge;

import com.obbevio.sayitenglish.SayIt;
import com.obbevio.sayitenglish.client.SayItClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * NeoForge entrypoint.
 * <p>
 * No {@code @EventBusSubscriber} references — {@link NeoForgePlatform} and
 * {@link NeoForgeClientPlatform} capture the needed mod-bus references via
 * {@code bootstrap(modBus[, modContainer])}, and the remaining registration
 * is done directly on the supplied mod bus.
 */
@Mod("sayitenglish")
public class NeoForgeEntrypoint {

    public NeoForgeEntrypoint(IEventBus modBus, ModContainer container, Dist dist) {
        // The common platform must be bootstrapped before SayIt.init, because its registration
        // calls go through modEventBus(), which throws until the bus is captured.
        NeoForgePlatform.bootstrap(modBus);
        SayIt.registerItems();
        SayIt.init();
        if (dist.isClient()) {
            // This runs only on the client dist. It must precede SayItClient.init so the container
            // and the mod-bus listeners are in place.
            NeoForgeClientPlatform.bootstrap(modBus, container);
            SayItClient.init();
        }
    }
}
