// Stand-in for Minecraft's VillagerData (stubs/; not part of the mod jar).
package net.minecraft.world.entity.npc.villager;

/** A villager's type, profession and trade level (1 novice .. 5 master). */
public record VillagerData(String type, String profession, int level) {
}
