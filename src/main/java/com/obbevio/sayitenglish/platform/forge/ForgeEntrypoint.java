package com.obbevio.sayitenglish.platform.forge;

import com.obbevio.sayitenglish.SayIt;
import com.obbevio.sayitenglish.client.SayItClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The Forge mod entrypoint. Bootstraps the platform and initializes common
 * code on both sides; client-only setup is gated to the physical client.
 */
@Mod("sayitenglish")
public class ForgeEntrypoint {

    public ForgeEntrypoint(FMLJavaModLoadingContext context) {
        ForgePlatform.bootstrap(context);

        // The order matters. The platform is bootstrapped before common init registers through it,
        // and channels are set up only after init.
        SayIt.registerItems();
        SayIt.init();
        ForgePlatform.setupChannels();

        // Client setup runs only on the physical client, because client render classes are absent
        // on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClientPlatform.bootstrap();
            SayItClient.init();
        }
    }
}
