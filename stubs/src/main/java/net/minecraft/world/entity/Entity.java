// Stand-in for Minecraft's Entity (stubs/; not part of the mod jar).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Something in a level with a position, a look and movement flags. */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    protected Level level;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;
    public double fallDistance;
    /**
     * The ground flag starts true here; the game's entities start off the ground until a move
     * settles them.
     */
    private boolean onGround = true, inWater, underWater, swimming, sprinting, removed;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    /** Moves the entity into another level (the caller keeps the levels' entity lists). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 p) {
        setPos(p.x, p.y, p.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /** Yaw in degrees, 0 = south, 90 = west. */
    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** Pitch in degrees, positive looks down. */
    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        double h = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
    }

    /** Turns to look at a point. */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(getEyePosition());
        yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        xRot = (float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85f;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return position().distanceToSqr(other.position());
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        deltaMovement = new Vec3(dx, dy, dz);
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes the entity from its level. */
    public void discard() {
        if (!removed) {
            removed = true;
            if (vehicle != null) {
                stopRiding();
            }
            new ArrayList<>(passengers).forEach(Entity::stopRiding);
            level.removeEntity(this);
        }
    }

    public boolean isInvisible() {
        // Always false here; the game reads the entity's invisible flag, which the invisibility
        // effect or commands can set.
        return false;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isInWater() {
        return inWater;
    }

    /** Stand-in for the fluid check: set by the host. */
    public void setInWater(boolean inWater) {
        this.inWater = inWater;
    }

    public boolean isUnderWater() {
        return underWater;
    }

    public void setUnderWater(boolean underWater) {
        this.underWater = underWater;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSpectator() {
        return false;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean startRiding(Entity mount) {
        if (mount == this || mount.isRemoved()) {
            return false;
        }
        stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        setPos(mount.getX(), mount.getY() + mount.getBbHeight() * 0.75, mount.getZ());
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public DamageSources damageSources() {
        // Returns the shared set, where the game returns the entity's level's own damage sources.
        return DamageSources.INSTANCE;
    }

    /** Takes damage on the server; plain entities ignore it. */
    public boolean hurtServer(Level level, DamageSource source, float amount) {
        return false;
    }

    /** A player uses (right-clicks) this entity. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Prints the sound, as the host's output does for sounds. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        System.out.println("[sound] " + sound.location());
    }

    public void tick() {
        tickCount++;
        if (vehicle != null) {
            setPos(vehicle.getX(), vehicle.getY() + vehicle.getBbHeight() * 0.75, vehicle.getZ());
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + Math.round(x)
                + ", y=" + Math.round(y) + ", z=" + Math.round(z) + "]";
    }
}
