// Stand-in for Paper's Server: the worlds, players, scheduler, plug-in manager, services and
// commands of the stand-in server, printing what players see to one stream.
package org.bukkit;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private int lastEntityId;

    public Server(PrintStream out, String... worldNames) {
        this.out = out;
        for (String name : worldNames) {
            worlds.put(name, new World(name));
        }
    }

    public synchronized void print(String line) { out.println(line); }
    public int nextEntityId() { return ++lastEntityId; }

    /**
     * Matches the name exactly; Paper lower-cases the name before the lookup.
     */
    public World getWorld(String name) { return worlds.get(name); }
    /**
     * Returns the backing map; Paper's getWorlds returns a new list.
     */
    public Map<String, World> getWorlds() { return worlds; }
    public Player getPlayer(UUID id) { return players.get(id); }
    public Map<UUID, Player> getPlayers() { return players; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public Map<String, PluginCommand> getCommands() { return commands; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    /** Permission name to its plugin.yml default: true, false or op. */
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
