// Stand-in for Forge's RegisterKeyMappingsEvent (stubs/; not part of the mod jar).
package net.minecraftforge.client.event;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Posted once on the client; each registered mapping joins the options' key mappings. */
public final class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = EventBus.create(RegisterKeyMappingsEvent.class);

    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        KeyMapping[] now = options.keyMappings;
        KeyMapping[] more = Arrays.copyOf(now, now.length + 1);
        more[now.length] = key;
        options.keyMappings = more;
    }
}
