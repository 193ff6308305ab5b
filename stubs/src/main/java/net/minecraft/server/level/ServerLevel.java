// Stand-in for Minecraft's ServerLevel (stubs/; not part of the mod jar).
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A level on the server: weather, and the night skipped when every player sleeps. */
public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, null);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, new net.minecraft.world.phys.AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7));
    }

    /** Particles are seen by no one here; returns how many were sent. */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
        return count;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        state.raining = raining;
        state.thundering = thundering;
    }

    @Override
    public void tick() {
        super.tick();
        List<ServerPlayer> awake = players().stream().filter(p -> !p.isSpectator()).toList();
        if (!awake.isEmpty() && awake.stream().allMatch(p -> p.isSleeping() && p.getSleepTimer() >= 100)) {
            setDayTime(getDayTime() + 24000L - Math.floorMod(getDayTime(), 24000L));
            awake.forEach(Player::stopSleeping);
            setWeatherParameters(0, 0, false, false);
        }
    }
}
