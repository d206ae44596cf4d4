/*
 * Renames config files left under the former mod id to the names built from the current id, one
 * file at a time in the config folder. Each migrate call checks the file system to decide whether
 * a move is needed, and logs the result.
 */
package com.example.customraids.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Moves config files written under the mod's former id to the current names. An existing file
 * under the current name is never overwritten, and failures are only logged.
 */
public final class LegacyConfigMigration {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String LEGACY_MOD_ID = "minecoloniescustomraids";

    private LegacyConfigMigration() {}

    public static void migrateCommonConfig(String modId) {
        migrate(LEGACY_MOD_ID + "-common.toml", modId + "-common.toml");
    }

    public static void migrateRaidConfig(String modId) {
        migrate(LEGACY_MOD_ID + "-raids.json", modId + "-raids.json");
    }

    private static void migrate(String legacyName, String currentName) {
        Path configDir = FMLPaths.CONFIGDIR.get();
        Path legacy = configDir.resolve(legacyName);
        Path current = configDir.resolve(currentName);
        // Nothing moves when the two names are the same, when a file already exists under the
        // current name, or when the old path is missing or is not a regular file.
        if (legacy.equals(current) || Files.exists(current) || !Files.isRegularFile(legacy)) {
            return;
        }
        try {
            Files.move(legacy, current);
            LOGGER.info("Migrated legacy config {} to {}", legacy, current);
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("Could not migrate legacy config {} to {}: {}", legacy, current, ex.getMessage());
        }
    }
}
