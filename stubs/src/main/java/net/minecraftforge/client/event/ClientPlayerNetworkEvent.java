// Stand-in for Forge's ClientPlayerNetworkEvent (stubs/; not part of the mod jar).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

/** The client player joining or leaving a world. */
public abstract class ClientPlayerNetworkEvent {

    /** Posted when the client leaves the world. */
    public static final class LoggingOut extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingOut> BUS = EventBus.create(LoggingOut.class);
    }
}
