// Stand-in for MineColonies' IColony (stubs/): a colony with an id, a centre, an area and managers.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.managers.interfaces.ICitizenManager;
import com.minecolonies.api.colony.managers.interfaces.IRaiderManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface IColony {
    int getID();

    BlockPos getCenter();

    boolean isCoordInColony(Level level, BlockPos pos);

    IRaiderManager getRaiderManager();

    ICitizenManager getCitizenManager();
}
