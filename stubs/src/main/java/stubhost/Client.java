// Stand-in host: the single player's client and the console lines it takes (stubs/; not part of the mod jar).
package stubhost;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

import org.lwjgl.glfw.GLFW;

/**
 * The client of single player: it joins the integrated server over a loopback connection, ticks
 * and paints a frame, and takes the console's keys, typing, clicks and screen lines. Only made on
 * the client dist, so a dedicated server loads none of its classes.
 */
final class Client {
    final Minecraft mc;
    /** This client's player as the server holds it, while in a world. */
    ServerPlayer player;

    Client(Minecraft mc) {
        this.mc = mc;
    }

    /** Joins the game's server as the user, in the overworld. */
    void join(Main main) {
        Connection connection = Connection.loopback(mc::execute, WorkQueue.SERVER);
        connection.setDisconnectListener(reason -> System.out.println("[disconnected] " + reason.getString()));
        mc.singleplayerServer = main.server;
        mc.setConnection(new ClientPacketListener(connection));
        player = main.join(mc.getUser().getName(), connection.remote(), "");
        mc.level = new ClientLevel(player.level());
        mc.player = new LocalPlayer(mc.level, player);
    }

    /** Leaves the world: LoggingOut is posted and the client forgets the world. */
    void leave() {
        ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.setScreen(null);
        mc.player = null;
        mc.level = null;
        mc.hitResult = null;
        mc.singleplayerServer = null;
        mc.setConnection(null);
        player = null;
    }

    /** An open pause screen stops the integrated server's ticks. */
    boolean paused() {
        return mc.screen != null && mc.screen.isPauseScreen();
    }

    /** One client tick, then a frame. The client's level follows the player into other dimensions. */
    void tick() {
        // The client here compares its level's dimension with the player's on every tick, where
        // the game's client builds a new level only when the server sends it a respawn packet.
        if (player != null && mc.level.dimension() != player.level().dimension()) {
            mc.level = new ClientLevel(player.level());
            mc.player.setLevel(mc.level);
        }
        mc.tick();
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
        mc.renderFrame();
    }

    /** A key mapping's key going down and/or up. */
    void key(String mapping, boolean down, boolean up) {
        KeyMapping key = Arrays.stream(mc.options.keyMappings).filter(k -> k.getName().equals(mapping)).findFirst()
                .orElseThrow(() -> new Console.Fail("No key mapping " + mapping + "; there are "
                        + Arrays.stream(mc.options.keyMappings).map(KeyMapping::getName).toList()));
        if (down) {
            mc.keyboardHandler.keyPress(key.getKey().getValue(), true);
        }
        if (up) {
            mc.keyboardHandler.keyPress(key.getKey().getValue(), false);
        }
    }

    /** A key press by GLFW code (Enter, Escape). */
    void press(int glfwKey) {
        mc.keyboardHandler.keyPress(glfwKey, true);
        mc.keyboardHandler.keyPress(glfwKey, false);
    }

    void type(String text) {
        if (mc.screen == null) {
            throw new Console.Fail("No screen is open to type into");
        }
        mc.keyboardHandler.charTyped(text);
    }

    /** A left click in the middle of the widget whose label holds the text (an exact label first). */
    void click(String text) {
        if (mc.screen == null) {
            throw new Console.Fail("No screen is open");
        }
        if (text.matches("\\d+ \\d+")) {
            String[] at = text.split(" ");
            mc.mouseHandler.moveTo(Integer.parseInt(at[0]), Integer.parseInt(at[1]));
            mc.mouseHandler.button(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
            mc.mouseHandler.button(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
            return;
        }
        List<AbstractWidget> shown = mc.screen.children().stream().filter(w -> w.visible).toList();
        AbstractWidget target = shown.stream().filter(w -> label(w).equalsIgnoreCase(text)).findFirst()
                .orElseGet(() -> shown.stream().filter(w -> label(w).toLowerCase(Locale.ROOT)
                        .contains(text.toLowerCase(Locale.ROOT))).findFirst()
                .orElseThrow(() -> new Console.Fail("No widget labelled \"" + text + "\" on "
                        + mc.screen.getClass().getSimpleName())));
        if (!target.active) {
            System.out.println("[host] \"" + label(target) + "\" is inactive");
        }
        mc.mouseHandler.moveTo(target.getX() + target.getWidth() / 2.0, target.getY() + target.getHeight() / 2.0);
        mc.mouseHandler.button(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
        mc.mouseHandler.button(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
    }

    /** "x1 y1 x2 y2" in GUI pixels: press, move (a frame sees the held button), release. */
    void drag(String arg) {
        String[] a = arg.split(" ");
        if (mc.screen == null || a.length != 4) {
            throw new Console.Fail("drag needs an open screen and x1 y1 x2 y2");
        }
        mc.mouseHandler.moveTo(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
        mc.mouseHandler.button(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
        mc.mouseHandler.moveTo(Integer.parseInt(a[2]), Integer.parseInt(a[3]));
        mc.renderFrame();
        mc.mouseHandler.button(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
    }

    private static String label(AbstractWidget w) {
        return w instanceof EditBox box ? box.getValue() : w.getMessage().getString();
    }

    /** Prints the open screen, its widgets, and the text of the last frame (HUD and screen). */
    void screen() {
        if (mc.screen == null) {
            System.out.println("[screen] none");
        } else {
            System.out.println("[screen] " + mc.screen.getClass().getSimpleName() + " \""
                    + mc.screen.getTitle().getString() + "\"");
            for (AbstractWidget w : mc.screen.children()) {
                String kind = w instanceof Button ? "button" : w instanceof EditBox ? "field" : w.getClass().getSimpleName();
                List<String> notes = new ArrayList<>();
                if (!w.visible) notes.add("hidden");
                if (!w.active) notes.add("inactive");
                if (w.isFocused()) notes.add("focused");
                System.out.println("[screen]   " + kind + " \"" + label(w) + "\"" + (notes.isEmpty() ? "" : " " + notes));
            }
        }
        System.out.println("[text] " + String.join(" | ", mc.getLastFrameText()).replace('\n', ' '));
    }

    /** What the Config button of Forge's mods list does: the mod's config screen over the open one. */
    void config() {
        Function<Screen, Screen> factory = MinecraftForge.configScreen();
        if (factory == null) {
            throw new Console.Fail("No mod registered a config screen");
        }
        mc.setScreen(factory.apply(mc.screen));
    }

    /** Saves the last frame as a PNG. */
    void shot(String file) {
        if (file.isEmpty()) {
            throw new Console.Fail("shot needs a file name, e.g. shot frame.png");
        }
        File out = new File(file).getAbsoluteFile();
        try {
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            ImageIO.write(mc.getLastFrame() != null ? mc.getLastFrame() : mc.renderFrame(), "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("[shot] " + out);
    }

    /** The held item's tooltip, as hovering it in the inventory shows it. */
    void tooltip() {
        ItemStack stack = mc.player == null ? ItemStack.EMPTY : mc.player.getMainHandItem();
        if (stack.isEmpty()) {
            throw new Console.Fail("Nothing in hand");
        }
        // Only the hover name is in the list when ItemTooltipEvent runs here, while the game's
        // tooltip also carries the stack's own lines, such as its enchantments and lore, before
        // the event sees it.
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        ItemTooltipEvent.BUS.post(new ItemTooltipEvent(stack, lines));
        System.out.println("[tooltip] " + String.join(" | ", lines.stream().map(Component::getString).toList()));
    }

    /** The game's language. */
    void lang(String code) {
        mc.getLanguageManager().setSelected(code.toLowerCase(Locale.ROOT));
        mc.reloadResourcePacks();
        System.out.println("[host] language " + mc.getLanguageManager().getSelected());
    }

    /** What the player looks at now. */
    void hit(HitResult hit) {
        mc.hitResult = hit;
    }

    /** Using the held item runs on the client first (the dictionary opens its screen there). */
    void useItem() {
        mc.player.getMainHandItem().getItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
    }

    /** The server opened a villager's trades: the client shows them. */
    void openMerchant(Component title) {
        mc.setScreen(new MerchantScreen(title));
    }
}
