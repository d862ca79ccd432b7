/*
 * Drives the plug-in compiled into target/classes through StandInServer: each test feeds it
 * console lines, advances ticks and checks the printed text and the entities left. start must come
 * first, since it builds a fresh server over the temporary folder, loads the plug-in and runs the
 * setup lines. All printing lands in one buffer. output clears it before its lines run, while tick
 * output piles up until the next output call, and count searches whatever is in the buffer at that
 * moment.
 */
package org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class AvisoTest {
    /**
     * JUnit gives each test a new empty folder, so config files never carry over between tests.
     */
    @TempDir
    Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    private void start(String... lines) throws Exception {
        server = new StandInServer(folder.toFile(), out);
        server.load(new File("target/classes"));
        output(lines);
    }

    private String output(String... lines) {
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences: "a§b§" split
     * on "§" gives three pieces, hence two; quoting keeps [ and ] literal.
     */
    private int count(String part) {
        return out.toString(StandardCharsets.UTF_8).split(Pattern.quote(part), -1).length - 1;
    }

    private static String announcement(int seconds) {
        return "[alice] §a✤ §3Items on the ground will be removed in §8" + seconds + "§3 seconds";
    }

    @Test
    void startWritesConfigAndCountsDownToItemRemoval() throws Exception {
        start("join alice", "summon ZOMBIE", "drop DIRT");
        assertTrue(Files.exists(folder.resolve("plugins/Nemesis-AntiLag/config.yml")));
        // 200 ticks is ten seconds at 20 ticks per second; announcements are expected at 10 and at
        // 5 down to 1 seconds, and none at 6 to 9.
        server.tick(200);
        for (int seconds = 1; seconds <= 10; seconds++) {
            assertEquals(seconds == 10 || seconds <= 5 ? 1 : 0, count(announcement(seconds)));
        }
        assertEquals(10, count("[alice] sound entity.experience_orb.pickup"));
        assertEquals("PLAYER alice\nZOMBIE\nDROPPED_ITEM DIRT\n", output("entities"));
        // Two more ticks bring the removal: the item goes, the zombie stays and no Removed message
        // is sent.
        server.tick(2);
        assertEquals(1, count("[alice] §a✤ §eServer garbage has been removed: §81§e elements"));
        assertEquals(0, count("Removed"));
        assertEquals("PLAYER alice\nZOMBIE\n", output("entities"));
    }

    @Test
    void cycleRepeatsEveryTenMinutesUnlessDisabled() throws Exception {
        start("join alice");
        assertTrue(output("nemesis-enable").contains("§cNemesis-AntiLag auto cleanup is already enabled."));
        // 12010 ticks is just over ten minutes, in which two ten-second announcements are
        // expected.
        server.tick(12010);
        assertEquals(2, count(announcement(10)));
        assertTrue(output("nemesis-disable").contains("§a✔ §eNemesis-AntiLag Auto Cleanup has been disabled."));
        assertTrue(output("nemesis-disable").contains("§cNemesis-AntiLag Auto cleanup is already disabled."));
        // output has just cleared the buffer, so the count below sees only these ticks.
        server.tick(12000);
        assertEquals(0, count(announcement(10)));
        assertTrue(output("nemesis-enable").contains("§a✔ §eNemesis-AntiLag Auto Cleanup has been enabled."));
        server.tick(12000);
        assertEquals(1, count(announcement(10)));
    }

    @Test
    void cleanupRemovesOnlyItemsAndBroadcastsOnlyWhenSomethingWent() throws Exception {
        start("join alice", "summon ZOMBIE", "drop DIRT", "drop STONE");
        String seen = output("nemesis-cleanup");
        assertTrue(seen.contains("[alice] §a✤ §eServer garbage has been removed: §82§e elements"));
        assertTrue(seen.contains("\n§a✔ §eServer garbage cleanup has been executed."));
        assertEquals("PLAYER alice\nZOMBIE\n", output("entities"));
        // With nothing left to remove, alice gets no message.
        assertFalse(output("nemesis-cleanup").contains("[alice]"));
    }

    @Test
    void killKeepsProtectedNamedAndWhitelistedAndLeavesConfigAsWritten() throws Exception {
        String config = "whitelisted-entities: [COW, zombie]\nwhitelisted-items: [DIAMOND]\n";
        Files.createDirectories(folder.resolve("plugins/Nemesis-AntiLag"));
        // Written before start, so the plug-in meets an existing file, which the last assertion
        // finds unchanged.
        Files.writeString(folder.resolve("plugins/Nemesis-AntiLag/config.yml"), config);
        start("join alice", "op alice", "summon ZOMBIE", "summon SKELETON", "summon SKELETON Bob", "summon COW",
                "summon VILLAGER", "summon IRON_GOLEM", "summon BOAT", "summon MINECART", "drop DIAMOND", "drop DIRT");
        String seen = output("as alice nemesis-kill");
        assertTrue(seen.contains("[alice] §a✤ §eServer garbage has been removed: §81§e elements"));
        assertTrue(seen.contains("[alice] §a✔ §eRemoved §c2§e entities from the server."));
        assertTrue(seen.contains("[alice] §a✔ §eEntities and items on the ground have been removed from the server."));
        // The lowercase zombie entry does not protect the zombie; the named skeleton, cow,
        // villager, golem, boat, minecart and whitelisted diamond stay.
        assertEquals("PLAYER alice\nSKELETON Bob\nCOW\nVILLAGER\nIRON_GOLEM\nBOAT\nMINECART\nDROPPED_ITEM DIAMOND\n", output("entities"));
        assertEquals(config, Files.readString(folder.resolve("plugins/Nemesis-AntiLag/config.yml")));
    }

    @Test
    void ramShowsUsageAndRamKillAlsoRemoves() throws Exception {
        start("summon ZOMBIE");
        // [.,] accepts either decimal separator, and \R accepts any line break.
        String usage = "§a✔ §bRAM Usage: §8\\d+[.,]\\d\\d%";
        assertTrue(output("nemesis-ram").matches(usage + "\\R"));
        assertTrue(output("nemesis-ramkill").matches("§a✔ §eEntities and items on the ground have been removed from the server.\\R" + usage + "\\R"));
        assertEquals("", output("entities"));
    }

    @Test
    void plainPlayerIsRefusedEveryOpCommandButGetsHelp() throws Exception {
        start("join bob", "summon ZOMBIE", "drop DIRT");
        for (String command : new String[] {"cleanup", "kill", "ram", "ramkill", "enable", "disable"}) {
            assertEquals("[bob] §cYou do not have permission to execute this command.\n", output("as bob nemesis-" + command));
        }
        assertEquals("PLAYER bob\nZOMBIE\nDROPPED_ITEM DIRT\n", output("entities"));
        // Mixed case still matches, since StandInServer compares labels ignoring case; 13 lines go
        // to bob.
        String help = output("as bob Nemesis-Help");
        assertEquals(13, count("[bob] "));
        assertTrue(help.contains("[bob] §3❀ Nemesis-AntiLag v1.20.1\n"));
    }

    @Test
    void discordAnswersPlayersAndGivesTheConsoleTheUsage() throws Exception {
        start("join bob");
        assertEquals("[bob] §a❀ §3Support at https://support.example/discord\n", output("as bob /nemesis-discord"));
        assertEquals("/nemesis-discord\n", output("nemesis-discord"));
    }

    @Test
    void stopDuringCountdownRemovesNothingLater() throws Exception {
        start("drop DIRT");
        server.tick(100);
        // stop only runs onDisable, here during the countdown, and the 12200 later ticks must then
        // remove nothing.
        server.run("stop");
        server.tick(12200);
        assertEquals("DROPPED_ITEM DIRT\n", output("entities"));
    }
}
