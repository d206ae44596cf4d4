package com.example.customraids.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.customraids.TestHost;
import com.example.customraids.config.CustomRaidConfig;
import com.minecolonies.core.MineColonies;

import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

class NightTimingTest {
    /** Answers, for each night count, whether a raid comes with the given random draw. */
    private static String raids(double draw, int... nights) {
        RandomSource random = new RandomSource() {
            public int nextInt(int bound) {
                return 0;
            }

            public long nextLong() {
                return 0;
            }

            public double nextDouble() {
                return draw;
            }
        };
        StringBuilder out = new StringBuilder();
        for (int n : nights) {
            out.append(MinecoloniesIntegration.shouldRaidThisNight(n, random) ? 1 : 0);
        }
        return out.toString();
    }

    @Test
    void nightsComeFromTheConfigElseMineColoniesElseTenAndFourteen() {
        TestHost.GAME_DIR.toString(); // loads the mod and its config
        MineColonies.ServerConfig mc = MineColonies.getConfig().getServer();
        try {
            // Minimum 3, average 5: below 3 never, 3 to 7 a 1 in 2 chance, above 7 always.
            CustomRaidConfig.MINIMUM_NIGHTS_BETWEEN_RAIDS.set(3);
            CustomRaidConfig.AVERAGE_NIGHTS_BETWEEN_RAIDS.set(5);
            assertEquals("0111", raids(0.49, 2, 3, 7, 8));
            assertEquals("0001", raids(0.5, 2, 3, 7, 8));
            // Below 1, the MineColonies server config is used.
            CustomRaidConfig.MINIMUM_NIGHTS_BETWEEN_RAIDS.set(-1);
            CustomRaidConfig.AVERAGE_NIGHTS_BETWEEN_RAIDS.set(0);
            mc.minimumNumberOfNightsBetweenRaids.set(4);
            mc.averageNumberOfNightsBetweenRaids.set(6);
            assertEquals("0001", raids(0.6, 3, 4, 8, 9));
            // Without usable MineColonies values: 10 and 14, a 1 in 4 chance from 10 to 16.
            mc.averageNumberOfNightsBetweenRaids.set(0);
            assertEquals("0001", raids(0.25, 9, 10, 16, 17));
            assertEquals("011", raids(0.24, 9, 10, 16));
        } finally {
            CustomRaidConfig.MINIMUM_NIGHTS_BETWEEN_RAIDS.set(-1);
            CustomRaidConfig.AVERAGE_NIGHTS_BETWEEN_RAIDS.set(-1);
            mc.minimumNumberOfNightsBetweenRaids.set(10);
            mc.averageNumberOfNightsBetweenRaids.set(14);
        }
    }
}
