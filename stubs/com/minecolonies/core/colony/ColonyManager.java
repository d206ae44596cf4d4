// Stand-in for MineColonies' ColonyManager (stubs/): the colonies the host registered, per level.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class ColonyManager implements IColonyManager {
    public static final ColonyManager INSTANCE = new ColonyManager();

    /**
     * Colonies exist only through addColony, and clear empties them, unlike MineColonies, which
     * loads colonies from each world's saved data.
     */
    private final List<Colony> colonies = new ArrayList<>();

    public Colony addColony(Level level, Colony colony) {
        colony.level = level;
        colonies.add(colony);
        return colony;
    }

    public void clear() {
        colonies.clear();
    }

    @Override
    public List<IColony> getColonies(Level level) {
        List<IColony> result = new ArrayList<>();
        for (Colony colony : colonies) {
            if (colony.level == level) {
                result.add(colony);
            }
        }
        return result;
    }

    // Closest by horizontal distance to the centre; the first registered wins a tie.
    @Override
    public IColony getClosestColony(Level level, BlockPos pos) {
        Colony closest = null;
        for (Colony colony : colonies) {
            if (colony.level == level && (closest == null || colony.horizontalDistSqr(pos) < closest.horizontalDistSqr(pos))) {
                closest = colony;
            }
        }
        return closest;
    }

    @Override
    public IColony getColonyByWorld(int id, Level level) {
        for (Colony colony : colonies) {
            if (colony.level == level && colony.getID() == id) {
                return colony;
            }
        }
        return null;
    }
}
