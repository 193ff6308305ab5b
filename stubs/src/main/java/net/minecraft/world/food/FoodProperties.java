// Stand-in for Minecraft's FoodProperties (stubs/; not part of the mod jar).
package net.minecraft.world.food;

/** What eating an item gives. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
