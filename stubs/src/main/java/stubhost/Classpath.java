// Stand-in host: classpath scanning, as the game's resource and mod loaders do (stubs/; not part of the mod jar).
package stubhost;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** Lists what lies in classpath folders, whether they sit in directories or jars. */
public final class Classpath {

    private Classpath() {
    }

    /** The names of the sub-folders of {@code folder} (e.g. the namespaces under "assets"). */
    public static List<String> folders(String folder) {
        TreeSet<String> names = new TreeSet<>();
        for (String entry : entries(folder)) {
            int slash = entry.indexOf('/', folder.length() + 1);
            if (slash > 0) {
                names.add(entry.substring(folder.length() + 1, slash));
            }
        }
        return new ArrayList<>(names);
    }

    /** Every file under {@code folder} on the classpath, as a path relative to the classpath root. */
    public static List<String> entries(String folder) {
        List<String> out = new ArrayList<>();
        try {
            Enumeration<URL> roots = Classpath.class.getClassLoader().getResources(folder);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("jar")) {
                    JarURLConnection jar = (JarURLConnection) url.openConnection();
                    jar.setUseCaches(false);
                    try (JarFile file = jar.getJarFile()) {
                        file.stream().map(JarEntry::getName)
                                .filter(n -> n.startsWith(folder + "/") && !n.endsWith("/")).forEach(out::add);
                    }
                } else if (url.getProtocol().equals("file")) {
                    Path dir = Path.of(url.toURI());
                    Path root = dir;
                    for (String ignored : folder.split("/")) {
                        root = root.getParent();
                    }
                    out.addAll(files(root, dir));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The files under {@code dir}, named relative to {@code root} with '/' separators. */
    static List<String> files(Path root, Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile)
                    .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).toList();
        }
    }
}
