// Stand-in for Minecraft's PermissionSet (stubs/; not part of the mod jar).
package net.minecraft.server.permissions;

/** What a command source may do, by operator level (0 none .. 4 owner). */
public record PermissionSet(int level) {
    public static final PermissionSet NONE = new PermissionSet(0);
    public static final PermissionSet ALL = new PermissionSet(4);

    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
