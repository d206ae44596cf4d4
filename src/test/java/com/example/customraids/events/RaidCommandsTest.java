/*
 * Runs the customraids commands as a player and checks their replies, the saved raid types file
 * and tab completion. Before each test, a server starts, Steve joins, the file is saved and
 * test_raid is added. After each test, the file is written back and reloaded, and the server is
 * wiped. listed() reloads before listing, so each edit is checked as read back from disk. Both the
 * customraids root and the minecoloniescustomraids root are exercised.
 */
package com.example.customraids.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.TestHost;
import com.example.customraids.config.DynamicRaidTypeManager;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RaidCommandsTest {
    private static final Path FILE = TestHost.configFile("mccustomraids-raids.json");
    /**
     * Started anew for every test in addTestRaid.
     */
    private MinecraftServer server;
    private ServerPlayer steve;
    /**
     * The raid types file as it was before test_raid was added.
     */
    private String before;

    @BeforeEach
    void addTestRaid() throws IOException {
        server = TestHost.startServer();
        steve = TestHost.addSteve(server);
        DynamicRaidTypeManager.ensureLoaded();
        before = Files.readString(FILE);
        // The arguments give test_raid minimum level 10, weight 7, a skeleton count of 2-3 and
        // MineColonies raid type none, as the list line in addShowsInTheList shows.
        assertEquals(List.of("Added raid type: test_raid"),
                run("customraids raidtype add test_raid minecraft:skeleton 10 7 2 3 none"));
    }

    @AfterEach
    void restoreFile() throws IOException {
        Files.writeString(FILE, before);
        DynamicRaidTypeManager.reload();
        TestHost.stopAndWipe(server);
    }

    private List<String> run(String line) {
        return TestHost.run(steve, line);
    }

    /** test_raid's line in `raidtype list` after `reload` has read the file back. */
    private String listed() {
        // Reloading first makes the line reflect what was written to the file; "gone" is returned
        // when test_raid is absent.
        assertEquals(List.of("Custom raid types reloaded."), run("customraids reload"));
        return run("customraids raidtype list").stream().filter(l -> l.startsWith("- test_raid ")).findFirst()
                .orElse("gone");
    }

    private List<String> suggest(ServerPlayer player, String line) {
        // Asks the dispatcher what it would suggest for the line as typed by that player, so the
        // player's permissions apply.
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, player.createCommandSourceStack())).join()
                .getList().stream().map(Suggestion::getText).toList();
    }

    @Test
    void addShowsInTheList() {
        assertEquals("- test_raid name=\"test_raid\" composition=skeleton 2-3 enabled=true minLevel=10"
                + " maxLevel=unlimited weight=7 totalCount=2-3 mcRaid=none", listed());
    }

    @Test
    void reloadReadsTheFileAsEditedByHand() throws IOException {
        // Relies on the saved JSON writing the weight as "weight": 7 with a single space.
        Files.writeString(FILE, Files.readString(FILE).replace("\"weight\": 7", "\"weight\": 42"));
        assertTrue(listed().contains(" weight=42 "));
    }

    @Test
    void removeDropsTheRaidType() {
        assertEquals(List.of("Removed raid type: test_raid"), run("customraids raidtype remove test_raid"));
        assertEquals("gone", listed());
    }

    @Test
    void enableSwitchesTheRaidType() {
        // The minecoloniescustomraids root reaches the same commands as customraids.
        assertEquals(List.of("Updated enabled=false for test_raid"),
                run("minecoloniescustomraids raidtype enable test_raid false"));
        assertTrue(listed().contains(" enabled=false "));
    }

    @Test
    void entryCommandsEditWaveOne() {
        // The new entry goes in at index 1 with the namespace added; after index 0 is removed,
        // only spider 2-5 remains.
        assertEquals(List.of("Added entry to test_raid: minecraft:husk 1-4"),
                run("customraids raidtype addentry test_raid husk 1 4"));
        assertEquals(List.of("Updated entry 1 for test_raid => minecraft:spider 2-5"),
                run("customraids raidtype setentry test_raid 1 minecraft:spider 2 5"));
        assertEquals(List.of("Removed entry 0 from test_raid: minecraft:skeleton"),
                run("customraids raidtype removeentry test_raid 0"));
        assertTrue(listed().contains(" composition=spider 2-5 "));
    }

    @Test
    void setentityAndSetcountEditTheFirstEntry() {
        // Both deprecated commands still edit entry 0 and say so in their reply.
        assertEquals(List.of("Updated first entry entity for test_raid => minecraft:zombie (deprecated: use setentry)"),
                run("customraids raidtype setentity test_raid zombie"));
        assertEquals(List.of("Updated first entry count for test_raid => 4-6 (deprecated: use setentry)"),
                run("customraids raidtype setcount test_raid 4 6"));
        assertTrue(listed().contains(" composition=zombie 4-6 "));
    }

    @Test
    void setlevelAndSetmaxlevelBoundTheColonyLevel() {
        assertEquals(List.of("Updated minColonyRaidLevel for test_raid => 40"),
                run("customraids raidtype setlevel test_raid 40"));
        assertEquals(List.of("Updated maxColonyRaidLevel for test_raid => 60"),
                run("customraids raidtype setmaxlevel test_raid 60"));
        assertTrue(listed().contains(" minLevel=40 maxLevel=60 "));
        // The word unlimited clears the maximum.
        assertEquals(List.of("Updated maxColonyRaidLevel for test_raid => unlimited"),
                run("customraids raidtype setmaxlevel test_raid unlimited"));
        assertTrue(listed().contains(" maxLevel=unlimited "));
    }

    @Test
    void setweightChangesTheWeight() {
        assertEquals(List.of("Updated weight for test_raid => 9"), run("customraids raidtype setweight test_raid 9"));
        assertTrue(listed().contains(" weight=9 "));
    }

    @Test
    void setmcraidChangesTheMineColoniesRaidType() {
        assertEquals(List.of("Updated minecolonies raid type for test_raid => egyptian_raid"),
                run("customraids raidtype setmcraid test_raid egyptian_raid"));
        assertTrue(listed().endsWith(" mcRaid=egyptian_raid"));
    }

    @Test
    void senderBelowLevelTwoHasNoCommandUnderEitherRoot() {
        // Alex is added directly, without the permission level Steve has. Neither root is visible
        // to Alex, not even as a suggestion, while Steve is offered the root.
        ServerPlayer alex = server.addPlayer("Alex", 0.5, 64, 0.5, 0);
        for (String root : List.of("customraids", "minecoloniescustomraids")) {
            List<String> replies = TestHost.run(alex, root + " raidtype setweight test_raid 9");
            assertTrue(replies.get(0).startsWith("Unknown or incomplete command"), replies.toString());
            assertEquals(List.of(), suggest(alex, root.substring(0, 4)));
            assertEquals(List.of(root), suggest(steve, root.substring(0, 4)));
        }
        // The refused command left the weight at 7.
        assertTrue(listed().contains(" weight=7 "));
    }

    @Test
    void argumentsOutOfBoundsOrOfTheWrongKindAreRefusedAndChangeNothing() throws IOException {
        String file = Files.readString(FILE);
        // Each case is rejected by argument parsing: a force count over 50, a weight under 1, a
        // negative index, a word for a number, "yes" for a boolean and an id with invalid
        // characters.
        for (String[] line : new String[][] {
                {"force test_raid 51", "Integer must not be more than 50, found 51"},
                {"raidtype setweight test_raid 0", "Integer must not be less than 1, found 0"},
                {"raidtype removeentry test_raid -1", "Integer must not be less than 0, found -1"},
                {"raidtype setlevel test_raid high", "Invalid integer 'high'"},
                {"raidtype enable test_raid yes", "Invalid bool"},
                {"raidtype setentity test_raid Bad!", "Invalid ID 'Bad!'"}}) {
            List<String> replies = run("customraids " + line[0]);
            assertTrue(replies.size() == 1 && replies.get(0).startsWith(line[1]), replies.toString());
        }
        // Nothing was saved, and the refused force spawned no entity.
        assertEquals(file, Files.readString(FILE));
        assertEquals(0, server.overworld().getAllEntities().size());
    }

    @Test
    void theModsOwnFailuresReachTheSender() throws IOException {
        // Failures detected by the mod itself come back to the sender as one line each.
        assertEquals(List.of("Raid type not found: nosuch"), run("customraids raidtype setweight nosuch 3"));
        assertEquals(List.of("Invalid entity id: minecraft:dragon"), run("customraids raidtype addentry test_raid dragon 1 2"));
        // test_raid has only entry 0, so index 1 is out of range, and removing entry 0 would leave
        // no entries.
        assertEquals(List.of("Entry index out of range: 1"), run("customraids raidtype setentry test_raid 1 zombie 1 2"));
        assertEquals(List.of("Cannot remove the last spawn entry from test_raid"),
                run("customraids raidtype removeentry test_raid 0"));
        // The maximum may not go below the minimum of 10; once the maximum is 20, a minimum of 30
        // is refused.
        assertEquals(List.of("Maximum colony raid level must be at least 10."),
                run("customraids raidtype setmaxlevel test_raid 5"));
        run("customraids raidtype setmaxlevel test_raid 20");
        assertEquals(List.of("Minimum colony raid level cannot exceed 20."), run("customraids raidtype setlevel test_raid 30"));
        assertEquals("- test_raid name=\"test_raid\" composition=skeleton 2-3 enabled=true minLevel=10"
                + " maxLevel=20 weight=7 totalCount=2-3 mcRaid=none", listed());

        // A file that does not parse makes the reload fail, and while it stands every save or
        // removal is refused and the file keeps its text.
        Files.writeString(FILE, "{");
        assertTrue(run("customraids reload").get(0).startsWith("Could not reload custom raid types."));
        assertEquals(List.of("Could not save raid types. Check the server log and configuration."),
                run("customraids raidtype setweight test_raid 3"));
        assertEquals(List.of("Could not remove raid type. Check the server log and configuration."),
                run("customraids raidtype remove test_raid"));
        assertEquals("{", Files.readString(FILE));
    }

    @Test
    void forceTakesANumberAsCountAndAWordAsRaidType() {
        // With test_raid disabled, naming it below meets a disabled type.
        run("customraids raidtype enable test_raid false");
        // At day no night-only raid type is eligible, so the count branch answers without a raid.
        assertEquals(List.of("No eligible raid type for colony raid level 100. Use /customraids raidtype list."),
                run("customraids force 3"));
        assertEquals(List.of("Raid type is disabled: test_raid"), run("customraids force test_raid"));
        // 51 gets the unknown raid type reply instead of being used as a count.
        assertEquals(List.of("Raid type not found: 51"), run("customraids force 51"));
    }

    @Test
    void completionNarrowsEachProviderToWhatWasTyped() {
        // Colonies 12 and 2 give the colonyinfo suggestion below something to match.
        ColonyManager.INSTANCE.addColony(server.overworld(), new Colony(12, new BlockPos(500, 64, 0), 16, 5));
        ColonyManager.INSTANCE.addColony(server.overworld(), new Colony(2, new BlockPos(900, 64, 0), 16, 5));
        assertEquals(List.of("colonyinfo", "force", "forcecolony", "raidtype", "reload"), suggest(steve, "customraids "));
        // Thirteen raidtype subcommands are offered.
        assertEquals(13, suggest(steve, "customraids raidtype ").size());
        // Entity suggestions match the typed path, so "s" brings skeleton and spider with their
        // namespace.
        assertEquals(List.of("minecraft:skeleton", "minecraft:spider"),
                suggest(steve, "customraids raidtype addentry test_raid s"));
        assertEquals(List.of("test_raid"), suggest(steve, "minecoloniescustomraids raidtype setweight te"));
        assertEquals(List.of("test_raid"), suggest(steve, "customraids force t"));
        assertEquals(List.of("pirate_ground_raid", "pirate_raid"),
                suggest(steve, "customraids raidtype add r zombie 0 1 1 1 pi"));
        // Colony ids are matched as text, so "1" offers 1 and 12 and leaves out 2.
        assertEquals(List.of("1", "12"), suggest(steve, "customraids colonyinfo 1"));
    }
}
