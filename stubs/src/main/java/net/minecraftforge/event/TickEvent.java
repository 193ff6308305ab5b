// Stand-in for Forge's TickEvent (stubs/; not part of the mod jar).
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Posted by the host around each server, level and client tick. */
public final class TickEvent {

    private TickEvent() {
    }

    public static final class ServerTickEvent {

        private ServerTickEvent() {
        }

        public record Pre(MinecraftServer server) {
            public static final EventBus<Pre> BUS = EventBus.create(Pre.class);
        }

        public record Post(MinecraftServer server) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    public static final class LevelTickEvent {

        private LevelTickEvent() {
        }

        public record Post(Level level) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    public static final class ClientTickEvent {

        private ClientTickEvent() {
        }

        public record Post() {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
