// Stand-in for Minecraft's ServerPlayer (stubs/; not part of the mod jar).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.storage.LevelResource;

/** A player on the server: its connection, stats, advancements and permission level. */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final ServerStatsCounter stats;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        stats = new ServerStatsCounter(server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(getUUID() + ".json"));
        setPos(0.5, 64, 0.5);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public PermissionSet permissions() {
        return new PermissionSet(server.getPlayerList().getPermissionLevel(getUUID()));
    }

    @Override
    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(this, stat, amount);
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) {
            connection.sendSystemMessage(message, overlay);
        }
    }

    @Override
    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    /** Lies down in the bed at {@code pos}: only at night or in a thunderstorm. */
    public boolean startSleepInBed(BlockPos pos) {
        if (!level().isDarkOutside() && !level().isThundering()) {
            sendOverlayMessage(Component.translatableWithFallback("block.minecraft.bed.no_sleep",
                    "You can sleep only at night or during thunderstorms"));
            return false;
        }
        startSleeping(pos);
        awardStat(Stats.SLEEP_IN_BED);
        return true;
    }

    /** Moves to another level (or within this one). */
    public void teleportTo(ServerLevel target, double x, double y, double z) {
        if (target != level()) {
            stopRiding();
            level().removeEntity(this);
            target.addFreshEntity(this);
        }
        setPos(x, y, z);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        awardStat(Stats.DEATHS);
        Component msg = source.getEntity() == null
                ? Component.translatableWithFallback("death.attack." + source.getMsgId(), "%1$s died", getDisplayName())
                : Component.translatableWithFallback("death.attack." + source.getMsgId(), "%1$s was slain by %2$s",
                        getDisplayName(), source.getEntity().getDisplayName());
        server.getPlayerList().broadcastSystemMessage(msg, false);
        closeContainer();
        getInventory().dropAll();
        giveExperienceLevels(-experienceLevel);
    }

    /** Back to life at the world spawn, with full health and hunger, without effects. */
    public void respawn() {
        removeAllEffects();
        setHealth(getMaxHealth());
        getFoodData().setFoodLevel(20);
        deathTime = 0;
        hurtTime = 0;
        fallDistance = 0;
        teleportTo(server.overworld(), 0.5, 64, 0.5);
    }

    @Override
    public void tick() {
        super.tick();
        awardStat(Stats.PLAY_TIME);
    }
}
