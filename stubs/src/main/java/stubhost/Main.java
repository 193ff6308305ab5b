// Stand-in host: the game's start (stubs/; not part of the mod jar).
package stubhost;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraftforge.api.distmarker.Dist;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the stand-in game: single player (the client with its integrated server) or, with
 * {@code --server}, a dedicated server. {@code --gameDir <dir>} sets the game directory (run/).
 */
public final class Main {

    private static final Logger LOGGER = LoggerFactory.getLogger("Main");

    private Main() {
    }

    public static void main(String[] args) {
        List<String> options = Arrays.asList(args);
        boolean server = options.contains("--server");
        int dir = options.indexOf("--gameDir");
        Path gameDir = Path.of(dir >= 0 && dir + 1 < args.length ? args[dir + 1] : "run");
        Commands commands = start(server, gameDir);
        LOGGER.info("Stand-in {} started in {}; commands: {}", server ? "dedicated server" : "client",
                gameDir.toAbsolutePath().normalize(),
                commands.getDispatcher().getRoot().getChildren().stream().map(n -> "/" + n.getName()).toList());
    }

    /** Loads the mods as Forge does on that dist, then starts the server; returns its commands. */
    public static Commands start(boolean dedicated, Path gameDir) {
        if (dedicated) {
            ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        } else {
            ClientLoader.start(gameDir, "Player");
        }
        return ModLoader.startServer(dedicated);
    }
}
