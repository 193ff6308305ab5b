package com.obbevio.sayitenglish.platform.neoforge;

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
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * NeoForge implementation of {@link ClientPlatform}. Game events are listened
 * to on the NeoForge game bus, while {@link #bootstrap} binds this class's
 * mod-bus registration listeners.
 */
public final class NeoForgeClientPlatform implements ClientPlatform {

    /**
     * The {@link ModContainer} captured in {@link #bootstrap}, required to
     * register the NeoForge {@code IConfigScreenFactory} extension point in
     * {@link #settingsScreen}.
     */
    private static ModContainer container;

    /**
     * These lists are filled by the public registration methods during client init. Each is read
     * when its mod-bus event fires, so only entries added before that event get registered.
     */
    private static final List<RendererEntry<?>> RENDERERS = new ArrayList<>();
    private static final List<HudLayer> LAYERS = new ArrayList<>();
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final List<Function<LivingEntityRenderer, RenderLayer>> PLAYER_LAYERS = new ArrayList<>();

    /**
     * Binds the registration-flushing listeners on the supplied mod bus.
     * Called once from the dist-gated block in {@link NeoForgeEntrypoint}
     * after the {@link NeoForgePlatform} bootstrap on the same bus. Also
     * captures {@code modContainer} for {@link #settingsScreen}.
     */
    static void bootstrap(IEventBus modBus, ModContainer modContainer) {
        // This is stored before the listeners are added so that settingsScreen works for any
        // caller that runs after bootstrap.
        container = modContainer;
        // Each listener walks its list at event time, not at bootstrap time. That is why calls
        // made later in SayItClient.init are still registered.
        modBus.addListener(
                EntityRenderersEvent.RegisterRenderers.class,
                event -> RENDERERS.forEach(renderer -> renderer.register(event)));
        modBus.addListener(
                RegisterGuiLayersEvent.class,
                event -> LAYERS.forEach(layer -> event.registerAboveAll(layer.name(), layer.renderer()::draw)));
        // Keys registered through registerKey after RegisterKeyMappingsEvent has fired are never
        // bound.
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> KEY_MAPPINGS.forEach(event::register));
        modBus.addListener(EntityRenderersEvent.AddLayers.class, NeoForgeClientPlatform::addPlayerLayers);
        modBus.addListener(RegisterClientPayloadHandlersEvent.class, NeoForgeClientPlatform::registerPacketHandlers);
    }

    /**
     * Hook for the {@link RegisterClientPayloadHandlersEvent} on the mod bus.
     * Walks every queued clientbound {@link ModPacketType} in
     * {@link NeoForgePlatform#CLIENT_PACKETS} and routes each inbound payload
     * through {@link NeoForgePlatform#dispatchOnClient}.
     */
    private static void registerPacketHandlers(RegisterClientPayloadHandlersEvent event) {
        // Only types queued through clientboundPacket before this event fires get a client
        // handler. The common registration in NeoForgePlatform attaches none.
        for (ModPacketType<?> type : NeoForgePlatform.CLIENT_PACKETS) {
            registerHandler(event, type);
        }
    }

    /**
     * Registers a single inbound payload handler bound to the
     * {@link NeoForgePlatform#CLIENT_RECEIVERS} dispatch table via
     * {@link NeoForgePlatform#dispatchOnClient}.
     */
    private static <T extends ModPacket> void registerHandler(RegisterClientPayloadHandlersEvent event, ModPacketType<T> type) {
        // Every clientbound type shares this one handler, and routing happens by identifier in
        // dispatchOnClient. A payload with no matching receiver is ignored.
        event.register(type.type(), (payload, context) -> NeoForgePlatform.dispatchOnClient((ModPacket) payload));
    }

    @Override
    public <T extends Entity> void entityRenderer(Supplier<? extends EntityType<? extends T>> type, EntityRendererProvider<T> factory) {
        // The supplier is kept unresolved so the entity type is only looked up when
        // RegisterRenderers fires, after registries are filled.
        RENDERERS.add(new RendererEntry<>(type, factory));
    }

    @Override
    public void hudLayer(Identifier name, HudRenderer renderer) {
        LAYERS.add(new HudLayer(name, renderer));
    }

    @Override
    public void onClientTickEnd(Runnable listener) {
        // Post fires after the client tick has run, which is the tick "end" this method promises.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> listener.run());
    }

    @Override
    public void onScreenDrawn(ScreenDrawer drawer) {
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Render.Post.class, event -> drawer.draw(event.getScreen(), event.getGuiGraphics()));
    }

    @Override
    public void onWorldLeave(Runnable listener) {
        // The listener is handed to the client executor rather than run inside the logging-out
        // event.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                event -> Minecraft.getInstance().execute(listener));
    }

    @Override
    public void onItemTooltip(BiConsumer<ItemStack, List<Component>> listener) {
        NeoForge.EVENT_BUS.addListener(ItemTooltipEvent.class,
                event -> listener.accept(event.getItemStack(), event.getToolTip()));
    }

    /**
     * Hook for {@link EntityRenderersEvent.AddLayers}.
     * {@link EntityRenderersEvent.AddLayers#getSkins()} returns the known
     * {@link PlayerModelType}s; we look each one up via
     * {@link EntityRenderersEvent.AddLayers#getPlayerRenderer} and register
     * every {@link Function} in {@link #PLAYER_LAYERS} (filled by
     * {@link #playerLayer}) against it.
     */
    private static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            // A renderer that is null, or not a LivingEntityRenderer, is skipped by the check
            // below.
            Object renderer = event.getPlayerRenderer(skin);
            if (renderer instanceof LivingEntityRenderer living) {
                // Each factory is applied once per model type, so every player renderer gets its
                // own layer instance.
                PLAYER_LAYERS.forEach(factory -> living.addLayer(factory.apply(living)));
            }
        }
    }

    @Override
    public void playerLayer(Function<LivingEntityRenderer, RenderLayer> factory) {
        PLAYER_LAYERS.add(factory);
    }

    /**
     * Stores the supplied listener in
     * {@link NeoForgePlatform#CLIENT_RECEIVERS} keyed by the packet's
     * &lt;channel&gt; {@link Identifier}. That map is consulted by
     * {@link NeoForgePlatform#dispatchOnClient}.
     */
    @Override
    public <T extends ModPacket> void receivePacket(ModPacketType<T> type, Consumer<T> handler) {
        // This cast relies on the channel key mapping to exactly one packet type. Calling this
        // again for the same channel replaces the earlier handler.
        NeoForgePlatform.CLIENT_RECEIVERS.put(type.channel(), packet -> handler.accept((T) packet));
    }

    @Override
    public void sendToServer(ModPacket packet) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Nothing is sent while disconnected, or when the server has not announced this channel.
        // Payloads are registered as optional, so such servers can still be joined. The empty
        // array means no extra payloads.
        if (connection != null && connection.hasChannel(packet.type())) {
            ClientPacketDistributor.sendToServer(packet, new CustomPacketPayload[0]);
        }
    }

    @Override
    public boolean serverHasChannel(ModPacketType<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // This returns false while there is no connection.
        return connection != null && connection.hasChannel(type.type());
    }

    @Override
    public void registerKey(KeyMapping key) {
        KEY_MAPPINGS.add(key);
    }

    // Registers the config screen factory on the container captured in bootstrap().
    @Override
    public void settingsScreen(Function<Screen, Screen> factory) {
        // Bootstrap must have run first. The mod argument is ignored; only the parent screen
        // reaches the factory.
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> factory.apply(parent));
    }

    /**
     * Pairs a renderer supplier with its factory for deferred registration
     * against {@link EntityRenderersEvent.RegisterRenderers}.
     */
    private record RendererEntry<T extends Entity>(
            Supplier<? extends EntityType<? extends T>> type,
            EntityRendererProvider<T> factory) {

        void register(EntityRenderersEvent.RegisterRenderers event) {
            // The entity type is resolved here, at event time, for the reason given in
            // entityRenderer.
            event.registerEntityRenderer(type.get(), factory);
        }
    }

    /**
     * Pairs a HUD layer name with its renderer for deferred registration
     * against {@link RegisterGuiLayersEvent}.
     */
    private record HudLayer(Identifier name, HudRenderer renderer) {
    }
}
