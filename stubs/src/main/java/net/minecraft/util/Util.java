// Stand-in for Minecraft's Util (stubs/; not part of the mod jar).
package net.minecraft.util;

/** The game's helpers; here only the platform's link opener. */
public final class Util {

    private Util() {
    }

    public static OS getPlatform() {
        // Always HOST here; the game's Util detects the real operating system.
        return OS.HOST;
    }

    /** The operating system. The stand-in host has no desktop, so a link it opens is printed. */
    public enum OS {
        HOST;

        public void openUri(String uri) {
            System.out.println("[open] " + uri);
        }
    }
}
