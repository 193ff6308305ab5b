// Stand-in for Minecraft's PlayerModel (stubs/; not part of the mod jar).
package net.minecraft.client.model.player;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** The player's model; only its head, pivoted at the neck. */
public class PlayerModel {
    /**
     * An empty head with no boxes, unlike the game's.
     */
    private final ModelPart head = new ModelPart(List.of(), Map.of(), PartPose.ZERO);

    public ModelPart getHead() {
        return head;
    }
}
