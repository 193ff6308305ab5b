// Stand-in for Minecraft's DamageSource (stubs/; not part of the mod jar).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** What caused damage: a message id ("magic") and the entity behind it, if any. */
public record DamageSource(String msgId, Entity entity) {
    public String getMsgId() {
        return msgId;
    }

    public Entity getEntity() {
        return entity;
    }
}
