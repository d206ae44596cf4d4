/*
 * Checks that constructing the mod, which TestHost does once, writes the common config file and
 * registers the raid commands on a started server. Steve runs the list command under both the
 * current root and the former id's root, and both answer that one raid type is configured.
 */
package com.example.customraids;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class StartupTest {
    @Test
    void constructedModRegistersItsConfigAndCommands() {
        // TestHost constructs the mod as the loader does.
        assertTrue(Files.exists(TestHost.configFile("mccustomraids-common.toml")));
        MinecraftServer server = TestHost.startServer();
        try {
            ServerPlayer steve = TestHost.addSteve(server);
            List<String> replies = TestHost.run(steve, "customraids raidtype list");
            assertEquals("Configured raid types: 1", replies.get(0));
            assertTrue(replies.get(1).startsWith("- zombie_raid "), replies.get(1));
            assertEquals(List.of("Configured raid types: 1"),
                    TestHost.run(steve, "minecoloniescustomraids raidtype list").subList(0, 1));
        } finally {
            // Stopping the server and wiping its world in finally keeps the next test from seeing
            // this test's world.
            TestHost.stopAndWipe(server);
        }
    }
}
