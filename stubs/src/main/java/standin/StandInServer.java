// Stand-in for a Minecraft server: loads one plug-in, holds one world, ticks 20 times a second and reads console lines.
package standin;

import java.io.*;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, World, PluginManager, BukkitScheduler, CommandSender {
    private final File folder;
    private final PrintStream out;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<Player> ops = new HashSet<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private Map<String, Map<String, Object>> commands;
    private JavaPlugin plugin;
    private long ticks;

    public StandInServer(File folder, OutputStream out) {
        this.folder = folder;
        this.out = new PrintStream(out, true, StandardCharsets.UTF_8);
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        ScheduledExecutorService tickThread = Executors.newSingleThreadScheduledExecutor();
        tickThread.submit(() -> {
            server.load(new File(args[0]));
            return null;
        }).get();
        tickThread.scheduleAtFixedRate(() -> server.tick(1), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String command = line;
            tickThread.submit(() -> server.run(command)).get();
        }
        tickThread.submit(() -> server.run("stop")).get();
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")));
        plugin.onEnable();
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            ticks++;
            for (Task task : new ArrayList<>(tasks)) {
                if (!task.cancelled && task.next == ticks) {
                    task.next += task.period;
                    try {
                        task.runnable.run();
                    } catch (RuntimeException e) {
                        out.println("Task failed: " + e);
                    }
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    public void run(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "join" -> players.put(words[1], (Player) spawn(EntityType.PLAYER, words[1], null));
                case "op" -> ops.add(player(words[1]));
                case "summon" -> spawn(EntityType.valueOf(words[1]), words.length > 2 ? words[2] : null, null);
                case "drop" -> {
                    Item item = (Item) spawn(EntityType.DROPPED_ITEM, null, new ItemStack(Material.valueOf(words[1])));
                    ItemSpawnEvent event = new ItemSpawnEvent(item);
                    // Only drops fire ItemSpawnEvent, and matching handlers run in registration
                    // order with no priorities or cancellation, unlike Bukkit.
                    for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
                        if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                            handler.getKey().invoke(handler.getValue(), event);
                        }
                    }
                }
                case "entities" -> entities.forEach(out::println);
                case "as" -> command(player(words[1]), words[2]);
                // Only onDisable is called; entities stay and ticking goes on, unlike a real
                // server shutdown.
                case "stop" -> plugin.onDisable();
                default -> {
                    if (!line.isBlank()) {
                        command(this, line);
                    }
                }
            }
        } catch (Exception e) {
            out.println("Error: " + e);
        }
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].replaceFirst("^/", "");
        // Labels match plugin.yml keys only: aliases and the permission entry are ignored, while
        // Bukkit honours both.
        for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
            if (command.getKey().equalsIgnoreCase(label)) {
                if (!plugin.onCommand(sender, new Command(command.getKey()) {}, label, Arrays.copyOfRange(words, 1, words.length))) {
                    Object usage = command.getValue().get("usage");
                    // Bukkit falls back to the command name rather than the typed label, and sends
                    // each usage line separately.
                    sender.sendMessage(usage == null ? "/" + label : usage.toString().replace("<command>", label));
                }
                return;
            }
        }
        sender.sendMessage("Unknown command: " + label);
    }

    private Entity spawn(EntityType type, String name, ItemStack stack) {
        Class<?>[] kind = {type.getEntityClass()};
        Entity entity = (Entity) Proxy.newProxyInstance(getClass().getClassLoader(), kind, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getType": return type;
                case "getCustomName": return type == EntityType.PLAYER ? null : name;
                case "getLocation": return new Location(this, 0, 64, 0);
                case "getItemStack": return stack;
                case "isOp": return ops.contains(proxy);
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type + (stack == null ? "" : " " + stack.getType()) + (name == null ? "" : " " + name);
                case "remove": entities.remove(proxy); return null;
                case "sendMessage": out.println("[" + name + "] " + args[0]); return null;
                case "playSound": out.println("[" + name + "] sound " + args[1]); return null;
                // Any other method throws here, whereas Bukkit entities implement them all.
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
        entities.add(entity);
        return entity;
    }

    @Override
    public List<World> getWorlds() {
        // Always this single world, whereas a Bukkit server lists every loaded world.
        return List.of(this);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public void sendMessage(String message) {
        out.println(message);
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and parameters are not checked; Bukkit also takes
        // declared non-public handlers and requires one Event parameter.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task();
        task.runnable = runnable;
        task.next = ticks + Math.max(delay, 1);
        task.period = period;
        tasks.add(task);
        return task;
    }

    private static class Task implements BukkitTask {
        private Runnable runnable;
        private long next, period;
        private boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
