package com.obbevio.sayitenglish.platform.neoforge;

import com.obbevio.sayitenglish.platform.ModPacket;
import com.obbevio.sayitenglish.platform.ModPacketType;
import com.obbevio.sayitenglish.platform.Platform;
import com.obbevio.sayitenglish.platform.Registrar;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * NeoForge implementation of {@link Platform}. Game events are listened to on
 * the NeoForge game bus, while {@link #bootstrap} captures the mod bus used
 * for this class's registration listeners.
 */
public final class NeoForgePlatform implements Platform {

    /**
     * Network protocol version passed to
     * {@link RegisterPayloadHandlersEvent#registrar(String)}.
     */
    private static final String NETWORK_VERSION = "1";

    /**
     * This is null until bootstrap. It is read only through modEventBus(), which fails loudly
     * instead of adding listeners to nothing.
     */
    private static IEventBus modEventBus;

    /**
     * Client packets queued during mod init for registration on the
     * {@link RegisterPayloadHandlersEvent} fired on the mod bus.
     */
    static final List<ModPacketType<?>> CLIENT_PACKETS = new ArrayList<>();
    /**
     * Serverbound types paired with their handlers, drained into the registrar in registerPackets.
     */
    private static final List<ServerPacket<?>> SERVER_PACKETS = new ArrayList<>();

    /**
     * Inbound dispatch table consulted by {@link NeoForgePlatform#dispatchOnClient}, keyed by the
     * packet &lt;channel&gt; {@link Identifier}. Populated by
     * {@link NeoForgeClientPlatform#receivePacket}.
     */
    static final Map<Identifier, Consumer<ModPacket>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    /**
     * Captures the mod-bus reference and registers the
     * {@link RegisterPayloadHandlersEvent} listener on it, so that later
     * mod-bus calls in this class have a non-null bus.
     */
    static void bootstrap(IEventBus modBus) {
        modEventBus = modBus;
        // The listener is added now, while the queues are still empty. They are read when the
        // event fires, so packets queued later during init are included.
        modBus.addListener(RegisterPayloadHandlersEvent.class, NeoForgePlatform::registerPackets);
    }

    private static IEventBus modEventBus() {
        if (modEventBus == null) {
            throw new IllegalStateException("NeoForgePlatform.bootstrap(modBus) was not called");
        }
        return modEventBus;
    }

    @Override
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<Registrar<T>> group) {
        // Each call adds its own RegisterEvent listener. event.register only runs the helper for
        // the matching registry, so each group runs for its own registry alone.
        modEventBus().addListener(RegisterEvent.class, event -> event.register(registryKey,
                helper -> group.accept(new Registrar<>() {
                    @Override
                    public ResourceKey<? extends Registry<T>> registryKey() {
                        return registryKey;
                    }

                    @Override
                    public <V extends T> V register(ResourceKey<T> key, V value) {
                        helper.register(key, value);
                        // The same instance is returned so callers can keep a reference to what
                        // they registered.
                        return value;
                    }
                })));
    }

    @Override
    public void registerAttributes(Supplier<? extends EntityType<? extends LivingEntity>> type, Supplier<AttributeSupplier.Builder> builder) {
        // Both suppliers are resolved only when the event fires, and the attribute builder is
        // built then.
        modEventBus().addListener(EntityAttributeCreationEvent.class, event -> event.put(type.get(), builder.get().build()));
    }

    @Override
    public void addToTab(ResourceKey<CreativeModeTab> tab, Supplier<List<ItemLike>> items) {
        modEventBus().addListener(BuildCreativeModeTabContentsEvent.class, event -> {
            // This listener sees every tab being built; items are added only to the matching key.
            // items.get() is called each time that tab is built.
            if (event.getTabKey().equals(tab)) {
                for (ItemLike item : items.get()) {
                    event.accept(item);
                }
            }
        });
    }

    @Override
    public void onServerTickEnd(Consumer<MinecraftServer> listener) {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> listener.accept(event.getServer()));
    }

    @Override
    public void onLevelTickEnd(Consumer<ServerLevel> listener) {
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event -> {
            // LevelTickEvent also fires for client levels; only server levels reach the listener.
            if (event.getLevel() instanceof ServerLevel level) {
                listener.accept(level);
            }
        });
    }

    @Override
    public void onServerStopped(Consumer<MinecraftServer> listener) {
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> listener.accept(event.getServer()));
    }

    /**
     * Deferred break checks, filled during BreakBlockEvent and drained at the start of the next
     * server tick.
     */
    private static final List<Runnable> AFTER_BREAK = new ArrayList<>();
    /**
     * This ensures a single drain listener exists, however many times onBlockBroken is called.
     */
    private static boolean breakHooked;

    @Override
    public void onBlockBroken(BlockBroken listener) {
        // LOWEST priority with cancelled events excluded, so other handlers get a chance to cancel
        // the break before it is queued.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, BreakBlockEvent.class, event -> {
            if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof ServerPlayer player)) {
                return;
            }
            // An immutable copy is taken because the runnable reads the position a tick later.
            BlockPos pos = event.getPos().immutable();
            BlockState state = event.getState();
            // The block entity is captured now, while it still exists, because the break will
            // remove it.
            BlockEntity blockEntity = level.getBlockEntity(pos);
            AFTER_BREAK.add(() -> {
                // Block states are shared instances, so != means the block really changed. A
                // cancelled break leaves the same state and is not reported.
                if (level.getBlockState(pos) != state) {
                    listener.onBroken(level, player, pos, state, blockEntity);
                }
            });
        });
        if (!breakHooked) {
            breakHooked = true;
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class, event -> {
                if (AFTER_BREAK.isEmpty()) {
                    return;
                }
                // The queue is copied and cleared before running, so anything queued by a runnable
                // waits for the next tick instead of altering the list mid-loop.
                List<Runnable> queue = new ArrayList<>(AFTER_BREAK);
                AFTER_BREAK.clear();
                queue.forEach(Runnable::run);
            });
        }
    }

    @Override
    public void onBlockUse(BlockUse listener) {
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, event -> {
            // Any result other than PASS cancels the vanilla interaction and returns that result.
            // PASS leaves the event alone.
            InteractionResult result = listener.onUse(event.getEntity(), event.getLevel(), event.getHand(), event.getHitVec());
            if (result != InteractionResult.PASS) {
                event.setCanceled(true);
                event.setCancellationResult(result);
            }
        });
    }

    @Override
    public void onEntityAction(EntityAction listener) {
        NeoForge.EVENT_BUS.addListener(AttackEntityEvent.class, event -> {
            // The flag is true for attacks and false for interactions.
            if (listener.blocked(event.getEntity(), event.getTarget(), true)) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.EntityInteract.class, event -> {
            if (listener.blocked(event.getEntity(), event.getTarget(), false)) {
                event.setCanceled(true);
                // An entity interaction needs a cancellation result as well; FAIL is returned.
                event.setCancellationResult(InteractionResult.FAIL);
            }
        });
    }

    @Override
    public void onJoin(Consumer<ServerPlayer> listener) {
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            // Only server-side players are passed on.
            if (event.getEntity() instanceof ServerPlayer player) {
                listener.accept(player);
            }
        });
    }

    @Override
    public void onLeave(Consumer<ServerPlayer> listener) {
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                listener.accept(player);
            }
        });
    }

    @Override
    public void commands(CommandRegistration listener) {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> listener.register(
                event.getDispatcher(), event.getBuildContext(), event.getCommandSelection()));
    }

    @Override
    public void modifyBuiltinLoot(LootModifier listener) {
        // Each pool the listener supplies is built and appended to the table being loaded, which
        // is identified by getName.
        NeoForge.EVENT_BUS.addListener(LootTableLoadEvent.class, event -> listener.modify(
                event.getName(), pool -> event.getTable().addPool(pool.build())));
    }

    /**
     * Queues a clientbound packet for registration on the
     * {@link RegisterPayloadHandlersEvent}. The actual
     * {@code event.registrar(NETWORK_VERSION).playToClient(...)} call happens in
     * {@link #registerPackets(RegisterPayloadHandlersEvent)}.
     */
    @Override
    public <T extends ModPacket> void clientboundPacket(ModPacketType<T> type) {
        // Only types queued before registerPackets runs are registered.
        CLIENT_PACKETS.add(type);
    }

    /**
     * Queues a serverbound packet for registration on the
     * {@link RegisterPayloadHandlersEvent}. The actual
     * {@code event.registrar(NETWORK_VERSION).playToServer(...)} call happens in
     * {@link #registerPackets(RegisterPayloadHandlersEvent)}.
     */
    @Override
    public <T extends ModPacket> void serverboundPacket(ModPacketType<T> type, BiConsumer<T, ServerPlayer> handler) {
        SERVER_PACKETS.add(new ServerPacket<>(type, handler));
    }

    /**
     * Drains the {@link #CLIENT_PACKETS} and {@link #SERVER_PACKETS} queues
     * into a single {@code event.registrar(NETWORK_VERSION).optional()} chain.
     * Clientbound types are registered here without a handler; the client-side
     * handler that routes to {@link NeoForgePlatform#dispatchOnClient(ModPacket)}
     * is attached by {@link NeoForgeClientPlatform}.
     */
    private static void registerPackets(RegisterPayloadHandlersEvent event) {
        // optional() allows peers without these payloads to connect, which is why every send path
        // checks hasChannel first.
        PayloadRegistrar registrar = event.registrar(NETWORK_VERSION).optional();
        for (ModPacketType<?> type : CLIENT_PACKETS) {
            registerClientbound(registrar, type);
        }
        for (ServerPacket<?> packet : SERVER_PACKETS) {
            registerServerbound(registrar, packet);
        }
    }

    /**
     * Registers a single clientbound payload type with its codec.
     */
    private static <T extends ModPacket> void registerClientbound(PayloadRegistrar registrar, ModPacketType<T> type) {
        registrar.playToClient(type.type(), type.codec());
    }

    /**
     * Registers a single serverbound payload handler that resolves the
     * contextual {@link ServerPlayer} before invoking the user handler.
     * Packets received from a non-player connection are dropped since the
     * handler signature requires a player.
     */
    private static <T extends ModPacket> void registerServerbound(PayloadRegistrar registrar, ServerPacket<T> packet) {
        registrar.playToServer(packet.type().type(), packet.type().codec(), (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                packet.handler().accept(payload, player);
            }
        });
    }

    /**
     * Inbound dispatch helper used by the client-side handler registration in
     * {@link NeoForgeClientPlatform}. Looks up the registered receiver for
     * {@code packet.type().id()} in {@link #CLIENT_RECEIVERS} and invokes it.
     */
    static void dispatchOnClient(ModPacket packet) {
        // The lookup uses type().id(), so it only finds receivers whose channel() key is that same
        // identifier. Unmatched packets are dropped.
        Consumer<ModPacket> receiver = CLIENT_RECEIVERS.get(packet.type().id());
        if (receiver != null) {
            receiver.accept(packet);
        }
    }

    @Override
    public void sendToPlayer(ServerPlayer player, ModPacket packet) {
        // The send is skipped silently when the player's client lacks the channel; canSendTo
        // reports this beforehand.
        if (player.connection != null && player.connection.hasChannel(packet.type())) {
            PacketDistributor.sendToPlayer(player, packet, new CustomPacketPayload[0]);
        }
    }

    @Override
    public boolean canSendTo(ServerPlayer player, ModPacketType<?> type) {
        return player.connection != null && player.connection.hasChannel(type.type());
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean modLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    /**
     * Pairs a {@link ModPacketType} with the server-side handler that the
     * inbound registration installs via
     * {@code event.registrar(NETWORK_VERSION).playToServer(...)}.
     */
    private record ServerPacket<T extends ModPacket>(ModPacketType<T> type, BiConsumer<T, ServerPlayer> handler) {
    }
}
