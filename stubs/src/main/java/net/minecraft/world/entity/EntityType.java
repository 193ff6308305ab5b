// Stand-in for Minecraft's EntityType (stubs/; not part of the mod jar).
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A kind of entity: how to make one, its size, health and name key. */
public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, 0.6f, 1.8f, 20);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, MobCategory.MISC, 0.6f, 1.95f, 20);
    public static final EntityType<Piglin> PIGLIN = register("piglin", Piglin::new, MobCategory.MONSTER, 0.6f, 1.95f, 16);
    /**
     * Cows, pigs, sheep and horses are plain Animal here, not the game's own classes for each.
     */
    public static final EntityType<Animal> COW = register("cow", Animal::new, MobCategory.CREATURE, 0.9f, 1.4f, 10);
    public static final EntityType<Animal> PIG = register("pig", Animal::new, MobCategory.CREATURE, 0.9f, 0.9f, 10);
    public static final EntityType<Animal> SHEEP = register("sheep", Animal::new, MobCategory.CREATURE, 0.9f, 1.3f, 8);
    public static final EntityType<TamableAnimal> CAT = register("cat", TamableAnimal::new, MobCategory.CREATURE, 0.6f, 0.7f, 10);
    public static final EntityType<Animal> HORSE = register("horse", Animal::new, MobCategory.CREATURE, 1.4f, 1.6f, 20);
    /**
     * These monsters are plain Monster here, so they are not instances of the game's Zombie,
     * Skeleton, Spider or Creeper classes.
     */
    public static final EntityType<Monster> ZOMBIE = register("zombie", Monster::new, MobCategory.MONSTER, 0.6f, 1.95f, 20);
    public static final EntityType<Monster> ZOMBIE_VILLAGER = register("zombie_villager", Monster::new, MobCategory.MONSTER, 0.6f, 1.95f, 20);
    public static final EntityType<Monster> HUSK = register("husk", Monster::new, MobCategory.MONSTER, 0.6f, 1.95f, 20);
    public static final EntityType<Monster> SKELETON = register("skeleton", Monster::new, MobCategory.MONSTER, 0.6f, 1.99f, 20);
    public static final EntityType<Monster> STRAY = register("stray", Monster::new, MobCategory.MONSTER, 0.6f, 1.99f, 20);
    public static final EntityType<Monster> SPIDER = register("spider", Monster::new, MobCategory.MONSTER, 1.4f, 0.9f, 16);
    public static final EntityType<Monster> CREEPER = register("creeper", Monster::new, MobCategory.MONSTER, 0.6f, 1.7f, 20);
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = register("elder_guardian", ElderGuardian::new, MobCategory.MONSTER, 2.0f, 2.0f, 80);
    public static final EntityType<Warden> WARDEN = register("warden", Warden::new, MobCategory.MONSTER, 0.9f, 2.9f, 500);
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss::new, MobCategory.MONSTER, 0.9f, 3.5f, 300);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16f, 8f, 200);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5f, 1.975f, 20);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f, 0);
    /**
     * A plain Entity here, not one of the game's boat or minecart classes.
     */
    public static final EntityType<Entity> OAK_BOAT = register("oak_boat", Entity::new, MobCategory.MISC, 1.375f, 0.5625f, 0);
    public static final EntityType<Entity> MINECART = register("minecart", Entity::new, MobCategory.MISC, 0.98f, 0.7f, 0);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    /**
     * Max health sits on the type here; in the game it comes from each entity's max health
     * attribute.
     */
    private final float width, height, maxHealth;
    private final String descriptionId;

    private EntityType(Identifier id, EntityFactory<T> factory, MobCategory category, float width, float height,
            float maxHealth) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        descriptionId = "entity." + id.getNamespace() + "." + id.getPath();
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory,
            MobCategory category, float width, float height, float maxHealth) {
        Identifier id = Identifier.withDefaultNamespace(name);
        EntityType<T> type = new EntityType<>(id, factory, category, width, height, maxHealth);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceKey.create(Registries.ENTITY_TYPE, id), type);
        return type;
    }

    /** A new entity of this type in the level, not yet added to it; null for types that can't be made so. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    public MobCategory getCategory() {
        return category;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    @Override
    public String toString() {
        return descriptionId;
    }

    public static void bootstrap() {
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
