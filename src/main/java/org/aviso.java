/*
 * Runs automatic cleanup of dropped items on a Bukkit server, plus commands for manual cleanup,
 * entity removal and heap usage reports. On enable, a repeating timer starts a ten-second
 * broadcast countdown every ten minutes while the auto-cleanup flag is set. The countdown ends by
 * removing non-whitelisted item entities from the first loaded world. The commands reuse the same
 * cleanupItems and removeEntities routines, and both routines use isWhitelisted to decide what
 * stays. The whitelist is read from the loaded configuration object on every check rather than
 * cached.
 */
package org;

import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Item;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class aviso extends JavaPlugin implements Listener {

    /**
     * Handle of the ten-minute repeating trigger, kept so onDisable can cancel it.
     */
    private BukkitTask itemCleanupTask;
    /**
     * Handle of the current per-second countdown; startCountdown treats null or cancelled as no
     * countdown running, which also keeps countdowns from overlapping.
     */
    private BukkitTask countdownTask;
    private FileConfiguration config;
    /**
     * Starting value of each countdown in seconds; the first announcement fires when timeLeft
     * equals the literal 10, which matches this default.
     */
    private int countdownTime = 10;
    /**
     * Toggled by the enable and disable commands and read only by the ten-minute timer.
     */
    private boolean pluginEnabled = true;
    /**
     * Overwritten once a second by the task from startMemoryUsageUpdateTask.
     */
    private double usedMemoryPercentage = 0;

    @Override
    public void onEnable() {
        // Registers this object as a listener so Bukkit dispatches its EventHandler methods.
        this.getServer().getPluginManager().registerEvents(this, this);
        this.config = getConfig();
        saveDefaultConfig();

        // The period is 20 * 60 * 10 = 12000 ticks, which is ten minutes at Bukkit's nominal 20
        // ticks per second; the delay of 0 starts the first countdown on the first scheduler run
        // after enable.
        itemCleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                // This flag only decides whether a new countdown starts. A countdown that is
                // already running still finishes and removes items.
                if (pluginEnabled) {
                    startCountdown();
                }
            }
        }.runTaskTimer(this, 0L, 20 * 60 * 10);

        startMemoryUsageUpdateTask();
    }

    @Override
    public void onDisable() {
        if (itemCleanupTask != null) {
            itemCleanupTask.cancel();
        }
        if (countdownTask != null) {
            countdownTask.cancel();
        }
    }

    @EventHandler
    public void onItemSpawn(ItemSpawnEvent event) {}

    /**
     * Scans only the first world returned by Bukkit.getWorlds() and removes every Item entity that
     * is not whitelisted. The count goes to all online players, and no message is sent when
     * nothing was removed.
     */
    private void cleanupItems() {
        World world = Bukkit.getWorlds().get(0);
        List<Entity> entities = world.getEntities();
        int removedCount = 0;

        for (Entity entity : entities) {
            if (entity instanceof Item) {
                if (!isWhitelisted(entity)) {
                    entity.remove();
                    removedCount++;
                }
            }
        }

        if (removedCount > 0) {
            sendGlobalMessage(ChatColor.GREEN + "✤ " + ChatColor.YELLOW +
                    "Server garbage has been removed: " + ChatColor.DARK_GRAY +
                    removedCount + ChatColor.YELLOW + " elements");
        }
    }

    /**
     * Matches the entity type name, such as DROPPED_ITEM, against whitelisted-entities, and for
     * item entities also matches the stack's material name, such as DIAMOND, against
     * whitelisted-items. Matching is exact and case-sensitive, and a missing key gives an empty
     * list, so nothing matches. Listing DROPPED_ITEM would therefore keep every dropped item.
     */
    private boolean isWhitelisted(Entity entity) {
        String entityName = entity.getType().name();
        List<String> whitelistedEntities = config.getStringList("whitelisted-entities");
        List<String> whitelistedItems = config.getStringList("whitelisted-items");

        return whitelistedEntities.contains(entityName) ||
                (entity instanceof Item && whitelistedItems.contains(((Item) entity).getItemStack().getType().name()));
    }

    /**
     * Creates a task only when none is active; it runs every 20 ticks. At timeLeft 10 it announces
     * and plays a sound, from 9 to 6 it only plays the sound, and from 5 to 1 it does both. The
     * eleventh run, at 0, clears items and cancels, about ten seconds after start.
     */
    private void startCountdown() {
        if (countdownTask == null || countdownTask.isCancelled()) {
            countdownTask = new BukkitRunnable() {
                int timeLeft = countdownTime;

                @Override
                public void run() {
                    if (timeLeft == 10 || (timeLeft <= 5 && timeLeft >= 1)) {
                        sendGlobalMessage(ChatColor.GREEN + "✤ " + ChatColor.DARK_AQUA + "Items on the ground will be removed in " +
                                ChatColor.DARK_GRAY + timeLeft + ChatColor.DARK_AQUA + " seconds");
                    }

                    // The decrement follows the check, so the sound plays exactly ten times, on
                    // the runs where timeLeft is 10 down to 1.
                    if (timeLeft > 0) {
                        sendGlobalSoundToPlayers("entity.experience_orb.pickup", 1.0f, 1.0f);
                        timeLeft--;
                    } else {
                        // Only the items on the ground are removed, as announced. Other entities
                        // are removed only by command.
                        cleanupItems();
                        // Cancelling makes isCancelled true, which lets the next startCountdown
                        // call create a fresh task.
                        cancel();
                    }
                }
            }.runTaskTimer(this, 0L, 20L);
        }
    }

    /**
     * Plays the sound at each player's own location so every online player hears it at the given
     * volume and pitch.
     */
    private void sendGlobalSoundToPlayers(String sound, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    private void sendGlobalMessage(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    /**
     * Samples heap usage every 20 ticks on the main thread and stores it in the
     * usedMemoryPercentage field.
     */
    private void startMemoryUsageUpdateTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                updateUsedMemoryPercentage();
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    /**
     * Each admin command accepts console and other non-player senders and requires op only from
     * players, while help needs no permission. Returning true tells Bukkit the command was
     * handled. Returning false, reached for unmatched names or for the discord command from a
     * non-player, makes Bukkit show the command's usage message.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Each branch compares the registered command name ignoring case, so aliases resolve to
        // the same branch.
        if (command.getName().equalsIgnoreCase("Nemesis-Cleanup")) {
            if (sender instanceof Player && !sender.isOp()) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }

            cleanupItems();
            sender.sendMessage(ChatColor.GREEN + "✔ " + ChatColor.YELLOW + "Server garbage cleanup has been executed.");
            return true;
        }

        if (command.getName().equalsIgnoreCase("Nemesis-Ram")) {
            if (sender instanceof Player && !sender.isOp()) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }

            // The value is computed fresh by the method at this moment rather than taken from the
            // once-a-second field.
            sender.sendMessage(ChatColor.GREEN + "✔ " + ChatColor.AQUA + "RAM Usage: " + ChatColor.DARK_GRAY + String.format("%.2f", usedMemoryPercentage()) + "%");
            return true;
        }

        if (command.getName().equalsIgnoreCase("Nemesis-Kill")) {
            if (sender instanceof Player && !sender.isOp()) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }

            // Items are cleared first and other entities second, and each step broadcasts its own
            // count to all players.
            cleanupItems();
            removeEntities();
            sender.sendMessage(ChatColor.GREEN + "✔ " + ChatColor.YELLOW + "Entities and items on the ground have been removed from the server.");
            return true;
        }

        if (command.getName().equalsIgnoreCase("Nemesis-Help")) {
            sendHelpMessage(sender);
            return true;
        }

        if (command.getName().equalsIgnoreCase("Nemesis-Discord")) {
            if (sender instanceof Player) {
                sender.sendMessage(ChatColor.GREEN + "❀ " + ChatColor.DARK_AQUA + "Support at https://support.example/discord");
                return true;
            }
        }

        if (command.getName().equalsIgnoreCase("Nemesis-Enable")) {
            if (sender instanceof Player && !sender.isOp()) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }

            // When no change is needed, the command reports the current state instead, so
            // repeating it leaves the flag as it was.
            if (pluginEnabled) {
                sender.sendMessage(ChatColor.RED + "Nemesis-AntiLag auto cleanup is already enabled.");
            } else {
                pluginEnabled = true;
                sender.sendMessage(ChatColor.GREEN + "✔ " + ChatColor.YELLOW + "Nemesis-AntiLag Auto Cleanup has been enabled.");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("Nemesis-Disable")) {
            if (sender instanceof Player && !sender.isOp()) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }

            // Mirrors the enable branch: only a change of state flips the flag and confirms it.
            if (!pluginEnabled) {
                sender.sendMessage(ChatColor.RED + "Nemesis-AntiLag Auto cleanup is already disabled.");
            } else {
                pluginEnabled = false;
                sender.sendMessage(ChatColor.GREEN + "✔ " + ChatColor.YELLOW + "Nemesis-AntiLag Auto Cleanup has been disabled.");
            }
            return true;
        }

        // Does the same as the kill command, then adds a freshly computed heap reading.
        if (command.getName().equalsIgnoreCase("Nemesis-RamKill")) {
            if (sender instanceof Player && !sender.isOp()) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }

            cleanupItems();
            removeEntities();

            sender.sendMessage(ChatColor.GREEN + "✔ " + ChatColor.YELLOW + "Entities and items on the ground have been removed from the server.");
            sender.sendMessage(ChatColor.GREEN + "✔ " + ChatColor.AQUA + "RAM Usage: " + ChatColor.DARK_GRAY + String.format("%.2f", usedMemoryPercentage()) + "%");
            return true;
        }

        return false;
    }

    /**
     * Computes the used share of the heap the JVM has currently reserved, not of its maximum. For
     * example, a total of 1024 MB with 256 MB free gives 768 / 1024 * 100, shown as 75.00.
     */
    private double usedMemoryPercentage() {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long usedMemory = totalMemory - freeMemory;
        return (double) usedMemory / totalMemory * 100;
    }

    private void updateUsedMemoryPercentage() {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long usedMemory = totalMemory - freeMemory;
        usedMemoryPercentage = (double) usedMemory / totalMemory * 100;
    }

    /**
     * Removes from the first world every entity except protected types, whitelisted types and
     * anything with a custom name, so named pets and mobs survive while unnamed ones are removed.
     */
    private void removeEntities() {
        World world = Bukkit.getWorlds().get(0);
        List<Entity> entities = world.getEntities();
        int removedCount = 0;

        for (Entity entity : entities) {
            // Players, villagers, iron golems, boats and minecarts are skipped before the
            // whitelist is consulted, so they stay even with no config entries.
            if (entity instanceof Player || entity instanceof Villager ||
                    entity instanceof IronGolem || entity instanceof Boat ||
                    entity instanceof Minecart) {
                continue;
            }

            if (!isWhitelisted(entity) && !isExcluded(entity)) {
                entity.remove();
                removedCount++;
            }
        }

        if (removedCount > 0) {
            sendGlobalMessage(ChatColor.GREEN + "✔ " + ChatColor.YELLOW + "Removed " + ChatColor.RED + removedCount +
                    ChatColor.YELLOW + " entities from the server.");
        }
    }

    // Entities with a custom name are kept
    private boolean isExcluded(Entity entity) {
        return entity.getCustomName() != null;
    }

    /**
     * Sends a fixed set of lines to the sender only, regardless of permission or of the
     * auto-cleanup flag.
     */
    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(ChatColor.DARK_GRAY + "═══════════════════════════");
        sender.sendMessage(ChatColor.DARK_AQUA + "❀ Nemesis-AntiLag v1.20.1");
        sender.sendMessage(ChatColor.DARK_GRAY + "═══════════════════════════");
        sender.sendMessage(ChatColor.AQUA + "• /nemesis-cleanup " + ChatColor.GOLD + "Cleans up items on the server");
        sender.sendMessage(ChatColor.AQUA + "• /nemesis-ram " + ChatColor.GOLD + "Displays RAM usage");
        sender.sendMessage(ChatColor.AQUA + "• /nemesis-kill " + ChatColor.GOLD + "Cleans up the entire server by removing both entities and items");
        sender.sendMessage(ChatColor.AQUA + "• /nemesis-discord "  + ChatColor.GOLD + "Get support via Discord");
        sender.sendMessage(ChatColor.AQUA + "• /nemesis-disable " + ChatColor.GOLD + "Disables auto cleanup");
        sender.sendMessage(ChatColor.AQUA + "• /nemesis-enable "  + ChatColor.GOLD + "Enables auto cleanup");
        sender.sendMessage(ChatColor.AQUA + "• /nemesis-ramkill "  + ChatColor.GOLD + "Cleans up the server and displays RAM usage");
        sender.sendMessage(ChatColor.DARK_AQUA + "═══════════════════════════");
        sender.sendMessage(ChatColor.DARK_AQUA + "♚ Plugin Class Optimizer");
        sender.sendMessage(ChatColor.DARK_GRAY + "═══════════════════════════");
    }
}
