// Stand-in for Minecraft's DeltaTracker (stubs/; not part of the mod jar).
package net.minecraft.client;

/** Partial-tick timing handed to HUD layers; the mod reads nothing from it. */
public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
