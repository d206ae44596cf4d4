/*
 * Checks RaidCommandExecutor.runCommands on a running server. Each command line is filled from a
 * RaidMessageContext and the given radius, then run at a position in the overworld. The messages
 * Steve receives show which commands ran and in what form.
 */
package com.example.customraids.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.customraids.TestHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class RaidCommandExecutorTest {
    @Test
    void runsEachCommandOnceWithPlaceholdersAndGoesOnAfterAFailure() {
        MinecraftServer server = TestHost.startServer();
        try {
            ServerPlayer steve = TestHost.addSteve(server);
            DynamicRaidTypeManager.RaidTypeDefinition def = new DynamicRaidTypeManager.RaidTypeDefinition();
            def.id = "test_raid";
            def.displayName = "Test Raid";
            RaidCommandExecutor.RaidMessageContext ctx = new RaidCommandExecutor.RaidMessageContext(def, "Test Raid",
                    "North", 100, 4, List.of(), 0, 2, 4, 1);

            // Of the four lines, the first loses its leading slash, the blank one is skipped, and
            // the unknown command fails without stopping the last one.
            RaidCommandExecutor.runCommands(server.overworld(), new BlockPos(0, 64, 0), 48,
                    List.of("/say {raid} at {location} r={radius} wave {wave}/{wave_total} {wave_progress}%", "  ",
                            "nosuchcommand {radius}", "say second"),
                    ctx);

            List<String> said = steve.getMessages().stream().map(Component::getString).toList();
            // Exactly two messages show that each command ran once and the failed one sent nothing
            // to Steve.
            assertEquals(2, said.size(), said.toString());
            // say puts a bracketed sender before the text, so only the end is compared; {radius}
            // is the 48 passed to runCommands.
            assertEquals(true, said.get(0).endsWith("] Test Raid at North r=48 wave 1/2 75%"), said.get(0));
            assertEquals(true, said.get(1).endsWith("] second"), said.get(1));
        } finally {
            TestHost.stopAndWipe(server);
        }
    }
}
