// Stand-in host: loads mods the way Forge does (stubs/; not part of the mod jar).
package stubhost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds each mod from its {@code META-INF/mods.toml}, constructs the class annotated
 * {@code @Mod(id)} with a loading context whose bus group the loader keeps, and posts the
 * common loading events. Client events are posted by {@link ClientLoader}.
 */
public final class ModLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    /**
     * Only lines of the form modId = "…" are matched, anywhere in the file, with no TOML parsing,
     * unlike Forge, which reads each entry of the [[mods]] tables.
     */
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";

    /** Each loaded mod's id and its bus group. */
    private static final Map<String, BusGroup> MOD_BUSES = new LinkedHashMap<>();

    private ModLoader() {
    }

    /**
     * Sets the dist and game directory, constructs every mod found, posts RegisterEvent for the
     * item registry on each mod's bus group and BuildCreativeModeTabContentsEvent for each tab.
     */
    public static void load(Dist dist, Path gameDir) {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        Map<String, Path> mods = findMods();
        mods.keySet().forEach(ModList::add);
        for (Map.Entry<String, Path> mod : mods.entrySet()) {
            construct(mod.getKey(), findModClass(mod.getKey(), mod.getValue()));
        }
        // RegisterEvent is posted for the item registry alone, whereas Forge posts one for every
        // registry.
        for (BusGroup bus : MOD_BUSES.values()) {
            RegisterEvent.getBus(bus).post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        }
        for (Identifier id : List.copyOf(BuiltInRegistries.CREATIVE_MODE_TAB.keySet())) {
            ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
            BuildCreativeModeTabContentsEvent event =
                    BuildCreativeModeTabContentsEvent.BUS.post(new BuildCreativeModeTabContentsEvent(key));
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id);
            for (ItemLike item : event.getEntries()) {
                tab.getDisplayItems().add(new ItemStack(item));
            }
        }
    }

    /** The server starts: its command tree is built, which posts RegisterCommandsEvent. */
    public static Commands startServer(boolean dedicated) {
        return new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED,
                new CommandBuildContext());
    }

    /** Mod ids from every mods.toml on the classpath, each with the classpath root it came from. */
    private static Map<String, Path> findMods() {
        Map<String, Path> mods = new LinkedHashMap<>();
        try {
            Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                String text;
                try (InputStream in = url.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Matcher m = MOD_ID.matcher(text);
                while (m.find()) {
                    mods.put(m.group(1), root(url));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (mods.isEmpty()) {
            throw new IllegalStateException("No META-INF/mods.toml on the classpath");
        }
        return mods;
    }

    /** The directory or jar a classpath resource under META-INF/ lies in. */
    private static Path root(URL url) throws IOException {
        try {
            if (url.getProtocol().equals("jar")) {
                return Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            }
            return Path.of(url.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Scans the mod's classpath roots (the one holding its mods.toml, and every class folder or
     * jar beside it when classes and resources are built apart) for the class carrying
     * {@code @Mod(modId)}, reading class files without loading them, as Forge's scanner does.
     */
    private static Class<?> findModClass(String modId, Path root) {
        List<Path> roots = new ArrayList<>(List.of(root));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path p = Path.of(entry).toAbsolutePath();
            if (Files.isDirectory(p) && !roots.contains(p)) {
                roots.add(p);
            }
        }
        for (Path r : roots) {
            for (String name : annotatedClasses(r)) {
                try {
                    Class<?> c = Class.forName(name, false, ModLoader.class.getClassLoader());
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId)) {
                        return c;
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No class annotated @Mod(\"" + modId + "\") was found");
    }

    /** Names of the classes under the root whose class file mentions the @Mod annotation. */
    private static List<String> annotatedClasses(Path root) {
        List<String> out = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                for (String file : Classpath.files(root, root)) {
                    if (file.endsWith(".class") && mentionsMod(Files.readAllBytes(root.resolve(file)))) {
                        out.add(file.substring(0, file.length() - 6).replace('/', '.'));
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        if (e.getName().endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(e)) {
                                if (mentionsMod(in.readAllBytes())) {
                                    out.add(e.getName().substring(0, e.getName().length() - 6).replace('/', '.'));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static boolean mentionsMod(byte[] classFile) {
        // A plain byte search for the annotation's descriptor stands in for the class-file parse
        // that Forge's scanner does. Any class whose constant pool names @Mod is therefore loaded,
        // without being initialised, and then checked.
        return new String(classFile, StandardCharsets.ISO_8859_1).contains(MOD_ANNOTATION);
    }

    private static void construct(String modId, Class<?> modClass) {
        BusGroup bus = new BusGroup();
        MOD_BUSES.put(modId, bus);
        try {
            modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(bus));
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + modId + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + modId + " has no constructor taking FMLJavaModLoadingContext", e);
        }
        LOGGER.info("Constructed mod {} ({})", modId, modClass.getName());
    }
}
