package com.example.customraids.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.customraids.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

/**
 * Checks two inputs to raid selection besides colony level: which world times each spawn time mode
 * allows, and how pickRandomEligible weights the types that pass every filter. allowedAt turns a
 * row of ticks into a string of 1s and 0s. rolling is a RandomSource that records the bound it is
 * asked for and returns a fixed roll.
 */
class RaidTypeEligibilityTest {
    /**
     * Builds strings such as "0110", one digit per tick in order, with 1 where
     * isAllowedAtWorldTime allows the tick.
     */
    private static String allowedAt(String mode, int start, int end, long... ticks) {
        DynamicRaidTypeManager.RaidTypeDefinition def = new DynamicRaidTypeManager.RaidTypeDefinition();
        def.spawnTimeMode = mode;
        def.spawnTimeStart = start;
        def.spawnTimeEnd = end;
        StringBuilder out = new StringBuilder();
        for (long tick : ticks) {
            out.append(DynamicRaidTypeManager.isAllowedAtWorldTime(def, tick) ? 1 : 0);
        }
        return out.toString();
    }

    @Test
    void spawnTimeModesAndCustomWindowsLimitWhenARaidMayRun() {
        // Night runs from 13000 to 23999; 24000 wraps to tick 0 of the next day and counts as day
        // again.
        assertEquals("0110", allowedAt("night_only", 0, 0, 12999, 13000, 23999, 24000));
        assertEquals("1001", allowedAt("day_only", 0, 0, 12999, 13000, 23999, 24000));
        assertEquals("1111", allowedAt("both", 0, 0, 12999, 13000, 23999, 24000));
        // The custom window includes both ends. The last tick, 27500 - 48000 = -20500, is taken
        // modulo 24000 to 3500, which lies inside.
        assertEquals("01101", allowedAt("custom", 3000, 4000, 2999, 3000, 4000, 4001, 27500 - 24000 * 2));
        // A start above the end wraps past midnight, so 20000 through 2000 are allowed and 19999
        // and 2001 are not.
        assertEquals("01110", allowedAt("custom", 20000, 2000, 19999, 20000, 0, 2000, 2001));
    }

    @Test
    void theWeightsPickAmongRaidsEligibleForTheLevelAndTime() throws Exception {
        Path file = TestHost.configFile("mccustomraids-raids.json");
        DynamicRaidTypeManager.ensureLoaded();
        String saved = Files.readString(file);
        Files.writeString(file, """
                {"raidTypes": [{"id": "a", "weight": 5, "minColonyRaidLevel": 0},
                  {"id": "b", "weight": 3, "minColonyRaidLevel": 0},
                  {"id": "off", "weight": 50, "minColonyRaidLevel": 0, "enabled": false},
                  {"id": "low", "weight": 50, "minColonyRaidLevel": 0, "maxColonyRaidLevel": 40},
                  {"id": "high", "weight": 50, "minColonyRaidLevel": 200},
                  {"id": "day", "weight": 50, "minColonyRaidLevel": 0, "spawnTimeMode": "day_only"},
                  {"id": "bad", "weight": 50, "minColonyRaidLevel": 0, "entityId": "minecraft:nothing"}]}""");
        try {
            DynamicRaidTypeManager.reload();
            int[] bound = new int[1];
            String picks = "";
            // At level 100 and tick 14000 only a (5) and b (3) pass, so the bound is 8: rolls 0 to
            // 4 pick a and 5 to 7 pick b.
            for (int roll : new int[] {0, 4, 5, 7}) {
                picks += DynamicRaidTypeManager.pickRandomEligible(rolling(roll, bound), 100, 14000).id + bound[0] + " ";
            }
            assertEquals("a8 a8 b8 b8 ", picks);
            // At level 30, low passes as well, giving 5 + 3 + 50 = 58, and roll 57 falls in low's
            // range at the end.
            assertEquals("low58", DynamicRaidTypeManager.pickRandomEligible(rolling(57, bound), 30, 14000).id + bound[0]);
            // At tick 1000 a and b are out, so day alone passes and the bound is its weight of 50.
            assertEquals("day50", DynamicRaidTypeManager.pickRandomEligible(rolling(49, bound), 100, 1000).id + bound[0]);
        } finally {
            Files.writeString(file, saved);
            DynamicRaidTypeManager.reload();
        }
    }

    /**
     * nextInt stores its bound in bound[0], so the test can check the total weight it was asked to
     * roll over.
     */
    private static RandomSource rolling(int roll, int[] bound) {
        return new RandomSource() {
            public int nextInt(int b) {
                bound[0] = b;
                return roll;
            }

            public long nextLong() {
                return roll;
            }

            public double nextDouble() {
                return roll;
            }
        };
    }
}
