// Stand-in for Minecraft's Minecraft client class (stubs/; not part of the mod jar).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

/**
 * The client singleton. The host sets the player, level, connection and what the player looks at,
 * feeds keys and the mouse through {@link #keyboardHandler} and {@link #mouseHandler}, calls
 * {@link #tick()} each client tick and {@link #renderFrame()} after it.
 */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    /** The HUD layers, drawn under any screen (AddGuiOverlayLayersEvent adds to them). */
    public final ForgeLayeredDraw gui = new ForgeLayeredDraw();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public MinecraftServer singleplayerServer;

    /**
     * The window never resizes and the GUI scale stays 2, unlike Minecraft's window, which follows
     * the framebuffer and the GUI-scale option.
     */
    private final Window window = new Window(1280, 720, 2);
    private final User user;
    private final ResourceManager resourceManager;
    private final LanguageManager languageManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();
    private ClientPacketListener connection;
    private BufferedImage lastFrame;
    private List<String> lastFrameText = List.of();

    /** Made on the game thread; loads the language's strings. */
    public Minecraft(File gameDirectory, String userName, ResourceManager resources, String languageCode) {
        this.gameDirectory = gameDirectory;
        this.user = new User(userName);
        this.resourceManager = resources;
        this.languageManager = new LanguageManager(languageCode);
        instance = this;
        reloadResourcePacks();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /** Loads the selected language again (after {@code getLanguageManager().setSelected}). */
    public void reloadResourcePacks() {
        // The reload is synchronous and returns nothing here, while Minecraft's
        // reloadResourcePacks returns a CompletableFuture and finishes later.
        languageManager.onResourceManagerReload(resourceManager);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task on the game thread, at the next {@link #tick()}. */
    public void execute(Runnable task) {
        // Even on the game thread the task waits for the next tick here, while Minecraft's execute
        // runs it at once when called on the game thread outside another task.
        tasks.add(task);
    }

    /** Replaces the open screen: the old one is told it was removed, the new one is (re)initialised. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        // Null always leaves no screen here, while Minecraft's setScreen puts up the title screen
        // when there is no level and the death screen for a dead player.
        screen = next;
        if (next != null) {
            KeyMapping.releaseAll();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One client tick: queued tasks, then the open screen's tick. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        if (screen != null) screen.tick();
    }

    /** Paints a frame: the world as flat sky and ground, the HUD layers, then the open screen. */
    public BufferedImage renderFrame() {
        BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(image, window.getGuiScale());
        int w = window.getGuiScaledWidth(), h = window.getGuiScaledHeight();
        if (level != null) {
            g.fill(0, 0, w, h / 2, 0xFF88AAFF);
            g.fill(0, h / 2, w, h, 0xFF5A8A3A);
            if (player != null) stubhost.ClientLoader.renderPlayers(this, g);
        } else {
            g.fill(0, 0, w, h, 0xFF202020);
        }
        if (player != null) gui.render(g, DeltaTracker.ONE);
        if (screen != null) {
            int mx = (int) mouseHandler.xpos(), my = (int) mouseHandler.ypos();
            screen.extractRenderStateWithTooltip(g, mx, my, 0f);
            ScreenEvent.Render.Post.BUS.post(new ScreenEvent.Render.Post(screen, g));
        }
        lastFrame = image;
        lastFrameText = g.texts();
        return image;
    }

    /** The last frame painted, or null. */
    public BufferedImage getLastFrame() {
        return lastFrame;
    }

    /** The text painted in the last frame, in order. */
    public List<String> getLastFrameText() {
        return lastFrameText;
    }
}
