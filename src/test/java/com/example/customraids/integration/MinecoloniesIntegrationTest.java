/*
 * Checks how MinecoloniesIntegration.findPreferredColonyTarget chooses among a colony's citizens
 * around a town hall at the origin. The nearest living guard that passes the filter comes first. A
 * non-guard is picked only when no guard is in reach, and colony 2 gives null.
 */
package com.example.customraids.integration;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.customraids.TestHost;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class MinecoloniesIntegrationTest {
    @Test
    void nearestGuardComesBeforeANearerCitizen() {
        MinecraftServer server = TestHost.startServer();
        try {
            ServerLevel level = server.overworld();
            // The cast gives access to addCitizen, which is used to add test citizens to colony 1.
            Colony colony = (Colony) ColonyManager.INSTANCE.getColonyByWorld(1, level);
            LivingEntity[] citizens = new LivingEntity[4];
            int[] xs = {2, 40, 60, 200};
            for (int i = 0; i < 4; i++) {
                citizens[i] = EntityType.ARMOR_STAND.create(level);
                citizens[i].setPos(xs[i], 64, 0);
                level.addFreshEntity(citizens[i]);
                // Armour stands at x 2, 40, 60 and 200; all but the first join as guards.
                colony.addCitizen(citizens[i], i > 0);
            }
            BlockPos hall = new BlockPos(0, 64, 0);
            // The guard at 40 wins over the nearer non-guard at 2; when the filter excludes it,
            // the guard at 60 is next.
            assertSame(citizens[1], MinecoloniesIntegration.findPreferredColonyTarget(level, 1, hall, e -> true));
            assertSame(citizens[2],
                    MinecoloniesIntegration.findPreferredColonyTarget(level, 1, hall, e -> e != citizens[1]));
            citizens[1].kill();
            citizens[2].kill();
            // The guard 200 blocks out is beyond the search area.
            assertSame(citizens[0], MinecoloniesIntegration.findPreferredColonyTarget(level, 1, hall, e -> true));
            assertNull(MinecoloniesIntegration.findPreferredColonyTarget(level, 2, hall, e -> true));
        } finally {
            TestHost.stopAndWipe(server);
        }
    }
}
