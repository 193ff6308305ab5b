// Stand-in for Minecraft's LivingEntity (stubs/; not part of the mod jar).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An entity with health, effects, held items and the hurt/attack memory. */
public class LivingEntity extends Entity {
    public int hurtTime;
    public int deathTime;
    private float health;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTime;
    private Entity lastHurtMob;
    private int lastHurtMobTimestamp;
    private boolean fallFlying, climbing;
    private BlockPos sleepingPos;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return getType().getMaxHealth();
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0;
    }

    /** Can this entity be hurt now (creative and spectator players can't). */
    protected boolean isInvulnerableTo(DamageSource source) {
        return false;
    }

    @Override
    public boolean hurtServer(Level level, DamageSource source, float amount) {
        if (isDeadOrDying() || isInvulnerableTo(source)) {
            return false;
        }
        // The full amount is taken here with no armour, resistance or invulnerability ticks,
        // unlike the game, which reduces damage and ignores further hits during a short cooldown.
        setHealth(health - amount);
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTime = tickCount;
            attacker.setLastHurtMob(this);
        }
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Called once when health reaches zero; the body is removed some ticks later. */
    public void die(DamageSource source) {
        stopRiding();
        stopSleeping();
        if (source.getEntity() instanceof net.minecraft.world.entity.player.Player killer) {
            killer.awardStat(Stats.ENTITY_KILLED.get(getType()));
        }
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public Entity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity target) {
        lastHurtMob = target;
        lastHurtMobTimestamp = tickCount;
    }

    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.getEffect());
        // An equal amplifier always replaces the old effect here, even with a shorter duration;
        // the game keeps the longer one.
        if (old != null && old.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    /** Stand-in for elytra flight: set by the host. */
    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }

    public boolean onClimbable() {
        return climbing;
    }

    /** Stand-in for standing in a ladder or vine: set by the host. */
    public void setOnClimbable(boolean climbing) {
        this.climbing = climbing;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void startSleeping(BlockPos pos) {
        stopRiding();
        sleepingPos = pos;
    }

    public void stopSleeping() {
        sleepingPos = null;
    }

    public boolean isUsingItem() {
        return useItemRemaining > 0;
    }

    public ItemStack getUseItem() {
        return isUsingItem() ? useItem : ItemStack.EMPTY;
    }

    /** Shows the stack as in use for the next 32 ticks (the time eating takes). */
    public void startUsingItem(ItemStack stack) {
        useItem = stack;
        // Always 32 here; in the game the count comes from the item's own use duration.
        useItemRemaining = 32;
    }

    public boolean isBaby() {
        return false;
    }

    /** No block between the two entities' eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        // No distance limit here; the game gives false beyond 128 blocks before tracing.
        Vec3 to = other.getEyePosition();
        return level().clip(new ClipContext(getEyePosition(), to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (useItemRemaining > 0) {
            useItemRemaining--;
        }
        if (lastHurtByMob != null && tickCount - lastHurtByMobTime > 100) {
            lastHurtByMob = null;
        }
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext(); ) {
            // Only counts down; no effect does anything to the entity here.
            if (!it.next().tick()) {
                it.remove();
            }
        }
        if (isDeadOrDying() && !(this instanceof net.minecraft.world.entity.player.Player) && ++deathTime >= 20) {
            discard();
        }
    }
}
