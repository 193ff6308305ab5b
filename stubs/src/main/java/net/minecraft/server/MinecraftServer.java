// Stand-in for Minecraft's MinecraftServer (stubs/; not part of the mod jar).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The server of one world folder: the three levels, the players and the tick count. The host
 * drives it: {@link #tick()} once per game tick (with Forge's tick events around it),
 * {@link PlayerList#placeNewPlayer} / {@link PlayerList#remove} for joins and leaves, {@link #stop()} at the end.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ResourceManager resourceManager = new ResourceManager("data");
    private final ServerAdvancementManager advancements;
    private int tickCount;

    public MinecraftServer(Path worldDir, boolean dedicated) {
        Bootstrap.bootStrap();
        this.worldDir = worldDir;
        this.dedicated = dedicated;
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
        playerList = new PlayerList(this);
        advancements = new ServerAdvancementManager(resourceManager);
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    /** One game tick: the count goes up and every level ticks. */
    public void tick() {
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
    }

    /** Saves every player (their data and stats). */
    public void stop() {
        playerList.saveAll();
    }
}
