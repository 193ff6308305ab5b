// Stand-in for Minecraft's ResourceManager (stubs/; not part of the mod jar).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

import stubhost.Classpath;

/**
 * The files of every pack on the classpath under {@code <root>/<namespace>/<path>}, root being
 * "assets" (client resources) or "data" (server data). Later classpath entries win.
 */
public class ResourceManager {
    private final String root;

    public ResourceManager(String root) {
        this.root = root;
    }

    private String file(Identifier id) {
        return root + "/" + id.getNamespace() + "/" + id.getPath();
    }

    /** The file as the top pack has it. */
    public Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    /** Every pack's copy of the file, bottom pack first. */
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(ResourceManager.class.getClassLoader().getResources(file(id)))) {
                out.add(new Resource(url));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    public Set<String> getNamespaces() {
        return new TreeSet<>(Classpath.folders(root));
    }

    /** The files under {@code <root>/<namespace>/<path>/} of every namespace whose id passes the filter. */
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new LinkedHashMap<>();
        for (String entry : Classpath.entries(root)) {
            String rest = entry.substring(root.length() + 1);
            int slash = rest.indexOf('/');
            if (slash < 0 || !rest.startsWith(path + "/", slash + 1)) {
                continue;
            }
            Identifier id = Identifier.tryParse(rest.substring(0, slash) + ":" + rest.substring(slash + 1));
            if (id != null && filter.test(id)) {
                getResource(id).ifPresent(r -> out.put(id, r));
            }
        }
        return out;
    }
}
