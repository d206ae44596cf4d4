/*
 * Turns raid command templates into console-style command lines and runs them through the server's
 * dispatcher. The record carries every value the message formatter needs, and
 * substitutePlaceholders passes it field by field to DynamicRaidTypeManager.formatRaidMessage,
 * which does the actual filling.
 */
package com.example.customraids.config;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fills raid message placeholders and runs the configured raid commands.
 */
public final class RaidCommandExecutor {
    private static final Logger LOGGER = LogManager.getLogger();

    private RaidCommandExecutor() {}

    public record RaidMessageContext(DynamicRaidTypeManager.RaidTypeDefinition definition, String raidName,
            String locationLabel, int colonyRaidLevel, int spawnCount,
            List<DynamicRaidTypeManager.SpawnInstruction> executedPlan, int waveIndex, int totalWaves,
            int waveInitialCount, int waveAliveCount) {
    }

    public static String substitutePlaceholders(String template, RaidMessageContext ctx) {
        return DynamicRaidTypeManager.formatRaidMessage(ctx.definition(), template, ctx.raidName(),
                ctx.locationLabel(), ctx.colonyRaidLevel(), ctx.spawnCount(), ctx.executedPlan(), ctx.waveIndex(),
                ctx.totalWaves(), ctx.waveInitialCount(), ctx.waveAliveCount());
    }

    /**
     * Runs each command once, in order, at the block centre of origin with permission level 2 and
     * no chat output. A failing command is logged and the rest still run.
     */
    public static void runCommands(ServerLevel level, BlockPos origin, int radius, List<String> commands,
            RaidMessageContext ctx) {
        if (level == null || commands == null || commands.isEmpty()) {
            return;
        }
        // One source is built and reused for every command in the list.
        CommandSourceStack source = level.getServer().createCommandSourceStack()
                .withPosition(Vec3.atCenterOf(origin))
                .withLevel(level)
                .withPermission(2)
                .withSuppressedOutput();
        for (String command : commands) {
            if (command == null || command.isBlank()) {
                continue;
            }
            // The template is stripped, its raid placeholders are filled, and then {radius} is
            // replaced. With radius 40, the line "/say {radius} blocks" becomes "/say 40 blocks".
            String line = substitutePlaceholders(command.strip(), ctx).replace("{radius}", Integer.toString(radius));
            if (line.startsWith("/")) {
                // The dispatcher parses bare command text, so a leading slash written chat-style
                // is dropped first.
                line = line.substring(1);
            }
            try {
                // Brigadier throws CommandSyntaxException for text it cannot parse, and that lands
                // in the same catch as failures during execution.
                level.getServer().getCommands().getDispatcher().execute(line, source);
            } catch (Exception ex) {
                LOGGER.warn("Raid command failed: {}: {}", line, ex.getMessage());
            }
        }
    }
}
