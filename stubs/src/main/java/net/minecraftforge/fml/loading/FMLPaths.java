// Stand-in for Forge's FMLPaths (stubs/; not part of the mod jar).
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The game directory and the folders in it; created when first asked for. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of(".");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Called by the loader before any mod is constructed. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    public Path get() {
        Path path = gameDir.resolve(relative).toAbsolutePath().normalize();
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}
