// Stand-in for Forge's EntityRenderersEvent (stubs/; not part of the mod jar).
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Client events about entity renderers. */
public abstract class EntityRenderersEvent {

    /** Posted once so mods can give their entity types renderers. */
    public static final class RegisterRenderers extends EntityRenderersEvent {
        public static final EventBus<RegisterRenderers> BUS = EventBus.create(RegisterRenderers.class);

        private final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            renderers.put(type, provider);
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> renderers() {
            return renderers;
        }
    }

    /** Posted once the renderers exist, so mods can add layers to them. */
    public static final class AddLayers extends EntityRenderersEvent {
        public static final EventBus<AddLayers> BUS = EventBus.create(AddLayers.class);

        private final Map<PlayerModelType, LivingEntityRenderer<?, ?>> players;

        public AddLayers(Map<PlayerModelType, LivingEntityRenderer<?, ?>> players) {
            this.players = players;
        }

        public Set<PlayerModelType> getModelTypes() {
            return players.keySet();
        }

        public LivingEntityRenderer<?, ?> getPlayerRenderer(PlayerModelType model) {
            return players.get(model);
        }
    }
}
