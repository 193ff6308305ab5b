// Stand-in for Minecraft's LocalPlayer (stubs/; not part of the mod jar).
package net.minecraft.client.player;

import java.util.Collection;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The player on this client; messages to it print as {@code [chat] …} and {@code [overlay] …}.
 * Its state is read from the player on the integrated server, as the game's sync would show it.
 */
public class LocalPlayer extends Player {
    private final Player server;

    /**
     * Takes only a level and the server player; the game's takes the connection, stats and recipe
     * book.
     */
    public LocalPlayer(ClientLevel level, Player server) {
        super(level, server.getName().getString());
        this.server = server;
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    @Override
    public void sendOverlayMessage(Component message) {
        System.out.println("[overlay] " + message.getString());
    }

    /** Closing a container screen tells the server, which closes the menu. */
    @Override
    public void closeContainer() {
        // Calls the server player at once; the game sends a close packet and resets its own menu.
        server.closeContainer();
    }

    /**
     * No sync delay: each value is the server player's at the moment of the call, where the game's
     * would trail behind the packets in flight.
     */
    @Override public double getX() { return server.getX(); }
    @Override public double getY() { return server.getY(); }
    @Override public double getZ() { return server.getZ(); }
    @Override public Vec3 position() { return server.position(); }
    @Override public BlockPos blockPosition() { return server.blockPosition(); }
    @Override public float getYRot() { return server.getYRot(); }
    @Override public float getXRot() { return server.getXRot(); }
    @Override public Vec3 getLookAngle() { return server.getLookAngle(); }
    @Override public double getEyeY() { return server.getEyeY(); }
    @Override public Vec3 getEyePosition() { return server.getEyePosition(); }
    @Override public AABB getBoundingBox() { return server.getBoundingBox(); }
    @Override public boolean onGround() { return server.onGround(); }
    @Override public boolean isInWater() { return server.isInWater(); }
    @Override public boolean isUnderWater() { return server.isUnderWater(); }
    @Override public boolean isSwimming() { return server.isSwimming(); }
    @Override public boolean isSprinting() { return server.isSprinting(); }
    @Override public Entity getVehicle() { return server.getVehicle(); }
    @Override public boolean isPassenger() { return server.isPassenger(); }
    @Override public float getHealth() { return server.getHealth(); }
    @Override public boolean isAlive() { return server.isAlive(); }
    @Override public boolean isDeadOrDying() { return server.isDeadOrDying(); }
    @Override public Collection<MobEffectInstance> getActiveEffects() { return server.getActiveEffects(); }
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return server.getItemBySlot(slot); }
    @Override public boolean isFallFlying() { return server.isFallFlying(); }
    @Override public boolean onClimbable() { return server.onClimbable(); }
    @Override public boolean isSleeping() { return server.isSleeping(); }
    @Override public int getSleepTimer() { return server.getSleepTimer(); }
    @Override public boolean isUsingItem() { return server.isUsingItem(); }
    @Override public ItemStack getUseItem() { return server.getUseItem(); }
    @Override public Inventory getInventory() { return server.getInventory(); }
    @Override public FoodData getFoodData() { return server.getFoodData(); }
    @Override public GameType gameMode() { return server.gameMode(); }
    @Override public boolean isSpectator() { return server.isSpectator(); }
    @Override public boolean isCreative() { return server.isCreative(); }
}
