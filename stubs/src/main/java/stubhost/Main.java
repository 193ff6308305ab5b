// Stand-in host: the game's start and its loop (stubs/; not part of the mod jar).
package stubhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the stand-in game: single player (the client with its integrated server, the player
 * "Player" in the overworld) or, with {@code --server}, a dedicated server. {@code --gameDir <dir>}
 * sets the game directory (run/). Then 20 ticks a second in real time, console lines from the
 * input run between ticks (one a tick), and the game quits at the end of the input.
 */
public final class Main {

    private static final Logger LOGGER = LoggerFactory.getLogger("Main");
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    /** Marks the end of the input in the line queue. */
    private static final String END = new String("end of input");

    final boolean dedicated;
    final Path gameDir;
    MinecraftServer server;
    Commands commands;
    /** The single player's client; null on a dedicated server. */
    final Client client;
    /** Other players by name; their connections print what they are sent. */
    final Map<String, ServerPlayer> bots = new LinkedHashMap<>();
    private final List<ServerPlayer> lost = new ArrayList<>();
    private long ticks;
    private long waitUntil;
    private boolean quit;

    private Main(boolean dedicated, Path gameDir) {
        this.dedicated = dedicated;
        this.gameDir = gameDir;
        if (dedicated) {
            ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
            client = null;
        } else {
            client = new Client(ClientLoader.start(gameDir, "Player"));
        }
    }

    public static void main(String[] args) {
        try {
            run(args, System.in);
        } catch (RuntimeException | Error e) {
            LOGGER.error("The game crashed", e);
            System.exit(1);
        }
        // Threads the mod left running don't keep the stopped game alive.
        System.exit(0);
    }

    /** Starts the game, runs the console lines read from {@code input}, and returns once it has quit. */
    public static void run(String[] args, InputStream input) {
        List<String> options = Arrays.asList(args);
        int dir = options.indexOf("--gameDir");
        Path gameDir = Path.of(dir >= 0 && dir + 1 < args.length ? args[dir + 1] : "run");
        PrintStream out = System.out, err = System.err;
        // Like Minecraft, everything the game prints also goes to <game dir>/logs/latest.log, new each start.
        try (OutputStream log = latestLog(gameDir)) {
            System.setOut(alsoTo(out, log));
            System.setErr(alsoTo(err, log));
            Main game = new Main(options.contains("--server"), gameDir);
            game.startServer();
            if (game.client != null) {
                game.client.join(game);
            }
            LOGGER.info("Stand-in {} started in {}; commands: {}", game.dedicated ? "dedicated server" : "client",
                    game.gameDir.toAbsolutePath().normalize(),
                    game.commands.getDispatcher().getRoot().getChildren().stream().map(n -> "/" + n.getName()).toList());
            game.loop(input);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    private static OutputStream latestLog(Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("logs"));
        return Files.newOutputStream(gameDir.resolve("logs").resolve("latest.log"));
    }

    private static PrintStream alsoTo(PrintStream console, OutputStream log) {
        return new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) throws IOException {
                console.write(b);
                log.write(b);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) throws IOException {
                console.write(b, off, len);
                log.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8);
    }

    private void loop(InputStream input) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                LOGGER.error("Console input failed", e);
            }
            lines.add(END);
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        Console console = new Console(this);
        boolean echo = System.console() == null;
        long next = System.nanoTime();
        while (!quit) {
            tick();
            settle();
            String line = ticks >= waitUntil ? lines.poll() : null;
            if (line == END) {
                quit();
            } else if (line != null) {
                if (echo) {
                    System.out.println("> " + line);
                }
                console.run(line);
                settle();
            }
            next += TICK_NANOS;
            long late = System.nanoTime() - next;
            if (late < 0) {
                LockSupport.parkNanos(-late);
            } else if (late > TimeUnit.SECONDS.toNanos(1)) {
                next = System.nanoTime();
            }
        }
    }

    /** One game tick: the server's (unless a pause screen stops it), then the client's and its frame. */
    private void tick() {
        ticks++;
        if (server != null) {
            // The server and the client tick one after the other on this single thread, so no tick
            // ever overlaps another; in Minecraft the integrated server has a thread of its own.
            WorkQueue.SERVER.drain();
            if (client == null || !client.paused()) {
                TickEvent.ServerTickEvent.Pre.BUS.post(new TickEvent.ServerTickEvent.Pre(server));
                server.tick();
                for (ServerLevel level : server.getAllLevels()) {
                    TickEvent.LevelTickEvent.Post.BUS.post(new TickEvent.LevelTickEvent.Post(level));
                }
                TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
            }
        }
        if (client != null) {
            client.tick();
        }
    }

    /** Lines wait until this many seconds of ticks have passed. */
    void waitSeconds(double seconds) {
        waitUntil = ticks + Math.round(seconds * 20);
    }

    void startServer() {
        server = new MinecraftServer(gameDir.resolve("world"), dedicated);
        commands = ModLoader.startServer(dedicated);
    }

    /** Every player leaves, the players are saved and ServerStoppedEvent is posted. */
    void stopServer() {
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            leave(p);
        }
        server.stop();
        ServerStoppedEvent.BUS.post(new ServerStoppedEvent(server));
        server = null;
        commands = null;
    }

    /** A player joins over the server end of a connection; {@code tag} marks its printed chat. */
    ServerPlayer join(String name, Connection serverEnd, String tag) {
        ServerPlayer p = new ServerPlayer(server, server.overworld(), name);
        server.getPlayerList().placeNewPlayer(serverEnd, p);
        p.connection.tag = tag;
        serverEnd.setDisconnectListener(reason -> {
            System.out.println("[server] " + name + " lost connection: " + reason.getString());
            lost.add(p);
        });
        server.getPlayerList().broadcastSystemMessage(Component.translatableWithFallback("multiplayer.player.joined",
                "%s joined the game", p.getDisplayName()).withStyle(ChatFormatting.YELLOW), false);
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    /** Another player joins; its connection has the mod's channel and prints what it is sent. */
    void joinBot(String name) {
        Connection bot = Connection.loopback(Runnable::run, WorkQueue.SERVER);
        bot.setSink(payload -> System.out.println("[bot " + name + "] " + payload));
        bot.setDisconnectListener(reason -> System.out.println("[bot " + name + "] disconnected: " + reason.getString()));
        ServerPlayer p = join(name, bot.remote(), " " + name);
        // Bots stand in a row three blocks south of the spawn, where a player who joins there looks.
        p.setPos(0.5 + 1.5 * bots.size(), 64, 3.5);
        bots.put(name, p);
    }

    /** The player logs out: saved, taken out of the world, its connection closed. */
    void leave(ServerPlayer p) {
        if (client != null && p == client.player) {
            client.leave();
        }
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        server.getPlayerList().remove(p);
        bots.values().remove(p);
        Connection c = p.connection.getConnection();
        c.setDisconnectListener(reason -> { });
        c.remote().setDisconnectListener(reason -> { });
        c.disconnect(Component.translatableWithFallback("multiplayer.disconnect.quitting", "Quitting"));
        server.getPlayerList().broadcastSystemMessage(Component.translatableWithFallback("multiplayer.player.left",
                "%s left the game", p.getDisplayName()).withStyle(ChatFormatting.YELLOW), false);
    }

    /** The single player leaves the world: the integrated server stops with it. */
    void leaveWorld() {
        leave(client.player);
        stopServer();
    }

    /** Players whose connection broke leave; the single player's world closes with it. */
    private void settle() {
        while (!lost.isEmpty()) {
            ServerPlayer p = lost.remove(0);
            if (server == null || !server.getPlayerList().getPlayers().contains(p)) {
                continue;
            }
            if (client != null && p == client.player) {
                leaveWorld();
            } else {
                leave(p);
            }
        }
    }

    /** The player the console's world lines act on: the client's, or on a server the last bot. */
    ServerPlayer player() {
        if (client != null) {
            return client.player;
        }
        ServerPlayer last = null;
        for (ServerPlayer p : bots.values()) {
            last = p;
        }
        return last;
    }

    /** Leaves the world (saving), stops the server and ends the loop. */
    void quit() {
        if (client != null && client.player != null) {
            leaveWorld();
        } else if (server != null) {
            stopServer();
        }
        if (client != null) {
            // Work the mod queued while leaving runs on the client's next tick.
            client.tick();
        }
        quit = true;
        LOGGER.info("Stopped");
    }
}
