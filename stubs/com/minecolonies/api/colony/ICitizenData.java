// Stand-in for MineColonies' ICitizenData (stubs/): a citizen's entity and job.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.jobs.IJob;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;

public interface ICitizenData {
    Optional<LivingEntity> getEntity();

    IJob getJob();
}
