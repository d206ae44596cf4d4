/*
 * Checks LegacyConfigMigration.migrateRaidConfig, which is given a mod id and moves
 * minecoloniescustomraids-raids.json to that id's -raids.json in the config folder. Two ids are
 * used, so that the target already exists for one and is absent for the other; the finally block
 * deletes all three files.
 */
package com.example.customraids.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.customraids.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LegacyConfigMigrationTest {
    @Test
    void movesALegacyFileOnlyWhenTheNewOneIsAbsent() throws Exception {
        Path legacy = TestHost.configFile("minecoloniescustomraids-raids.json");
        Path moved = TestHost.configFile("migrationtest-raids.json");
        Path existing = TestHost.configFile("keptmod-raids.json");
        try {
            Files.writeString(legacy, "legacy");
            Files.writeString(existing, "current");

            // keptmod-raids.json already exists, so neither file may change.
            LegacyConfigMigration.migrateRaidConfig("keptmod");
            assertEquals("current", Files.readString(existing));
            assertEquals("legacy", Files.readString(legacy));

            // With no migrationtest-raids.json, the legacy file is moved and keeps its content.
            LegacyConfigMigration.migrateRaidConfig("migrationtest");
            assertEquals("legacy", Files.readString(moved));
            assertFalse(Files.exists(legacy));
        } finally {
            Files.deleteIfExists(legacy);
            Files.deleteIfExists(moved);
            Files.deleteIfExists(existing);
        }
    }
}
