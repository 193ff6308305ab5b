// Stand-in for Forge's EntityAttributeCreationEvent (stubs/; not part of the mod jar).
package net.minecraftforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Posted at load for mods to give their entity types attributes. */
public final class EntityAttributeCreationEvent {

    public static final EventBus<EntityAttributeCreationEvent> BUS = EventBus.create(EntityAttributeCreationEvent.class);

    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes;

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes) {
        this.attributes = attributes;
    }

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        // A repeated type is overwritten here; Forge throws IllegalStateException for a type that
        // has attributes.
        attributes.put(type, supplier);
    }
}
