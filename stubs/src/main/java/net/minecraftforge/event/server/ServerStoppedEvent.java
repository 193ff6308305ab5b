// Stand-in for Forge's ServerStoppedEvent (stubs/; not part of the mod jar).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Posted after the server has stopped. */
public final class ServerStoppedEvent {

    public static final EventBus<ServerStoppedEvent> BUS = EventBus.create(ServerStoppedEvent.class);

    private final MinecraftServer server;

    public ServerStoppedEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
