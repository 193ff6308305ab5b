// Stand-in for Minecraft's FoodData (stubs/; not part of the mod jar).
package net.minecraft.world.food;

/** A player's hunger bar. */
public final class FoodData {
    /**
     * Nothing lowers the food level on its own here; Minecraft drains it through exhaustion.
     */
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int level) {
        foodLevel = Math.max(0, Math.min(20, level));
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }

    public void eat(FoodProperties food) {
        foodLevel = Math.min(20, foodLevel + food.nutrition());
        saturationLevel = Math.min(foodLevel, saturationLevel + food.saturation());
    }
}
