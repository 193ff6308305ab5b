/*
 * Adapts the mod's loader-neutral Platform calls to Forge by wrapping each caller's listener in a
 * Forge event listener and adding it to the matching event bus. Only registry work goes through
 * the mod bus bound by bootstrap. Packet types are collected into static lists by
 * clientboundPacket and serverboundPacket, and setupChannels later turns them into one payload
 * channel, so it must run after every packet registration. Inbound clientbound packets are routed
 * by packet id to CLIENT_RECEIVERS on the main thread, and serverbound ones go to their handler
 * together with the sending player. Block breaks are queued and confirmed on the next server tick.
 */
package com.obbevio.sayitenglish.platform.forge;

import com.obbevio.sayitenglish.SayIt;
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
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.payload.PayloadFlow;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Forge implementation of {@link Platform}, bound to the mod's lifecycle event bus.
 */
public final class ForgePlatform implements Platform {

    /**
     * Given to the main channel as its network protocol version in setupChannels.
     */
    private static final int NETWORK_VERSION = 1;

    /**
     * Set by bootstrap and read only through modEventBus(). Only register needs it, because the
     * other listeners go to each event's own static BUS.
     */
    private static BusGroup modEventBus;

    /**
     * Stays null until setupChannels builds it; sendToPlayer and canSendTo treat null as "cannot
     * send".
     */
    private static Channel<CustomPacketPayload> mainChannel;

    /**
     * Appended by clientboundPacket and read once, in registration order, by setupChannels; types
     * added afterwards never reach the channel.
     */
    static final List<ModPacketType<?>> CLIENT_PACKETS = new ArrayList<>();

    /**
     * Keeps a packet type and its handler under the same T, so addServerbound can pass the decoded
     * packet to the handler without a cast.
     */
    private record ServerPacket<T extends ModPacket>(ModPacketType<T> type, BiConsumer<T, ServerPlayer> handler) {
    }

    private static final List<ServerPacket<?>> SERVER_PACKETS = new ArrayList<>();

    /**
     * Looked up by packet type id in dispatchOnClient; a packet whose id has no entry is dropped
     * without error.
     */
    static final Map<Identifier, Consumer<ModPacket>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    /**
     * Binds the mod event bus from the mod loading context.
     *
     * @param context the mod loading context carrying the mod event bus group
     */
    static void bootstrap(FMLJavaModLoadingContext context) {
        modEventBus = context.getModBusGroup();
    }

    /**
     * Returns the bound mod event bus, failing if {@link #bootstrap} was not called.
     */
    private static BusGroup modEventBus() {
        if (modEventBus == null) {
            throw new IllegalStateException("ForgePlatform.bootstrap(...) was not called");
        }
        return modEventBus;
    }

    @Override
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<Registrar<T>> group) {
        // Each call adds its own RegisterEvent listener. Passing registryKey to event.register
        // makes Forge run the callback only while that registry is being filled. The Registrar
        // hands each entry to the helper and returns the same value so callers can keep the
        // instance.
        Consumer<RegisterEvent> listener = event -> event.register(registryKey, helper -> group.accept(new Registrar<>() {
            @Override
            public ResourceKey<? extends Registry<T>> registryKey() {
                return registryKey;
            }

            @Override
            public <V extends T> V register(ResourceKey<T> key, V value) {
                helper.register(key, value);
                return value;
            }
        }));
        // RegisterEvent is a mod-bus event, so this fails with IllegalStateException if bootstrap
        // has not run yet.
        RegisterEvent.getBus(modEventBus()).addListener(listener);
    }

    @Override
    public void registerAttributes(Supplier<? extends EntityType<? extends LivingEntity>> type,
                                   Supplier<AttributeSupplier.Builder> builder) {
        // Both suppliers are resolved only when the event fires, so the entity type must already
        // be registered by then. A fresh builder is built on each firing.
        Consumer<EntityAttributeCreationEvent> listener =
                event -> event.put(type.get(), builder.get().build());
        EntityAttributeCreationEvent.BUS.addListener(listener);
    }

    @Override
    public void addToTab(ResourceKey<CreativeModeTab> tab, Supplier<List<ItemLike>> items) {
        Consumer<BuildCreativeModeTabContentsEvent> listener = event -> {
            // The event fires once per tab, so only the requested tab gets the items. The supplier
            // is evaluated on every rebuild of that tab.
            if (tab.equals(event.getTabKey())) {
                for (ItemLike item : items.get()) {
                    event.accept(item);
                }
            }
        };
        BuildCreativeModeTabContentsEvent.BUS.addListener(listener);
    }

    @Override
    public void onServerTickEnd(Consumer<MinecraftServer> listener) {
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> listener.accept(event.server()));
    }

    @Override
    public void onLevelTickEnd(Consumer<ServerLevel> listener) {
        TickEvent.LevelTickEvent.Post.BUS.addListener(event -> {
            Level eventLevel = event.level();
            // Level ticks also fire for client levels; only server levels reach the listener.
            if (eventLevel instanceof ServerLevel level) {
                listener.accept(level);
            }
        });
    }

    @Override
    public void onServerStopped(Consumer<MinecraftServer> listener) {
        ServerStoppedEvent.BUS.addListener(event -> listener.accept(event.getServer()));
    }

    /**
     * Pending break checks shared by every onBlockBroken listener, drained at the start of each
     * server tick by processBroken.
     */
    private static final List<Runnable> AFTER_BREAK = new ArrayList<>();
    /**
     * Ensures a single tick hook drains AFTER_BREAK, however many break listeners are added.
     */
    private static boolean breakHooked;

    @Override
    public void onBlockBroken(Platform.BlockBroken listener) {
        Consumer<BlockEvent.BreakEvent> capture = event -> {
            LevelAccessor levelAccess = event.getLevel();
            if (!(levelAccess instanceof ServerLevel level)) {
                return;
            }
            Player eventPlayer = event.getPlayer();
            if (!(eventPlayer instanceof ServerPlayer player)) {
                return;
            }
            // The break event fires before the block is removed. The position is copied, and the
            // state and block entity are read now, because the block entity is gone once removal
            // happens.
            BlockPos pos = event.getPos().immutable();
            BlockState state = event.getState();
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // Checked on the next server tick, so only breaks that actually happened are reported
            AFTER_BREAK.add(() -> {
                // Reference comparison against the captured state. If the break was cancelled, the
                // block keeps that state and nothing is reported; any other state, such as air,
                // counts as broken.
                if (level.getBlockState(pos) != state) {
                    listener.onBroken(level, player, pos, state, blockEntity);
                }
            });
        };
        // Lowest priority, so other mods get to cancel the break first
        BlockEvent.BreakEvent.BUS.addListener((byte) -128, capture);
        if (!breakHooked) {
            breakHooked = true;
            TickEvent.ServerTickEvent.Pre.BUS.addListener(event -> processBroken());
        }
    }

    private static void processBroken() {
        if (AFTER_BREAK.isEmpty()) {
            return;
        }
        // The queue is copied and cleared before running, so checks added while this batch runs
        // wait for the next tick instead of changing the list being iterated.
        List<Runnable> queue = new ArrayList<>(AFTER_BREAK);
        AFTER_BREAK.clear();
        queue.forEach(Runnable::run);
    }

    @Override
    public void onBlockUse(Platform.BlockUse listener) {
        // Returning true from this listener cancels the event. Any result other than PASS stops
        // normal handling and is reported as the interaction result.
        PlayerInteractEvent.RightClickBlock.BUS.addListener(event -> {
            InteractionResult result =
                    listener.onUse(event.getEntity(), event.getLevel(), event.getHand(), event.getHitVec());
            if (result != InteractionResult.PASS) {
                event.setCancellationResult(result);
                return true;
            }
            return false;
        });
    }

    @Override
    public void onEntityAction(Platform.EntityAction listener) {
        // The third argument tells an attack (true) from a specific entity interaction (false).
        AttackEntityEvent.BUS.addListener(event ->
                listener.blocked(event.getEntity(), event.getTarget(), true));
        PlayerInteractEvent.EntityInteractSpecific.BUS.addListener(event ->
                listener.blocked(event.getEntity(), event.getTarget(), false));
    }

    @Override
    public void onJoin(Consumer<ServerPlayer> listener) {
        Consumer<PlayerEvent.PlayerLoggedInEvent> loggedIn = event -> {
            Player entity = event.getEntity();
            if (entity instanceof ServerPlayer player) {
                listener.accept(player);
            }
        };
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(loggedIn);
    }

    @Override
    public void onLeave(Consumer<ServerPlayer> listener) {
        Consumer<PlayerEvent.PlayerLoggedOutEvent> loggedOut = event -> {
            Player entity = event.getEntity();
            if (entity instanceof ServerPlayer player) {
                listener.accept(player);
            }
        };
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(loggedOut);
    }

    @Override
    public void commands(Platform.CommandRegistration listener) {
        Consumer<RegisterCommandsEvent> registration = event -> listener.register(
                event.getDispatcher(), event.getBuildContext(), event.getCommandSelection());
        RegisterCommandsEvent.BUS.addListener(registration);
    }

    @Override
    public void modifyBuiltinLoot(Platform.LootModifier listener) {
        // Called for every loaded loot table with its name. Each pool the listener supplies is
        // built and appended to that table.
        Consumer<LootTableLoadEvent> modifier = event -> listener.modify(event.getName(),
                pool -> event.getTable().addPool(pool.build()));
        LootTableLoadEvent.BUS.addListener(modifier);
    }

    @Override
    public <T extends ModPacket> void clientboundPacket(ModPacketType<T> type) {
        // Only takes effect if called before setupChannels.
        CLIENT_PACKETS.add(type);
    }

    @Override
    public <T extends ModPacket> void serverboundPacket(ModPacketType<T> type, BiConsumer<T, ServerPlayer> handler) {
        // Like clientboundPacket, this must come before setupChannels to be part of the channel.
        SERVER_PACKETS.add(new ServerPacket<>(type, handler));
    }

    static Identifier channelIdOf(ModPacket packet) {
        // The packet type's id doubles as the key into CLIENT_RECEIVERS.
        return packet.type().id();
    }

    /**
     * Dispatches an inbound packet to the matching client-side receiver, if one is registered.
     */
    static void dispatchOnClient(ModPacket packet) {
        Consumer<ModPacket> receiver = CLIENT_RECEIVERS.get(channelIdOf(packet));
        if (receiver != null) {
            receiver.accept(packet);
        }
    }

    static void setupChannels() {
        // One channel, named from SayIt.id("main"), carries all packets. The flow is built
        // clientbound first, then switched to serverbound, and each direction adds its types in
        // registration order.
        PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow = ChannelBuilder
                .named(SayIt.id("main"))
                .networkProtocolVersion(NETWORK_VERSION)
                .payloadChannel()
                .play()
                .clientbound();
        for (ModPacketType<?> type : CLIENT_PACKETS) {
            flow = addClientbound(flow, type);
        }
        flow = flow.serverbound();
        for (ServerPacket<?> packet : SERVER_PACKETS) {
            flow = addServerbound(flow, packet);
        }
        mainChannel = flow.build();
    }

    /**
     * Narrows a packet type's codec to the channel's {@code RegistryFriendlyByteBuf} buffer type.
     */
    private static <T extends ModPacket> StreamCodec<RegistryFriendlyByteBuf, T> codec(ModPacketType<T> type) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = type.codec();
        // The stored codec accepts any supertype of RegistryFriendlyByteBuf, so narrowing it to
        // that buffer type fits the channel's flow.
        return codec.cast();
    }

    private static <T extends ModPacket> PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> addClientbound(
            PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow,
            ModPacketType<T> type) {
        return flow.add(type.type(), codec(type), (packet, context) -> {
            // Dispatch is deferred to the main thread instead of running on the network thread;
            // the packet is marked handled either way.
            context.enqueueWork(() -> dispatchOnClient(packet));
            context.setPacketHandled(true);
        });
    }

    private static <T extends ModPacket> PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> addServerbound(
            PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow,
            ServerPacket<T> packet) {
        return flow.add(packet.type().type(), codec(packet.type()), (incoming, context) -> {
            // The sender is read before queueing. When there is no sending player, the work still
            // runs but the handler is skipped.
            ServerPlayer player = context.getSender();
            context.enqueueWork(() -> {
                if (player != null) {
                    packet.handler().accept(incoming, player);
                }
            });
            context.setPacketHandled(true);
        });
    }

    /**
     * The bound channel, or {@code null} if the channels were not set up.
     */
    static Channel<CustomPacketPayload> channel() {
        return mainChannel;
    }

    @Override
    public void sendToPlayer(ServerPlayer player, ModPacket packet) {
        Channel<CustomPacketPayload> channel = channel();
        // isRemotePresent checks that the other side has this channel, so a player whose client
        // lacks it is skipped without an error.
        if (channel != null && player.connection != null
                && channel.isRemotePresent(player.connection.getConnection())) {
            channel.send(packet, player.connection.getConnection());
        }
    }

    @Override
    public boolean canSendTo(ServerPlayer player, ModPacketType<?> type) {
        Channel<CustomPacketPayload> channel = channel();
        // The type argument is not consulted; the answer is the same for every packet type.
        return channel != null && player.connection != null
                && channel.isRemotePresent(player.connection.getConnection());
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean modLoaded(String modId) {
        return ModList.isLoaded(modId);
    }
}
