/*
 * Implements the mod's common platform hooks on Fabric. register looks up a built-in registry once
 * through findRegistry, then lets the caller's group write entries into it straight away. Other
 * hooks forward listeners to Fabric events through small adapters: some drop unused arguments, and
 * some turn a boolean into an InteractionResult. Networking has two sides: clientboundPacket and
 * serverboundPacket register payload codecs, with a receiver for server-bound packets, and the
 * send and canSend helpers use those registered types.
 */
package com.obbevio.sayitenglish.platform.fabric;

import com.obbevio.sayitenglish.platform.ModPacket;
import com.obbevio.sayitenglish.platform.ModPacketType;
import com.obbevio.sayitenglish.platform.Platform;
import com.obbevio.sayitenglish.platform.Registrar;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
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

/**
 * Fabric common {@link Platform} implementation.
 * <p>
 * Registry entries are registered eagerly into the built-in registries. Server and tick events map directly onto
 * Fabric's API.
 */
public final class FabricPlatform implements Platform {

    /**
     * The registry is resolved before the group runs, so an unknown key throws before any entry is
     * registered.
     */
    @Override
    public <T> void register(final ResourceKey<? extends Registry<T>> registryKey,
                             final Consumer<Registrar<T>> group) {
        final Registry<T> registry = findRegistry(registryKey);

        // The anonymous Registrar captures the resolved registry, and each register call inserts
        // immediately.
        group.accept(new Registrar<>() {
            @Override
            public ResourceKey<? extends Registry<T>> registryKey() {
                return registryKey;
            }

            @Override
            public <V extends T> V register(final ResourceKey<T> key, final V value) {
                // Registry.register returns the value it was given, so callers can keep their
                // typed object.
                return Registry.register(registry, key, value);
            }
        });
    }

    /**
     * The raw cast is needed because the root registry is typed over Registry<?>, so getValue
     * cannot return Registry<T> directly.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> findRegistry(final ResourceKey<? extends Registry<T>> registryKey) {
        final Registry<T> registry = (Registry<T>) ((Registry) BuiltInRegistries.REGISTRY).getValue(registryKey);
        // A null lookup means the key is not among the built-in registries, and the error names
        // the key.
        if (registry == null) {
            throw new IllegalArgumentException("Unknown registry: " + registryKey);
        }
        return registry;
    }

    @Override
    public void registerAttributes(final Supplier<? extends EntityType<? extends LivingEntity>> type,
                                   final Supplier<AttributeSupplier.Builder> builder) {
        // Both suppliers are evaluated at this call, so the entity type must already exist.
        FabricDefaultAttributeRegistry.register(type.get(), builder.get());
    }

    @Override
    public void addToTab(final ResourceKey<CreativeModeTab> tab, final Supplier<List<ItemLike>> items) {
        // items.get() runs each time the tab's contents are built, not at registration. Items are
        // added in list order.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(output -> items.get().forEach(output::accept));
    }

    @Override
    public void onServerTickEnd(final Consumer<MinecraftServer> listener) {
        ServerTickEvents.END_SERVER_TICK.register(listener::accept);
    }

    @Override
    public void onLevelTickEnd(final Consumer<ServerLevel> listener) {
        ServerTickEvents.END_LEVEL_TICK.register(listener::accept);
    }

    @Override
    public void onServerStopped(final Consumer<MinecraftServer> listener) {
        ServerLifecycleEvents.SERVER_STOPPED.register(listener::accept);
    }

    @Override
    public void onBlockBroken(final BlockBroken listener) {
        // The AFTER event fires once the block is already broken, so the listener cannot cancel
        // the break.
        PlayerBlockBreakEvents.AFTER.register(listener::onBroken);
    }

    @Override
    public void onBlockUse(final BlockUse listener) {
        // Whatever InteractionResult the listener returns goes back to Fabric. PASS lets other
        // handlers and vanilla handling continue.
        UseBlockCallback.EVENT.register(listener::onUse);
    }

    @Override
    public void onEntityAction(final EntityAction listener) {
        // FAIL cancels the attack or use; PASS lets it go on.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
                listener.blocked(player, entity, true) ? InteractionResult.FAIL : InteractionResult.PASS);
        // The boolean tells the listener which action it is: true for an attack, false for a use.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
                listener.blocked(player, entity, false) ? InteractionResult.FAIL : InteractionResult.PASS);
    }

    @Override
    public void onJoin(final Consumer<ServerPlayer> listener) {
        // The joining player is taken from the connection's packet listener; the sender and server
        // are dropped.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> listener.accept(handler.getPlayer()));
    }

    @Override
    public void onLeave(final Consumer<ServerPlayer> listener) {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> listener.accept(handler.getPlayer()));
    }

    @Override
    public void commands(final CommandRegistration listener) {
        // Fabric's dispatcher, registry access and environment arguments are passed straight to
        // the listener's register method.
        CommandRegistrationCallback.EVENT.register(listener::register);
    }

    @Override
    public void modifyBuiltinLoot(final LootModifier listener) {
        LootTableEvents.MODIFY.register((key, builder, source, registries) -> {
            // Only built-in tables are modified.
            if (source.isBuiltin()) {
                // The table's identifier and builder::withPool are handed over, so the listener
                // can only add pools.
                listener.modify(key.identifier(), builder::withPool);
            }
        });
    }

    @Override
    public <T extends ModPacket> void clientboundPacket(final ModPacketType<T> type) {
        // Only the codec is registered here, since client-bound packets are received on the client
        // side.
        PayloadTypeRegistry.clientboundPlay().register(type.type(), type.codec());
    }

    @Override
    public <T extends ModPacket> void serverboundPacket(final ModPacketType<T> type,
                                                        final BiConsumer<T, ServerPlayer> packetHandler) {
        // The codec is registered before the receiver is set up for the same type.
        PayloadTypeRegistry.serverboundPlay().register(type.type(), type.codec());
        ServerPlayNetworking.registerGlobalReceiver(type.type(),
                (payload, context) -> packetHandler.accept(payload, context.player()));
    }

    @Override
    public void sendToPlayer(final ServerPlayer player, final ModPacket packet) {
        // No channel check happens here; canSendTo gives callers that test on its own.
        ServerPlayNetworking.send(player, packet);
    }

    @Override
    public boolean canSendTo(final ServerPlayer player, final ModPacketType<?> type) {
        return ServerPlayNetworking.canSend(player, type.type());
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean modLoaded(final String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }
}
