// Stand-in for Bukkit's Permissible (the real API is not served here): only the members RPEngine calls.
package org.bukkit.permissions;

/** Stand-in for Bukkit's Permissible. */
public interface Permissible {
    boolean hasPermission(String name);

    boolean isPermissionSet(String name);

    boolean isOp();
}
