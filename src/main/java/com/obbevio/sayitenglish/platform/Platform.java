/*
 * Declares the common and server-side hooks: registry entries, entity attributes, creative-tab
 * contents, server and level tick listeners, block and entity interaction callbacks, join and
 * leave listeners, commands, built-in loot edits, packet types and sending, plus config directory
 * and mod lookups. Code reaches them through the shared instance I, a ForgePlatform, which
 * ForgeEntrypoint bootstraps before the common init runs. Packet types are declared on this side,
 * while the client receives clientbound ones through ClientPlatform.receivePacket and sends
 * serverbound ones through ClientPlatform.sendToServer.
 */
package com.obbevio.sayitenglish.platform;

import com.mojang.brigadier.CommandDispatcher;
import com.obbevio.sayitenglish.platform.forge.ForgePlatform;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.phys.BlockHitResult;

public interface Platform {

    /**
     * Created when the interface is first initialized, so all common code shares one
     * implementation.
     */
    Platform I = new ForgePlatform();

    <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<Registrar<T>> callback);

    /**
     * Taken as suppliers, so callers can pass references to an entity type and builder that are
     * not built yet.
     */
    void registerAttributes(Supplier<? extends EntityType<? extends LivingEntity>> type, Supplier<AttributeSupplier.Builder> builder);

    void addToTab(ResourceKey<CreativeModeTab> tab, Supplier<List<ItemLike>> items);

    void onServerTickEnd(Consumer<MinecraftServer> listener);

    void onLevelTickEnd(Consumer<ServerLevel> listener);

    void onServerStopped(Consumer<MinecraftServer> listener);

    void onBlockBroken(BlockBroken listener);

    void onBlockUse(BlockUse listener);

    void onEntityAction(EntityAction listener);

    void onJoin(Consumer<ServerPlayer> listener);

    void onLeave(Consumer<ServerPlayer> listener);

    void commands(CommandRegistration registration);

    void modifyBuiltinLoot(LootModifier modifier);

    /** Modifies a built-in loot table, keyed by its loot-table id. */
    @FunctionalInterface
    interface LootModifier {
        /**
         * The callback receives a pool builder for the table named by lootTableId.
         */
        void modify(Identifier lootTableId, Consumer<LootPool.Builder> callback);
    }

    <T extends ModPacket> void clientboundPacket(ModPacketType<T> type);

    <T extends ModPacket> void serverboundPacket(ModPacketType<T> type, BiConsumer<T, ServerPlayer> handler);

    /**
     * Pair with canSendTo, which takes the packet type and tells whether this player can receive
     * it.
     */
    void sendToPlayer(ServerPlayer player, ModPacket packet);

    boolean canSendTo(ServerPlayer player, ModPacketType<?> packetType);

    Path configDir();

    boolean modLoaded(String id);

    @FunctionalInterface
    interface CommandRegistration {
        /**
         * Receives the dispatcher to add commands to, the build context for registry-backed
         * arguments, and which command selection is being built.
         */
        void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext, Commands.CommandSelection selection);
    }

    /** Called when a player breaks a block. */
    @FunctionalInterface
    interface BlockBroken {
        void onBroken(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    /** Called when a player uses a block. */
    @FunctionalInterface
    interface BlockUse {
        /**
         * The returned InteractionResult lets the listener decide the outcome of the block use.
         */
        InteractionResult onUse(Player player, Level level, InteractionHand hand, BlockHitResult hit);
    }

    @FunctionalInterface
    interface EntityAction {
        /**
         * Fired when a player tries to attack or interact with {@code target}.
         *
         * @param attack true for an attack, false for an interact
         * @return true to block the action, false to allow
         */
        boolean blocked(Player player, Entity target, boolean attack);
    }
}
