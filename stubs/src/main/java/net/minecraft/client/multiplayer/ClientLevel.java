// Stand-in for Minecraft's ClientLevel (stubs/; not part of the mod jar).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The client's view of a level: here the server level's own contents, seen from the client side. */
public class ClientLevel extends Level {
    public ClientLevel(Level server) {
        super(server.dimension(), true, server);
    }
}
