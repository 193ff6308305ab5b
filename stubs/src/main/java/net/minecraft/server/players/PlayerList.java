// Stand-in for Minecraft's PlayerList (stubs/; not part of the mod jar).
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

/** The players online, their operator levels, and their saved data ({@code <world>/playerdata/<uuid>.json}). */
public class PlayerList {
    /** The level operators get, as Minecraft's default op-permission-level. */
    public static final int OP_LEVEL = 4;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** A player joins: saved data is loaded, the connection attached, and the player put in its level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        load(player);
        player.connection = new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        player.level().addFreshEntity(player);
    }

    /** A player leaves: saved and taken out of the world. */
    public void remove(ServerPlayer player) {
        save(player);
        player.closeContainer();
        player.stopRiding();
        player.level().removeEntity(player);
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getName().getString().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public void op(ServerPlayer player) {
        ops.put(player.getUUID(), OP_LEVEL);
    }

    public void deop(ServerPlayer player) {
        ops.remove(player.getUUID());
    }

    public int getPermissionLevel(UUID uuid) {
        return ops.getOrDefault(uuid, 0);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) {
            p.sendSystemMessage(message, overlay);
        }
    }

    public void saveAll() {
        players.forEach(this::save);
    }

    private Path file(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".json");
    }

    private void save(ServerPlayer p) {
        JsonObject o = new JsonObject();
        o.addProperty("dimension", p.level().dimension().identifier().toString());
        JsonArray pos = new JsonArray();
        pos.add(p.getX());
        pos.add(p.getY());
        pos.add(p.getZ());
        pos.add(p.getYRot());
        pos.add(p.getXRot());
        o.add("pos", pos);
        o.addProperty("health", p.getHealth());
        o.addProperty("food", p.getFoodData().getFoodLevel());
        o.addProperty("xpLevel", p.experienceLevel);
        o.addProperty("xpTotal", p.totalExperience);
        o.addProperty("xpP", p.experienceProgress);
        o.addProperty("gameMode", p.gameMode().getName());
        o.addProperty("selected", p.getInventory().getSelectedSlot());
        JsonArray inv = new JsonArray();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack st = p.getInventory().getItem(i);
            if (!st.isEmpty()) {
                JsonObject s = new JsonObject();
                s.addProperty("slot", i);
                s.addProperty("id", BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
                s.addProperty("count", st.getCount());
                inv.add(s);
            }
        }
        o.add("inventory", inv);
        JsonArray adv = new JsonArray();
        p.getAdvancements().done().forEach(id -> adv.add(id.toString()));
        o.add("advancements", adv);
        try {
            Files.createDirectories(file(p).getParent());
            Files.writeString(file(p), o.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        p.getStats().save();
    }

    private void load(ServerPlayer p) {
        Path f = file(p);
        if (!Files.isRegularFile(f)) {
            return;
        }
        try {
            JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(o.get("dimension").getAsString())));
            JsonArray pos = o.getAsJsonArray("pos");
            p.teleportTo(level == null ? server.overworld() : level, pos.get(0).getAsDouble(),
                    pos.get(1).getAsDouble(), pos.get(2).getAsDouble());
            p.setYRot(pos.get(3).getAsFloat());
            p.setXRot(pos.get(4).getAsFloat());
            p.setHealth(o.get("health").getAsFloat());
            p.getFoodData().setFoodLevel(o.get("food").getAsInt());
            p.experienceLevel = o.get("xpLevel").getAsInt();
            p.totalExperience = o.get("xpTotal").getAsInt();
            p.experienceProgress = o.get("xpP").getAsFloat();
            GameType mode = GameType.byName(o.get("gameMode").getAsString());
            p.setGameMode(mode == null ? GameType.SURVIVAL : mode);
            p.getInventory().setSelectedSlot(o.get("selected").getAsInt());
            for (JsonElement e : o.getAsJsonArray("inventory")) {
                JsonObject s = e.getAsJsonObject();
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(s.get("id").getAsString()));
                if (item != Items.AIR) {
                    p.getInventory().setItem(s.get("slot").getAsInt(), new ItemStack(item, s.get("count").getAsInt()));
                }
            }
            for (JsonElement e : o.getAsJsonArray("advancements")) {
                p.getAdvancements().done().add(Identifier.parse(e.getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Couldn't load player data " + f + ": " + e);
        }
    }
}
