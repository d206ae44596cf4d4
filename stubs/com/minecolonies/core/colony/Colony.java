// Stand-in for MineColonies' Colony (stubs/): made by the host with an id, centre, radius in blocks and raid level.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.managers.interfaces.ICitizenManager;
import com.minecolonies.api.colony.managers.interfaces.IRaiderManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Colony implements IColony {
    private final int id;
    private final BlockPos center;
    private final int radius;
    private final List<ICitizenData> citizens = new ArrayList<>();
    private final RaiderManager raiderManager;
    Level level;

    public Colony(int id, BlockPos center, int radius, int raidLevel) {
        this.id = id;
        this.center = center;
        this.radius = radius;
        this.raiderManager = new RaiderManager(raidLevel);
    }

    public ICitizenData addCitizen(LivingEntity entity, boolean guard) {
        Citizen citizen = new Citizen(entity, new Job(guard));
        citizens.add(citizen);
        return citizen;
    }

    long horizontalDistSqr(BlockPos pos) {
        long dx = pos.getX() - center.getX();
        long dz = pos.getZ() - center.getZ();
        return dx * dx + dz * dz;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public BlockPos getCenter() {
        return center;
    }

    @Override
    public boolean isCoordInColony(Level level, BlockPos pos) {
        // Membership here is a horizontal circle of radius blocks around the centre, unlike
        // MineColonies, which goes by the chunks a colony has claimed.
        return level != null && level == this.level && horizontalDistSqr(pos) <= (long) radius * radius;
    }

    @Override
    public RaiderManager getRaiderManager() {
        return raiderManager;
    }

    @Override
    public ICitizenManager getCitizenManager() {
        return () -> List.copyOf(citizens);
    }

    public static final class RaiderManager implements IRaiderManager {
        private final int raidLevel;
        private final List<RaidSettings> raids = new ArrayList<>();

        RaiderManager(int raidLevel) {
            this.raidLevel = raidLevel;
        }

        @Override
        public int getColonyRaidLevel() {
            // Fixed at construction, unlike MineColonies, which works the level out from the
            // colony.
            return raidLevel;
        }

        @Override
        public RaidSpawnResult raiderEvent(RaidSettings settings) {
            // Only records the settings and reports SUCCESS; no raiders spawn, unlike
            // MineColonies.
            raids.add(settings);
            return RaidSpawnResult.SUCCESS;
        }

        // Every RaidSettings passed to raiderEvent, oldest first.
        public List<RaidSettings> getRaids() {
            return raids;
        }
    }

    record Citizen(LivingEntity entity, IJob job) implements ICitizenData {
        @Override
        public Optional<LivingEntity> getEntity() {
            return Optional.ofNullable(entity);
        }

        @Override
        public IJob getJob() {
            return job;
        }
    }

    record Job(boolean isGuard) implements IJob {}
}
