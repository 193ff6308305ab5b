/*
 * Connects the mod's client-side hooks to Fabric's client events and registries. Each method
 * either registers the given callback or object with one Fabric event or registry, or runs one
 * Fabric networking call. Event callbacks adapt Fabric's arguments to the mod's interfaces and
 * drop the ones the mod does not use. The settings screen factory is the only state: it sits in a
 * static volatile field, and ModMenuIntegration reads that field whenever mod-menu asks for a
 * config screen.
 */
package com.obbevio.sayitenglish.platform.fabric;

import com.obbevio.sayitenglish.platform.ClientPlatform;
import com.obbevio.sayitenglish.platform.ModPacket;
import com.obbevio.sayitenglish.platform.ModPacketType;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

/**
 * Fabric {@link ClientPlatform} implementation. Most client events map one-to-one onto Fabric's client API.
 */
public final class FabricClientPlatform implements ClientPlatform {
    /** Stored for {@link ModMenuIntegration} to supply the settings screen to mod-menu's config button. */
    static volatile Function<Screen, Screen> settingsScreen;

    /**
     * The supplier is resolved right away, so the entity type must already be registered when this
     * runs.
     */
    @Override
    public <T extends Entity> void entityRenderer(final Supplier<? extends EntityType<? extends T>> type,
                                                  final EntityRendererProvider<T> factory) {
        EntityRendererRegistry.register(type.get(), factory);
    }

    @Override
    public void hudLayer(final Identifier name, final HudRenderer renderer) {
        // addLast puts the element after every HUD element registered so far, under the given
        // identifier.
        HudElementRegistry.addLast(name, renderer::draw);
    }

    @Override
    public void onScreenDrawn(final ScreenDrawer drawer) {
        // AFTER_INIT fires each time a screen is initialized, and afterExtract(screen) attaches
        // the listener to that screen instance. The drawer receives only the screen and graphics;
        // the mouse coordinates and delta are dropped.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) ->
                ScreenEvents.afterExtract(screen).register(
                        (s, g, mx, my, d) -> drawer.draw(s, g)));
    }

    @Override
    public void onClientTickEnd(final Runnable listener) {
        // The client instance is dropped, and the listener runs at the end of each client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> listener.run());
    }

    /**
     * Fabric fires DISCONNECT when the play connection to a server ends.
     */
    @Override
    public void onWorldLeave(final Runnable listener) {
        // Run the listener on the client thread.
        ClientPlayConnectionEvents.DISCONNECT.register((connection, client) -> client.execute(listener));
    }

    @Override
    public void onItemTooltip(final BiConsumer<ItemStack, List<Component>> listener) {
        // The listener receives the same lines list Fabric renders, so lines it appends show up in
        // the tooltip. The context and flag are dropped.
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> listener.accept(stack, lines));
    }

    @Override
    public <T extends ModPacket> void receivePacket(final ModPacketType<T> type,
                                                    final Consumer<T> packetHandler) {
        // Only the decoded payload is passed on; the networking context is dropped.
        ClientPlayNetworking.registerGlobalReceiver(type.type(),
                (payload, context) -> packetHandler.accept(payload));
    }

    @Override
    public void sendToServer(final ModPacket packet) {
        // canSend is false while not connected and for a server without the channel: dropped.
        if (ClientPlayNetworking.canSend(packet.type())) ClientPlayNetworking.send(packet);
    }

    @Override
    public boolean serverHasChannel(final ModPacketType<?> type) {
        // This is the same test sendToServer applies, so callers can check before building a
        // packet.
        return ClientPlayNetworking.canSend(type.type());
    }

    @Override
    public void playerLayer(final Function<LivingEntityRenderer, RenderLayer> factory) {
        // The callback fires for each living-entity renderer being built, with a raw
        // LivingEntityRenderer type.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // Only player avatar renderers get the layer, and the factory is called once for each
            // matching renderer.
            if (renderer instanceof AvatarRenderer) {
                helper.register(factory.apply(renderer));
            }
        });
    }

    @Override
    public void registerKey(final KeyMapping key) {
        KeyMappingHelper.registerKeyMapping(key);
    }

    /**
     * A later call replaces the earlier factory. The field is volatile so that reads from
     * ModMenuIntegration see the latest value.
     */
    @Override
    public void settingsScreen(final Function<Screen, Screen> factory) {
        settingsScreen = factory;
    }
}
