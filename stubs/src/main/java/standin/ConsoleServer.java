// Stand-in for a Paper server, run from the console. It loads a plug-in jar through its plugin.yml,
// ticks 20 times a second and plays players from standard input, one action a line (see the
// README), until the input ends; then it disables the plug-in and exits. It prints what players
// read, hear and see, what happens in the worlds, and the plug-in's log.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer {
    private static final String END = new String("end of input");
    private static final List<String> ARMOR_SLOTS = List.of("BOOTS", "LEGGINGS", "CHESTPLATE", "HELMET");

    private final Server server;
    private final File workDir;
    private final MemoryEconomy economy;
    private final ClassLoader loader;
    private final Map<String, Object> description;
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "console"; }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(Component message) {
            server.print("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    };
    private JavaPlugin plugin;
    private boolean keepInventory;

    /** The plug-in is a jar or a folder of classes; its data folder is plugins/NAME/ under workDir. */
    public ConsoleServer(File pluginFile, File workDir, boolean withEconomy, PrintStream out) throws IOException {
        this.server = new Server(out, "world", "world_nether");
        this.workDir = workDir;
        Bukkit.setServer(server);
        this.economy = withEconomy ? new MemoryEconomy() : null;
        if (economy != null) {
            server.getServicesManager().register(Economy.class, economy);
        }
        this.loader = new URLClassLoader(new URL[] { pluginFile.toURI().toURL() }, getClass().getClassLoader());
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            this.description = new Yaml().load(Objects.requireNonNull(in, "no plugin.yml in " + pluginFile));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java -jar server.jar PLUGIN.jar [--no-economy]");
            System.exit(2);
        }
        new ConsoleServer(new File(args[0]), new File("."), !Arrays.asList(args).contains("--no-economy"), System.out)
                .run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Lines are read on their own thread and played between ticks, as a server plays its console. */
    public void run(BufferedReader in) throws Exception {
        enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ex) {
                server.print("[error] " + ex);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line == END) {
                    disable();
                    return;
                }
                try {
                    play(line.trim().split("\\s+"));
                } catch (RuntimeException ex) {
                    server.print("[error] " + line + ": " + ex);
                }
            }
            tick();
        }
    }

    private void tick() throws InterruptedException {
        server.getScheduler().tick();
        // Sleeps a full 50 ms after the tick's work, so ticks come slower than 20 a second when
        // work takes time; Paper sleeps only what is left of each 50 ms.
        Thread.sleep(50);
    }

    @SuppressWarnings("unchecked")
    private void enable() throws ReflectiveOperationException {
        String name = (String) description.get("name");
        server.getCommands().clear();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, info) -> {
            PluginCommand command = new PluginCommand(label);
            server.getCommands().put(label, command);
            ((List<String>) info.getOrDefault("aliases", List.of())).forEach(alias -> server.getCommands().put(alias, command));
        });
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, info) ->
                server.getPermissionDefaults().put(permission, String.valueOf(info.getOrDefault("default", "op"))));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, server, new File(workDir, "plugins/" + name));
        server.print("[server] enabling " + name);
        // No onLoad comes before onEnable, which Paper calls on each plug-in first.
        plugin.onEnable();
    }

    private void disable() {
        server.print("[server] disabling " + plugin.getName());
        plugin.onDisable();
        server.getScheduler().cancelTasks(plugin);
        server.getPluginManager().unregisterAll(plugin);
    }

    private void play(String[] a) throws Exception {
        switch (a[0]) {
            case "", "#" -> { }
            case "join" -> join(a[1], new HashSet<>(Arrays.asList(a).subList(2, a.length)));
            case "give" -> give(player(a[1]), a[2], new ItemStack(Material.valueOf(a[3]), a.length > 4 ? Integer.parseInt(a[4]) : 1));
            case "exp" -> player(a[1]).giveExp(Integer.parseInt(a[2]));
            case "money" -> economy().deposit(player(a[1]), Double.parseDouble(a[2]));
            case "move" -> player(a[1]).teleport(new Location(world(a[2]), Double.parseDouble(a[3]),
                    Double.parseDouble(a[4]), Double.parseDouble(a[5])));
            case "die" -> die(player(a[1]));
            case "gamerule" -> {
                if (!a[1].equals("keepInventory")) throw new IllegalArgumentException("no game rule " + a[1]);
                keepInventory = Boolean.parseBoolean(a[2]);
            }
            case "cmd" -> command(a[1].equals("console") ? console : player(a[1]), a[2].replaceFirst("^/", ""),
                    Arrays.copyOfRange(a, 3, a.length));
            case "hit" -> fire(new EntityDamageByEntityEvent(player(a[1]), entity(a[2])), a[1] + " hits #" + a[2]);
            case "click" -> fire(new PlayerInteractAtEntityEvent(player(a[1]), entity(a[2])), a[1] + " right-clicks #" + a[2]);
            case "hurt" -> fire(new EntityDamageEvent(entity(a[1])), "#" + a[1] + " is hurt by fire");
            case "kill" -> {
                entity(a[1]).remove();
                server.print("[server] #" + a[1] + " removed");
            }
            case "wait" -> {
                for (int i = 0; i < Integer.parseInt(a[1]) * 20; i++) {
                    tick();
                }
            }
            case "restart" -> {
                disable();
                enable();
            }
            case "inv" -> inventory(player(a[1]));
            case "balance" -> server.print("[balance " + a[1] + "] " + economy().getBalance(player(a[1])));
            case "bars" -> player(a[1]).getBossBars().forEach(bar -> server.print("[bar " + a[1] + "] \"" + plain(bar.name())
                    + "\" progress " + bar.progress() + " " + bar.color() + " " + bar.overlay()));
            case "entities" -> server.getWorlds().values().forEach(world -> world.getEntities().forEach(this::describe));
            default -> throw new IllegalArgumentException("unknown action " + a[0]);
        }
    }

    /** join NAME [op] [PERMISSION...] */
    private void join(String name, Set<String> permissions) {
        // No PlayerJoinEvent is fired here, so listeners never see the join, unlike on Paper.
        Player player = new Player(name, permissions.remove("op"), permissions);
        player.teleport(spawn());
        players.put(name, player);
        server.getPlayers().put(player.getUniqueId(), player);
        server.print("[server] " + name + " joined");
    }

    /** give NAME storage|armor|offhand MATERIAL [AMOUNT]; armor goes to the slot its name ends with. */
    private void give(Player player, String where, ItemStack item) {
        PlayerInventory inventory = player.getInventory();
        switch (where) {
            case "storage" -> inventory.addItem(item);
            case "offhand" -> inventory.setItemInOffHand(item);
            case "armor" -> {
                ItemStack[] armor = inventory.getArmorContents();
                armor[ARMOR_SLOTS.indexOf(item.getType().name().replaceAll(".*_", ""))] = item;
                inventory.setArmorContents(armor);
            }
            default -> throw new IllegalArgumentException("no slot " + where);
        }
    }

    /** As Minecraft: the event gets copies of the whole inventory as drops (none under the
     *  keepInventory rule, which keeps inventory and level), then keep-inventory, keep-level, the
     *  drops and the dropped experience are applied, and the player respawns at the spawn. */
    private void die(Player player) {
        PlayerInventory inventory = player.getInventory();
        List<ItemStack> drops = Stream.of(inventory.getStorageContents(), inventory.getArmorContents(),
                inventory.getExtraContents()).flatMap(Arrays::stream).filter(item -> item != null && !keepInventory)
                .map(ItemStack::clone).collect(Collectors.toCollection(ArrayList::new));
        Location place = player.getLocation();
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops,
                keepInventory ? 0 : Math.min(100, player.getTotalExperience()));
        event.setKeepInventory(keepInventory);
        event.setKeepLevel(keepInventory);
        server.print("[server] " + player.getName() + " died at " + place);
        server.getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) {
            inventory.clear();
        }
        if (!event.getKeepLevel()) {
            player.setTotalExperience(0);
        }
        event.getDrops().forEach(item -> place.getWorld().dropItemNaturally(place, item));
        if (event.getDroppedExp() > 0) {
            server.print("[" + place.getWorld().getName() + "] experience " + event.getDroppedExp() + " dropped at " + place);
        }
        // Respawns at once without a PlayerRespawnEvent, which Paper fires so listeners can change
        // the respawn place.
        player.teleport(spawn());
    }

    private void command(CommandSender sender, String label, String[] args) {
        PluginCommand command = server.getPluginCommand(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + label));
        } else {
            // No permission from plugin.yml is tested first and a false result sends no usage
            // message; Paper does both.
            command.execute(sender, label, args);
        }
    }

    private <E extends Event & Cancellable> void fire(E event, String what) {
        server.getPluginManager().callEvent(event);
        server.print("[server] " + what + (event.isCancelled() ? ": cancelled" : ": goes through"));
    }

    private void inventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        server.print("[inv " + player.getName() + "] storage: " + items(inventory.getStorageContents())
                + "; armor: " + items(inventory.getArmorContents()) + "; off-hand: " + items(inventory.getExtraContents())
                + "; exp: " + player.getTotalExperience());
    }

    private void describe(Entity entity) {
        String shows = entity instanceof BlockDisplay block ? block.getBlock().getMaterial().toString()
                : entity instanceof TextDisplay text ? "\"" + plain(text.text()).replace("\n", " / ") + "\"" : "";
        String glow = entity.isGlowing() ? " glowing " + ((Display) entity).getGlowColorOverride() : "";
        server.print("[entity #" + entity.getEntityId() + "] " + entity.getClass().getSimpleName() + " "
                + entity.getLocation() + " " + shows + glow);
    }

    private static String items(ItemStack[] items) {
        return Arrays.stream(items).filter(Objects::nonNull).map(ItemStack::toString).collect(Collectors.joining(", "));
    }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    private Location spawn() { return new Location(world("world"), 0.5, 64, 0.5); }

    private MemoryEconomy economy() {
        if (economy == null) {
            throw new IllegalStateException("started without an economy");
        }
        return economy;
    }

    private Player player(String name) {
        return Objects.requireNonNull(players.get(name), () -> "no player " + name);
    }

    private World world(String name) {
        return Objects.requireNonNull(server.getWorld(name), () -> "no world " + name);
    }

    private Entity entity(String id) {
        return server.getWorlds().values().stream().flatMap(world -> world.getEntities().stream())
                .filter(entity -> String.valueOf(entity.getEntityId()).equals(id.replace("#", ""))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no entity #" + id));
    }
}
