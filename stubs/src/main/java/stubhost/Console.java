// Stand-in host: the console, mapping a player's lines to the game's calls (stubs/; not part of the mod jar).
package stubhost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One console line at a time, on the game thread: a command, a key, typing or a click on the
 * client, or something the player does in the world. What the console itself reports prints as
 * {@code [host] …}, a line it can't do as {@code [error] …}.
 */
final class Console {

    private static final Logger LOGGER = LoggerFactory.getLogger("Console");

    /** A line that can't be done, told to the user. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    private final Main game;

    Console(Main game) {
        this.game = game;
    }

    void run(String line) {
        String s = line.strip();
        if (s.isEmpty() || s.startsWith("#")) {
            return;
        }
        int space = s.indexOf(' ');
        String word = space < 0 ? s : s.substring(0, space);
        String arg = space < 0 ? "" : s.substring(space + 1).strip();
        try {
            if (s.startsWith("/")) {
                command(s);
                return;
            }
            switch (word) {
                case "op" -> op(arg);
                case "key" -> client().key(arg, true, true);
                case "hold" -> client().key(arg, true, false);
                case "release" -> client().key(arg, false, true);
                case "type" -> client().type(arg);
                case "enter" -> client().press(GLFW.GLFW_KEY_ENTER);
                case "esc" -> client().press(GLFW.GLFW_KEY_ESCAPE);
                case "click" -> client().click(arg);
                case "drag" -> client().drag(arg);
                case "screen" -> client().screen();
                case "config" -> client().config();
                case "shot" -> client().shot(arg);
                case "tooltip" -> client().tooltip();
                case "pick" -> pick(arg);
                case "lang" -> client().lang(arg);
                case "give" -> give(arg);
                case "break" -> breakBlock(arg);
                case "look" -> look(arg);
                case "spawn" -> spawn(arg);
                case "attack" -> attack(arg);
                case "use" -> use(arg);
                case "bot" -> bot(arg);
                case "stat" -> stat(arg);
                case "move" -> move(arg);
                case "ride" -> ride(arg);
                case "weather" -> weather(arg);
                case "time" -> time(arg);
                case "biome" -> biome(arg);
                case "dimension" -> dimension(arg);
                case "sleep" -> sleep();
                case "hurt" -> hurt(arg);
                case "food" -> food(arg);
                case "status" -> status();
                case "wait" -> game.waitSeconds(Double.parseDouble(arg));
                case "leave" -> leave(arg);
                case "join" -> join();
                case "quit" -> game.quit();
                default -> throw new Fail("Unknown console line: " + s + " (lines: /<command>, op, key, hold, release,"
                        + " type, enter, esc, click, drag, screen, config, shot, tooltip, give, break, look, spawn, attack, use, bot,"
                        + " stat, move, ride, weather, time, biome, dimension, sleep, hurt, food, status, pick, lang, wait, leave, join, quit)");
            }
        } catch (Fail e) {
            System.out.println("[error] " + e.getMessage());
        } catch (NumberFormatException e) {
            System.out.println("[error] Not a number in: " + s);
        } catch (RuntimeException e) {
            LOGGER.error("Console line failed: {}", s, e);
        }
    }

    private Client client() {
        if (game.client == null) {
            throw new Fail("A dedicated server has no client; this line is for single player");
        }
        return game.client;
    }

    private ServerPlayer player() {
        ServerPlayer p = game.player();
        if (p == null) {
            throw new Fail(game.client != null ? "Not in a world (join)" : "No player online (bot <name>)");
        }
        return p;
    }

    /** As the player's chat command; on a dedicated server with no player, as the server console. */
    private void command(String line) {
        if (game.server == null) {
            throw new Fail("Not in a world (join)");
        }
        CommandSourceStack source;
        if (game.client == null) {
            source = new CommandSourceStack(m -> System.out.println("[console] " + m.getString()), null, game.server,
                    PermissionSet.ALL, "Server");
        } else {
            ServerPlayer p = player();
            source = new CommandSourceStack(p::sendSystemMessage, p, game.server, p.permissions(), p.getName().getString());
        }
        game.commands.performPrefixedCommand(source, line);
    }

    private void op(String arg) {
        ServerPlayer p = player();
        if (on(arg)) {
            game.server.getPlayerList().op(p);
        } else {
            game.server.getPlayerList().deop(p);
        }
        System.out.println("[host] " + name(p) + " permission level " + p.permissions().level());
    }

    private static boolean on(String arg) {
        return switch (arg) {
            case "on" -> true;
            case "off" -> false;
            default -> throw new Fail("Expected on or off, got \"" + arg + "\"");
        };
    }

    // ---- the world ----

    private static Identifier id(String text) {
        Identifier id = Identifier.tryParse(text);
        if (id == null || text.isEmpty()) {
            throw new Fail("Not an id: \"" + text + "\"");
        }
        return id;
    }

    private static Item item(String text) {
        Identifier id = id(text);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new Fail("Unknown item " + id);
        }
        return BuiltInRegistries.ITEM.getValue(id);
    }

    private static Block block(String text) {
        Identifier id = id(text);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new Fail("Unknown block " + id);
        }
        return BuiltInRegistries.BLOCK.getValue(id);
    }

    private static EntityType<?> entityType(String text) {
        Identifier id = id(text);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            throw new Fail("Unknown entity " + id);
        }
        return BuiltInRegistries.ENTITY_TYPE.getValue(id);
    }

    private static String name(Entity e) {
        return e.getName().getString();
    }

    /** The nearest living entity of the kind in the player's level. */
    private static Entity nearest(ServerPlayer p, String text) {
        EntityType<?> type = entityType(text);
        return p.level().getAllEntities().stream().filter(e -> e.getType() == type && e != p && e.isAlive())
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(p)))
                .orElseThrow(() -> new Fail("No " + text + " here (spawn " + text + ")"));
    }

    /** Puts the block two blocks along the player's look and returns the look ray's hit. */
    private static BlockHitResult placeInFront(ServerPlayer p, Block block) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        BlockPos pos = BlockPos.containing(eye.x + look.x * 2, eye.y + look.y * 2, eye.z + look.z * 2);
        p.level().setBlock(pos, block.defaultBlockState(), 3);
        return lookRay(p);
    }

    private static BlockHitResult lookRay(ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        return p.level().clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(5)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, p));
    }

    private void seen(HitResult hit) {
        if (game.client != null) {
            game.client.hit(hit);
        }
    }

    private void give(String arg) {
        String[] a = arg.split("\\s+");
        Item item = item(a[0]);
        int count = a.length > 1 ? Integer.parseInt(a[1]) : 1;
        ServerPlayer p = player();
        ItemStack stack = new ItemStack(item, count);
        if (!p.getInventory().add(stack)) {
            throw new Fail("The inventory is full");
        }
        // The player takes the item in hand.
        for (int slot = 0; slot < 9; slot++) {
            // In the game, /give adds the stack but leaves the selected hotbar slot as it was, so
            // selecting the slot here is the stub's own step.
            if (p.getInventory().getItem(slot).is(item)) {
                p.getInventory().setSelectedSlot(slot);
                break;
            }
        }
        System.out.println("[host] gave " + count + " " + BuiltInRegistries.ITEM.getKey(item) + " to " + name(p)
                + "; in hand: " + p.getMainHandItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(p.getMainHandItem().getItem()));
    }

    /** The player breaks a block of that kind in front of it; a cancelled BreakEvent keeps it. */
    private void breakBlock(String arg) {
        ServerPlayer p = player();
        BlockHitResult hit = placeInFront(p, block(arg));
        BlockPos pos = hit.getBlockPos();
        Level level = p.level();
        BlockState state = level.getBlockState(pos);
        if (BlockEvent.BreakEvent.BUS.post(new BlockEvent.BreakEvent(level, pos, state, p))) {
            System.out.println("[host] breaking " + arg + " was cancelled");
            seen(hit);
            return;
        }
        level.destroyBlock(pos, !p.isCreative());
        System.out.println("[host] " + name(p) + " broke " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + pos);
        seen(lookRay(p));
    }

    /** The player looks at a block of that kind in front of it, or turns to the nearest such entity. */
    private void look(String arg) {
        ServerPlayer p = player();
        if (BuiltInRegistries.BLOCK.containsKey(id(arg))) {
            BlockHitResult hit = placeInFront(p, block(arg));
            seen(hit);
            System.out.println("[host] " + name(p) + " looks at " + arg + " at " + hit.getBlockPos());
            return;
        }
        Entity e = nearest(p, arg);
        p.lookAt(new Vec3(e.getX(), e.getY() + e.getBbHeight() / 2, e.getZ()));
        seen(new EntityHitResult(e));
        System.out.println("[host] " + name(p) + " looks at " + e);
    }

    /** A new entity three blocks ahead of the player, on the ground. */
    private void spawn(String arg) {
        ServerPlayer p = player();
        Entity e = entityType(arg).create(p.level(), EntitySpawnReason.COMMAND);
        if (e == null) {
            throw new Fail("Can't spawn " + arg);
        }
        Vec3 look = p.getLookAngle();
        Vec3 ahead = new Vec3(look.x, 0, look.z).normalize();
        if (ahead.length() == 0) {
            ahead = new Vec3(0, 0, 1);
        }
        e.setPos(p.getX() + ahead.x * 3, Math.floor(p.getY()), p.getZ() + ahead.z * 3);
        p.level().addFreshEntity(e);
        System.out.println("[host] spawned " + e);
    }

    private void attack(String arg) {
        ServerPlayer p = player();
        Entity target = nearest(p, arg);
        if (AttackEntityEvent.BUS.post(new AttackEntityEvent(p, target))) {
            System.out.println("[host] the attack on " + name(target) + " was cancelled");
            return;
        }
        p.attack(target);
        System.out.println("[host] " + name(p) + " hit " + target + (target instanceof LivingEntity l
                ? (l.isAlive() ? ", health " + l.getHealth() : ", killed it") : ""));
    }

    /** {@code use item}: the held item; {@code use <entity>}: the nearest such entity. */
    private void use(String arg) {
        ServerPlayer p = player();
        if (arg.equals("item")) {
            Identifier held = BuiltInRegistries.ITEM.getKey(p.getMainHandItem().getItem());
            if (game.client != null) {
                game.client.useItem();
            }
            InteractionResult r = p.useItem(InteractionHand.MAIN_HAND);
            System.out.println("[host] " + name(p) + " used " + held + ": " + r);
            return;
        }
        Entity target = nearest(p, arg);
        if (PlayerInteractEvent.EntityInteractSpecific.BUS.post(
                new PlayerInteractEvent.EntityInteractSpecific(p, InteractionHand.MAIN_HAND, target))) {
            System.out.println("[host] using " + name(target) + " was cancelled");
            return;
        }
        InteractionResult r = p.interactOn(target, InteractionHand.MAIN_HAND);
        System.out.println("[host] " + name(p) + " used " + target + ": " + r);
        if (game.client != null && p.containerMenu instanceof MerchantMenu menu) {
            game.client.openMerchant(menu.getTrader().getDisplayName());
        }
    }

    private void bot(String arg) {
        if (arg.isEmpty() || arg.contains(" ")) {
            throw new Fail("bot needs one name");
        }
        if (game.server == null) {
            throw new Fail("Not in a world (join)");
        }
        if (game.server.getPlayerList().getPlayerByName(arg) != null) {
            throw new Fail(arg + " is already online");
        }
        game.joinBot(arg);
    }

    /** {@code stat <type> <id> [n]}, e.g. {@code stat crafted bread 2} or {@code stat custom fish_caught}. */
    private void stat(String arg) {
        String[] a = arg.split("\\s+");
        if (a.length < 2) {
            throw new Fail("stat needs a type and an id, e.g. stat killed cow");
        }
        StatType<?> type = BuiltInRegistries.STAT_TYPE.getValue(id(a[0]));
        Stat<?> stat = type == null ? null : type.byId(id(a[1]));
        if (stat == null) {
            throw new Fail("Unknown stat " + a[0] + " " + a[1]);
        }
        ServerPlayer p = player();
        p.awardStat(stat, a.length > 2 ? Integer.parseInt(a[2]) : 1);
        System.out.println("[host] " + name(p) + " stat " + a[0] + " " + a[1] + " = " + p.getStats().getValue(stat));
    }

    /** {@code move <flag> on|off}: swim, sprint, climb, glide, water, underwater, ground. */
    private void move(String arg) {
        String[] a = arg.split("\\s+");
        if (a.length != 2) {
            throw new Fail("move needs a flag and on|off");
        }
        ServerPlayer p = player();
        boolean on = on(a[1]);
        // In the game, being in water, under water, on a climbable block or on the ground is
        // worked out each tick from the blocks around the entity, while a console line here sets
        // each of these outright.
        switch (a[0]) {
            case "swim" -> p.setSwimming(on);
            case "sprint" -> p.setSprinting(on);
            case "climb" -> p.setOnClimbable(on);
            case "glide" -> p.setFallFlying(on);
            case "water" -> p.setInWater(on);
            case "underwater" -> p.setUnderWater(on);
            case "ground" -> p.setOnGround(on);
            default -> throw new Fail("Unknown flag " + a[0] + " (swim, sprint, climb, glide, water, underwater, ground)");
        }
        System.out.println("[host] " + name(p) + " " + a[0] + " " + a[1]);
    }

    private void ride(String arg) {
        ServerPlayer p = player();
        if (arg.equals("off")) {
            p.stopRiding();
            System.out.println("[host] " + name(p) + " got off");
            return;
        }
        Entity mount = nearest(p, arg);
        if (!p.startRiding(mount)) {
            throw new Fail("Can't ride " + mount);
        }
        System.out.println("[host] " + name(p) + " rides " + mount);
    }

    private void weather(String arg) {
        if (game.server == null) {
            throw new Fail("Not in a world (join)");
        }
        boolean rain = !arg.equals("clear");
        if (!arg.equals("clear") && !arg.equals("rain") && !arg.equals("thunder")) {
            throw new Fail("weather clear|rain|thunder");
        }
        game.server.overworld().setWeatherParameters(0, 6000, rain, arg.equals("thunder"));
        System.out.println("[host] weather " + arg);
    }

    private void time(String arg) {
        if (game.server == null) {
            throw new Fail("Not in a world (join)");
        }
        long t = switch (arg) {
            case "day" -> 1000;
            case "noon" -> 6000;
            case "night" -> 13000;
            case "midnight" -> 18000;
            default -> Long.parseLong(arg);
        };
        for (ServerLevel level : game.server.getAllLevels()) {
            level.setDayTime(t);
        }
        System.out.println("[host] time " + t);
    }

    /** The biome of the 16x16 column the player stands in. */
    private void biome(String arg) {
        Identifier id = id(arg);
        if (!BuiltInRegistries.BIOME.containsKey(id)) {
            throw new Fail("Unknown biome " + id + " (" + BuiltInRegistries.BIOME.keySet() + ")");
        }
        ServerPlayer p = player();
        p.level().setBiome(p.blockPosition(), ResourceKey.create(Registries.BIOME, id));
        System.out.println("[host] biome " + id + " at " + p.blockPosition());
    }

    private void dimension(String arg) {
        String path = switch (arg) {
            case "nether" -> "the_nether";
            case "end" -> "the_end";
            default -> arg;
        };
        ServerPlayer p = player();
        ServerLevel target = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, id(path)));
        if (target == null) {
            throw new Fail("Unknown dimension " + arg + " (overworld, the_nether, the_end)");
        }
        p.teleportTo(target, p.getX(), 64, p.getZ());
        System.out.println("[host] " + name(p) + " is in " + target.dimension().identifier());
    }

    /** The player uses a bed in front of it (RightClickBlock first; cancelling it keeps the player up). */
    private void sleep() {
        ServerPlayer p = player();
        BlockHitResult hit = placeInFront(p, Blocks.RED_BED);
        seen(hit);
        if (PlayerInteractEvent.RightClickBlock.BUS.post(
                new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, hit))) {
            System.out.println("[host] using the bed was cancelled");
            return;
        }
        if (p.startSleepInBed(hit.getBlockPos())) {
            System.out.println("[host] " + name(p) + " lies in the bed");
        }
    }

    /** Damage; at zero health the player dies and respawns at once. */
    private void hurt(String arg) {
        ServerPlayer p = player();
        p.hurtServer(p.level(), p.damageSources().generic(), Float.parseFloat(arg));
        if (p.isDeadOrDying()) {
            // The game shows a death screen and waits for the player to choose to respawn, while
            // here the respawn follows at once in the same console line.
            p.respawn();
            System.out.println("[host] " + name(p) + " died and respawned");
        } else {
            System.out.println("[host] " + name(p) + " health " + p.getHealth());
        }
    }

    /** Sets the hunger bar (0-20), as time and work wear it down. */
    /** The file the desktop's open dialog (stubs/desktop/zenity) answers with, next time it opens. */
    private void pick(String arg) {
        Path file = Path.of(arg).toAbsolutePath();
        try {
            Files.writeString(Path.of("/tmp/stubhost-pick"), file.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("[host] the file dialog will pick " + file);
    }

    private void food(String arg) {
        ServerPlayer p = player();
        p.getFoodData().setFoodLevel(Integer.parseInt(arg));
        System.out.println("[host] " + name(p) + " food " + p.getFoodData().getFoodLevel());
    }

    /** What the player sees of itself and around it: health, food, effects, creatures within 16 blocks. */
    private void status() {
        ServerPlayer p = player();
        System.out.println("[host] " + name(p) + " health " + p.getHealth() + ", food " + p.getFoodData().getFoodLevel()
                + ", effects " + p.getActiveEffects().stream().map(e -> e.getEffect().unwrapKey()
                        .map(k -> k.identifier().getPath()).orElse("?")).sorted().toList()
                + ", near " + p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(16),
                        e -> e != p && e.isAlive()).stream().map(Console::name).sorted().toList());
    }

    /** {@code leave}: the single player leaves the world; {@code leave <bot>}: that bot leaves. */
    private void leave(String arg) {
        if (!arg.isEmpty()) {
            ServerPlayer bot = game.bots.get(arg);
            if (bot == null) {
                throw new Fail("No bot " + arg + " online");
            }
            game.leave(bot);
        } else if (game.client == null) {
            throw new Fail("leave <bot> on a dedicated server");
        } else if (game.client.player == null) {
            throw new Fail("Not in a world");
        } else {
            game.leaveWorld();
            System.out.println("[host] left the world");
        }
    }

    private void join() {
        if (game.client == null) {
            throw new Fail("A dedicated server has no client to join with (bot <name>)");
        }
        if (game.client.player != null) {
            throw new Fail("Already in the world");
        }
        game.startServer();
        game.client.join(game);
        System.out.println("[host] joined the world");
    }
}
