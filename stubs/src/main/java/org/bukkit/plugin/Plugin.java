// Stand-in for Paper's Plugin: what owns listeners and tasks.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
