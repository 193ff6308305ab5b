// Stand-in for Minecraft's Level (stubs/; not part of the mod jar).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A dimension: flat ground (surface at y 63) with the blocks changed on it, a biome per 16x16
 * column, entities, weather and time.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final ResourceKey<Level> NETHER = dimension("the_nether");
    public static final ResourceKey<Level> END = dimension("the_end");

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }

    /** What a level holds; a client-side level may share the server's. */
    protected static final class State {
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final Map<Long, Holder<Biome>> biomes = new HashMap<>();
        final Map<Integer, Entity> entities = new LinkedHashMap<>();
        final Map<UUID, Entity> byUuid = new HashMap<>();
        long gameTime;
        long dayTime = 1000;
        public boolean raining, thundering;
    }

    protected final State state;
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;

    /** A level of its own, or (with {@code shared}) a view of another level's contents. */
    protected Level(ResourceKey<Level> dimension, boolean clientSide, Level shared) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.state = shared == null ? new State() : shared.state;
    }

    private static ResourceKey<Level> dimension(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    /** The server, on a server level; null on the client. */
    public MinecraftServer getServer() {
        // Null even for a server-side level here; Minecraft's ServerLevel returns its server.
        return null;
    }

    // ---- blocks ----

    private BlockState generated(BlockPos pos) {
        int y = pos.getY();
        if (y > 63) {
            return Blocks.AIR.defaultBlockState();
        }
        if (dimension.equals(NETHER)) {
            return Blocks.NETHERRACK.defaultBlockState();
        }
        if (dimension.equals(END)) {
            return Blocks.END_STONE.defaultBlockState();
        }
        return (y == 63 ? Blocks.GRASS_BLOCK : y >= 60 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = state.blocks.get(pos);
        return s != null ? s : generated(pos);
    }

    /**
     * The flags are ignored, so none of Minecraft's neighbour updates or client sync happen; as
     * there, setting the state already present returns false.
     */
    public boolean setBlock(BlockPos pos, BlockState blockState, int flags) {
        if (getBlockState(pos) == blockState) {
            return false;
        }
        state.blocks.put(pos.immutable(), blockState);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always leaves air and ignores isMoving; Minecraft puts back the fluid that was at the
        // position.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Breaks the block; with {@code drop}, its item falls on the ground. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState old = getBlockState(pos);
        if (old.isAir() || !removeBlock(pos, false)) {
            return false;
        }
        Item item = old.asItem();
        if (drop && item != Items.AIR && !clientSide) {
            // Drops one of the block's own item; Minecraft rolls the block's loot table instead
            // and plays break effects.
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(item)));
        }
        return true;
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        // Always null in this stub; Minecraft returns the block entity at the position.
        return null;
    }

    // ---- biomes, weather, time ----

    private static long column(BlockPos pos) {
        return ((long) (pos.getX() >> 4) << 32) | ((pos.getZ() >> 4) & 0xffffffffL);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        Holder<Biome> b = state.biomes.get(column(pos));
        return b != null ? b : Biomes.holder(dimension.equals(NETHER) ? Biomes.NETHER_WASTES
                : dimension.equals(END) ? Biomes.THE_END : Biomes.PLAINS);
    }

    /** Sets the biome of the 16x16 column that holds the position. */
    public void setBiome(BlockPos pos, ResourceKey<Biome> biome) {
        state.biomes.put(column(pos), Biomes.holder(biome));
    }

    public long getGameTime() {
        return state.gameTime;
    }

    public long getDayTime() {
        return state.dayTime;
    }

    public void setDayTime(long time) {
        state.dayTime = time;
    }

    public boolean isRaining() {
        return state.raining;
    }

    public boolean isThundering() {
        return state.raining && state.thundering;
    }

    /** Night: from dusk (13000) to dawn (23000) of each 24000-tick day. */
    public boolean isDarkOutside() {
        long t = Math.floorMod(state.dayTime, 24000L);
        return t >= 13000 && t < 23000;
    }

    public Difficulty getDifficulty() {
        // Fixed at NORMAL; Minecraft reads the difficulty from the level data.
        return Difficulty.NORMAL;
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || state.entities.containsKey(entity.getId())) {
            return false;
        }
        entity.setLevel(this);
        state.entities.put(entity.getId(), entity);
        state.byUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Takes the entity out of this level (it was discarded or moved away). */
    public void removeEntity(Entity entity) {
        state.entities.remove(entity.getId());
        state.byUuid.remove(entity.getUUID());
    }

    public Entity getEntity(int id) {
        return state.entities.get(id);
    }

    public Entity getEntity(UUID uuid) {
        return state.byUuid.get(uuid);
    }

    public List<Entity> getAllEntities() {
        return new ArrayList<>(state.entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : state.entities.values()) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    public List<? extends Player> players() {
        return getEntitiesOfClass(Player.class, new AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7));
    }

    public Player getPlayerByUUID(UUID uuid) {
        return getEntity(uuid) instanceof Player p ? p : null;
    }

    // ---- rays and explosions ----

    /** The first solid block on the ray (fluids let it through), or a miss at its end. */
    public BlockHitResult clip(ClipContext ctx) {
        // Ignores the context's block and fluid modes and its entity, and samples the ray every
        // 0.05 blocks instead of walking block by block as Minecraft does; the face comes from the
        // ray's main axis, not the face crossed.
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        double length = d.length();
        Direction face = Math.abs(d.y) >= Math.abs(d.x) && Math.abs(d.y) >= Math.abs(d.z)
                ? (d.y > 0 ? Direction.DOWN : Direction.UP)
                : Math.abs(d.x) >= Math.abs(d.z) ? (d.x > 0 ? Direction.WEST : Direction.EAST)
                : (d.z > 0 ? Direction.NORTH : Direction.SOUTH);
        for (double t = 0; t <= length; t += 0.05) {
            Vec3 p = from.add(d.scale(t / Math.max(length, 1.0E-9)));
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            BlockState s = getBlockState(pos);
            if (!s.isAir() && !s.liquid()) {
                return new BlockHitResult(p, face, pos, false);
            }
        }
        return BlockHitResult.miss(to, face, BlockPos.containing(to.x, to.y, to.z));
    }

    /** Hurts living things within twice the radius; no block is broken. */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        System.out.println("[sound] minecraft:entity.generic.explode");
        if (clientSide) {
            return;
        }
        Vec3 center = new Vec3(x, y, z);
        double reach = radius * 2.0;
        for (LivingEntity e : getEntitiesOfClass(LivingEntity.class, new AABB(x, y, z, x, y, z).inflate(reach))) {
            double dist = e.position().distanceTo(center) / reach;
            if (dist <= 1.0) {
                double impact = 1.0 - dist;
                // Minecraft's falloff without its exposure term, so blocks give no cover, and
                // there is no knockback; e.g. radius 3, entity 3 away: reach 6, impact 0.5, damage
                // 0.75 / 2 * 42 + 1 = 16.75.
                float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
                e.hurtServer(this, e.damageSources().explosion(source), damage);
            }
        }
    }

    /** One game tick: time moves on and every entity ticks. */
    public void tick() {
        state.gameTime++;
        state.dayTime++;
        for (Entity e : new ArrayList<>(state.entities.values())) {
            if (!e.isRemoved()) {
                e.tick();
            }
        }
    }
}
