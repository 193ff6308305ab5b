// Stand-in for Forge's ForgeLayeredDraw (stubs/; not part of the mod jar).
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD's named layers, drawn in the order added. */
public class ForgeLayeredDraw {

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }

    private record Named(Identifier name, Layer layer) {
    }

    private final List<Named> layers = new ArrayList<>();

    public ForgeLayeredDraw add(Identifier name, Layer layer) {
        layers.add(new Named(name, layer));
        return this;
    }

    /** The layer names, in drawing order. */
    public List<Identifier> names() {
        return layers.stream().map(Named::name).toList();
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Named n : layers) n.layer().render(graphics, deltaTracker);
    }
}
