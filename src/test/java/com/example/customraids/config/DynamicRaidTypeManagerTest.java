/*
 * Covers the raid types JSON file as DynamicRaidTypeManager reads and writes it. It checks that a
 * hand-edited file is normalised on reload and that a failed reload keeps the last good types. It
 * also checks that a file under the older name is moved in, and that message placeholders are
 * filled without a definition. Most tests start a server with Steve so the reload and raidtype
 * commands can run. They save the file first and, in finally, write it back, reload and wipe the
 * server.
 */
package com.example.customraids.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class DynamicRaidTypeManagerTest {
    private static final Path FILE = TestHost.configFile("mccustomraids-raids.json");
    private static final String RELOADED = "Custom raid types reloaded.";

    @Test
    void aHandEditedFileTakesEffectOnReloadNormalizedAndEditsAreSavedWhole() throws Exception {
        MinecraftServer server = TestHost.startServer();
        ServerPlayer steve = TestHost.addSteve(server);
        // Listing first makes the manager load the file before its text is saved.
        TestHost.run(steve, "customraids raidtype list");
        String original = Files.readString(FILE);
        try {
            // The shipped file holds zombie_raid switched off, the starting state other tests rely
            // on.
            assertTrue(original.matches("(?s).*\"id\": \"zombie_raid\".*\"enabled\": false.*"), original);

            Files.writeString(FILE, """
                    {"raidTypes": [{"id": " Café Raid ", "waves": [
                      {"spawnEntries": [{"entityId": "Minecraft:Husk", "minCount": 4, "maxCount": 2}]},
                      {"advanceMode": "Timeout", "killPercent": 150}]}]}""");
            assertEquals(List.of(RELOADED), TestHost.run(steve, "customraids reload"));
            // The id " Café Raid " becomes cafe_raid and the name "Cafe Raid". "Minecraft:Husk"
            // becomes husk, and min 4 over max 2 gives a count of 4. The empty second wave gets a
            // zombie 1-2 entry, and totalCount sums the waves, from 4 + 1 = 5 to 4 + 2 = 6. The
            // other fields take their defaults.
            assertEquals("- cafe_raid name=\"Cafe Raid\" composition=[1] husk 4, [2] zombie 1-2 enabled=true minLevel=75"
                    + " maxLevel=unlimited weight=5 totalCount=5-6 mcRaid=none", TestHost.run(steve, "customraids raidtype list").get(1));
            DynamicRaidTypeManager.RaidWaveDefinition wave2 = DynamicRaidTypeManager.getById("cafe_raid").waves.get(1);
            // A wave without an id is named after its position, its mode is lowercased and 150
            // percent is capped at 100.
            assertEquals("wave_2 timeout 100", wave2.id + " " + wave2.advanceMode + " " + wave2.killPercent);

            TestHost.run(steve, "customraids raidtype setweight cafe_raid 3");
            // An edit rewrites the whole file with the new weight.
            assertTrue(Files.readString(FILE).contains("\"weight\": 3"));
            // No file ending in .tmp may remain beside the config after a save.
            try (var files = Files.list(FILE.getParent())) {
                assertFalse(files.anyMatch(f -> f.toString().endsWith(".tmp")));
            }
        } finally {
            Files.writeString(FILE, original);
            DynamicRaidTypeManager.reload();
            TestHost.stopAndWipe(server);
        }
    }

    @Test
    void aBrokenFileKeepsThePreviousRaidTypesAndBlocksEditsUntilAReloadSucceeds() throws Exception {
        MinecraftServer server = TestHost.startServer();
        ServerPlayer steve = TestHost.addSteve(server);
        DynamicRaidTypeManager.ensureLoaded();
        String good = Files.readString(FILE);
        try {
            // Bad JSON is in RaidCommandsTest; here the raid types that parse but break a rule.
            for (String broken : List.of("{\"raidTypes\": [{\"weight\": 2}]}",
                    "{\"raidTypes\": [{\"id\": \"a\", \"minColonyRaidLevel\": 50, \"maxColonyRaidLevel\": 40}]}")) {
                Files.writeString(FILE, broken);
                assertTrue(TestHost.run(steve, "customraids reload").get(0).startsWith("Could not reload custom raid types."), broken);
                // The previous types stay loaded, so zombie_raid is still listed.
                assertTrue(TestHost.run(steve, "customraids raidtype list").get(1).startsWith("- zombie_raid "));
                assertEquals(List.of("Could not save raid types. Check the server log and configuration."),
                        TestHost.run(steve, "customraids raidtype setweight zombie_raid 2"));
                // The refused save leaves the broken text on disk unchanged.
                assertEquals(broken, Files.readString(FILE));
            }
            Files.writeString(FILE, good);
            // Once a reload succeeds, edits are saved again.
            assertEquals(List.of(RELOADED), TestHost.run(steve, "customraids reload"));
            assertEquals(List.of("Updated weight for zombie_raid => 2"),
                    TestHost.run(steve, "customraids raidtype setweight zombie_raid 2"));
        } finally {
            Files.writeString(FILE, good);
            DynamicRaidTypeManager.reload();
            TestHost.stopAndWipe(server);
        }
    }

    @Test
    void aLegacyRaidFileMovesInOnLoadAndItsRootFieldsBecomeWave1AndTheSpawnTimeMode() throws Exception {
        Path legacy = TestHost.configFile("minecoloniescustomraids-raids.json");
        MinecraftServer server = TestHost.startServer();
        ServerPlayer steve = TestHost.addSteve(server);
        DynamicRaidTypeManager.ensureLoaded();
        String current = Files.readString(FILE);
        try {
            // The legacy file is moved in only while the current one is absent.
            Files.delete(FILE);
            Files.writeString(legacy, """
                    {"raidTypes": [{"id": "old_raid", "entityId": "Minecraft:Skeleton", "minSpawnCount": 3,
                      "maxSpawnCount": 5, "allowDaySpawn": true}]}""");
            assertEquals(List.of(RELOADED), TestHost.run(steve, "customraids reload"));
            assertFalse(Files.exists(legacy));
            DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.getById("old_raid");
            DynamicRaidTypeManager.RaidSpawnEntry entry = def.waves.get(0).spawnEntries.get(0);
            // The root entityId and counts become the single spawn entry of wave 1, with the id
            // lowercased, and allowDaySpawn true becomes spawn time mode "both".
            assertEquals("1 minecraft:skeleton 3-5 both", def.waves.size() + " " + entry.entityId + " "
                    + entry.minCount + "-" + entry.maxCount + " " + def.spawnTimeMode);
        } finally {
            Files.deleteIfExists(legacy);
            Files.writeString(FILE, current);
            DynamicRaidTypeManager.reload();
            TestHost.stopAndWipe(server);
        }
    }

    @Test
    void aMessageWithoutADefinitionFallsBackToOneWaveAndAnUnknownEntity() {
        // With no definition, {title} joins the raid name and location with " - ", {wave_total} is
        // 1 and {entity} is "unknown".
        assertEquals("Zombie Raid - North: 1 wave, unknown", DynamicRaidTypeManager.formatRaidEndMessage(null,
                "{title}: {wave_total} wave, {entity}", "Zombie Raid", "North"));
    }
}
