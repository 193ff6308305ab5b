/*
 * Adapts the client hooks to Forge events. Renderers, HUD layers, key mappings and player layers
 * are queued in static lists and replayed when Forge fires the matching registration event, so
 * they must be queued before that event fires; tick, screen-draw, disconnect and tooltip hooks
 * attach a listener at once. Client networking goes through the channel and receiver map held by
 * ForgePlatform. bootstrap must run once, on the physical client, to wire the deferred lists to
 * their events.
 */
package com.obbevio.sayitenglish.platform.forge;

import com.obbevio.sayitenglish.platform.ClientPlatform;
import com.obbevio.sayitenglish.platform.ModPacket;
import com.obbevio.sayitenglish.platform.ModPacketType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.network.Channel;

/**
 * Forge client (render-side) events. Entity renderers, HUD overlay layers and
 * client ticks all live on the physical client, so this is only bootstrapped there.
 */
public final class ForgeClientPlatform implements ClientPlatform {

    /** A deferred {@code EntityRenderersEvent.RegisterRenderers} registration. */
    private record RendererEntry<T extends Entity>(
            Supplier<? extends EntityType<? extends T>> type,
            EntityRendererProvider<T> factory) {
        /**
         * The entity type is read from its supplier only here, when the event fires, so it may be
         * registered after the entry is queued.
         */
        void register(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(this.type.get(), this.factory);
        }
    }

    /** A deferred HUD overlay layer. */
    private record HudLayer(Identifier name, HudRenderer renderer) {
    }

    /**
     * Shared by every call and read only inside the event listeners, so entries are applied in the
     * order they were queued.
     */
    private static final List<RendererEntry<?>> RENDERERS = new ArrayList<>();
    private static final List<HudLayer> LAYERS = new ArrayList<>();
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final List<Function<LivingEntityRenderer, RenderLayer>> PLAYER_LAYERS = new ArrayList<>();

    /**
     * Each call adds another listener per event, so calling it twice would apply every queued
     * entry twice.
     */
    static void bootstrap() {
        EntityRenderersEvent.RegisterRenderers.BUS
                .addListener(e -> RENDERERS.forEach(c -> c.register(e)));
        // The method reference adapts each HudRenderer to the layered draw's callback; layers are
        // added in queue order under their names.
        AddGuiOverlayLayersEvent.BUS.addListener(e ->
                LAYERS.forEach(k -> e.getLayeredDraw().add(k.name(), k.renderer()::draw)));
        RegisterKeyMappingsEvent.BUS.addListener(e -> KEY_MAPPINGS.forEach(e::register));
        // Attach our render layers to every player model renderer.
        EntityRenderersEvent.AddLayers.BUS.addListener(ForgeClientPlatform::addPlayerLayers);
    }

    @Override
    public <T extends Entity> void entityRenderer(Supplier<? extends EntityType<? extends T>> type,
                                                  EntityRendererProvider<T> factory) {
        RENDERERS.add(new RendererEntry<>(type, factory));
    }

    @Override
    public void hudLayer(Identifier name, HudRenderer renderer) {
        LAYERS.add(new HudLayer(name, renderer));
    }

    @Override
    public void onClientTickEnd(Runnable listener) {
        TickEvent.ClientTickEvent.Post.BUS.addListener(e -> listener.run());
    }

    @Override
    public void onScreenDrawn(ScreenDrawer drawer) {
        ScreenEvent.Render.Post.BUS.addListener(e -> drawer.draw(e.getScreen(), e.getGuiGraphics()));
    }

    @Override
    public void onWorldLeave(Runnable listener) {
        // Hands the listener to the client's executor instead of calling it directly inside the
        // event, so it runs on the client thread.
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(e ->
                Minecraft.getInstance().execute(listener));
    }

    @Override
    public void onItemTooltip(BiConsumer<ItemStack, List<Component>> listener) {
        ItemTooltipEvent.BUS.addListener(e -> listener.accept(e.getItemStack(), e.getToolTip()));
    }

    /**
     * Runs the loop once per player model type, so every model variant gets its own layers.
     */
    private static void addPlayerLayers(EntityRenderersEvent.AddLayers e) {
        for (PlayerModelType model : e.getModelTypes()) {
            Object render = e.getPlayerRenderer(model);
            // Renderers that are not a LivingEntityRenderer are skipped, since addLayer is only
            // called on living renderers.
            if (render instanceof LivingEntityRenderer lr) {
                // Each factory is invoked once per renderer, so each renderer gets the layer that
                // factory builds for it.
                PLAYER_LAYERS.forEach(f -> lr.addLayer(f.apply(lr)));
            }
        }
    }

    @Override
    public void playerLayer(Function<LivingEntityRenderer, RenderLayer> factory) {
        PLAYER_LAYERS.add(factory);
    }

    // ----- client networking -----

    @Override
    public <T extends ModPacket> void receivePacket(ModPacketType<T> type, Consumer<T> handler) {
        // Keyed by the type's channel. The raw Consumer cast lets a typed handler sit in the
        // shared map; the payload is passed on unchecked, so the handler relies on that channel
        // carrying packets of type T.
        ForgePlatform.CLIENT_RECEIVERS.put(type.channel(),
                p -> ((Consumer) handler).accept(p));
    }

    @Override
    public void sendToServer(ModPacket packet) {
        // Null when not connected to a world, such as on the title screen; the packet is then
        // dropped.
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) {
            return;
        }
        Channel<CustomPacketPayload> channel = ForgePlatform.channel();
        // The channel may be null, and isRemotePresent checks that the server end of this
        // connection has it; if either check fails the packet is dropped.
        if (channel != null && channel.isRemotePresent(conn.getConnection())) {
            channel.send(packet, conn.getConnection());
        }
    }

    @Override
    public boolean serverHasChannel(ModPacketType<?> type) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) {
            return false;
        }
        Channel<CustomPacketPayload> channel = ForgePlatform.channel();
        // Same checks as sendToServer, so true means a send right now would go out.
        return channel != null && channel.isRemotePresent(conn.getConnection());
    }

    @Override
    public void registerKey(KeyMapping key) {
        KEY_MAPPINGS.add(key);
    }

    @Override
    public void settingsScreen(Function<Screen, Screen> factory) {
        MinecraftForge.registerConfigScreen(factory);
    }
}
