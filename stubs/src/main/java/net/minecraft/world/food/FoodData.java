// Stand-in for the game's net.minecraft.world.food.FoodData: not the real game; a full food bar.
package net.minecraft.world.food;

public class FoodData {
    public int getFoodLevel() {
        return 20;
    }

    public float getSaturationLevel() {
        return 5f;
    }
}
