// Stand-in for Minecraft's User (stubs/; not part of the mod jar).
package net.minecraft.client;

/** The signed-in player's account; only the name. */
public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
