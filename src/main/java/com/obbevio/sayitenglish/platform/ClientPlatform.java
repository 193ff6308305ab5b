/*
 * Declares the client-side hooks the mod uses to plug into the game: entity renderers, HUD layers,
 * player render layers, key mappings, screen and tooltip callbacks, tick and disconnect listeners,
 * and client networking. Callers reach them through the shared instance I, a ForgeClientPlatform,
 * so each call lands either in one of that class's deferred lists or in a Forge event listener it
 * attaches at once.
 */
package com.obbevio.sayitenglish.platform;

import com.obbevio.sayitenglish.platform.forge.ForgeClientPlatform;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

public interface ClientPlatform {
    /**
     * Built when the interface is first initialized, so every caller shares this one instance.
     */
    ClientPlatform I = new ForgeClientPlatform();

    void onScreenDrawn(ScreenDrawer drawer);

    <T extends Entity> void entityRenderer(Supplier<? extends EntityType<? extends T>> type, EntityRendererProvider<T> factory);

    void hudLayer(Identifier name, HudRenderer renderer);

    void onClientTickEnd(Runnable listener);

    void onWorldLeave(Runnable listener);

    void settingsScreen(Function<Screen, Screen> factory);

    <T extends ModPacket> void receivePacket(ModPacketType<T> type, Consumer<T> handler);

    /**
     * In the Forge implementation the packet is dropped without error when there is no connection
     * or the server lacks the mod's channel.
     */
    void sendToServer(ModPacket packet);

    boolean serverHasChannel(ModPacketType<?> type);

    void onItemTooltip(BiConsumer<ItemStack, List<Component>> listener);

    void playerLayer(Function<LivingEntityRenderer, RenderLayer> factory);

    void registerKey(KeyMapping key);

    @FunctionalInterface
    interface HudRenderer {
        void draw(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }

    @FunctionalInterface
    interface ScreenDrawer {
        void draw(Screen screen, GuiGraphicsExtractor graphics);
    }
}
