// Stand-in for Minecraft's LivingEntityRenderer (stubs/; not part of the mod jar).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.state.CameraRenderState;

/** A living entity's renderer: its model and the layers drawn over it. */
public class LivingEntityRenderer<S, M> implements RenderLayerParent<S, M> {
    private final M model;
    private final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(M model) {
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    public boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    /** The layers added, in drawing order. */
    public List<RenderLayer<S, M>> layers() {
        return List.copyOf(layers);
    }

    /** Submits every layer for one entity's render state, at full brightness (the stand-in world has no light). */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Submits only the layers, at fixed full brightness and zero rotations; Minecraft also
        // submits the model and passes the state's light and angles.
        for (RenderLayer<S, M> layer : layers) layer.submit(pose, collector, 0xF000F0, state, 0f, 0f);
    }
}
