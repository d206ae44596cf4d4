// Stand-in for MineColonies' IRaiderManager (stubs/): raid level and starting a native raid.
package com.minecolonies.api.colony.managers.interfaces;

import net.minecraft.core.BlockPos;

public interface IRaiderManager {
    int getColonyRaidLevel();

    RaidSpawnResult raiderEvent(RaidSettings settings);

    // The mod passes (true, type, true, amount, anchor); what the two flags mean is not known from it.
    record RaidSettings(boolean flagA, String raidType, boolean flagB, Integer raiderAmount, BlockPos spawnAnchor) {}

    enum RaidSpawnResult { SUCCESS }
}
