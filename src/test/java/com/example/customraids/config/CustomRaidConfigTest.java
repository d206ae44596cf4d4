/*
 * Checks that bad values hand-written into the common TOML config are corrected when the config is
 * registered again, and that the corrected values drive the server's raid roll. The try block
 * rewrites the file, re-registers COMMON_SPEC, checks the values and the rewritten file, then lets
 * a night pass long enough for a raid. The finally block disables zombie_raid again, writes back
 * the original text and registers once more, so later tests get the shipped values.
 */
package com.example.customraids.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

class CustomRaidConfigTest {
    @Test
    void valuesEditedInTheFileAreCorrectedAndDriveTheRaidRoll() throws Exception {
        Path file = TestHost.configFile("mccustomraids-common.toml");
        String original = Files.readString(file);
        MinecraftServer server = TestHost.startServer();
        try {
            // Legacy roll with an out-of-range chance (corrected to 1, so a raid each second) and an ill-typed cooldown.
            Files.writeString(file, original.replace("useMinecoloniesRaidTiming = true", "useMinecoloniesRaidTiming = false")
                    .replace("raidChance = 100", "raidChance = 0").replace("raidCooldownSeconds = 300", "raidCooldownSeconds = \"x\""));
            TestHost.CONTAINER.registerConfig(ModConfig.Type.COMMON, CustomRaidConfig.COMMON_SPEC);
            assertEquals(1, CustomRaidConfig.RAID_CHANCE.get());
            // The non-numeric cooldown falls back to 300 instead of failing the load.
            assertEquals(300, CustomRaidConfig.RAID_COOLDOWN_SECONDS.get());
            String rewritten = Files.readString(file);
            // The corrections are written back into the file, not only held in memory.
            assertTrue(rewritten.contains("raidChance = 1\n") && rewritten.contains("raidCooldownSeconds = 300\n"), rewritten);

            ServerPlayer steve = TestHost.addSteve(server);
            TestHost.run(steve, "customraids raidtype enable zombie_raid true");
            // zombie_raid was switched on just above; 13000 is the first tick the night_only mode
            // allows.
            server.overworld().setDayTime(13000);
            TestHost.tick(server, 20);
            assertTrue(steve.getMessages().stream().anyMatch(m -> m.getString().equals("A Zombie Raid has begun near your colony!")));
        } finally {
            // zombie_raid ships disabled, so it is switched off again before the raid types are
            // left for other tests.
            DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById("zombie_raid");
            def.enabled = false;
            DynamicRaidTypeManager.addOrReplace(def);
            Files.writeString(file, original);
            TestHost.CONTAINER.registerConfig(ModConfig.Type.COMMON, CustomRaidConfig.COMMON_SPEC);
            TestHost.stopAndWipe(server);
        }
    }
}
