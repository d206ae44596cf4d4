// Stand-in for MineColonies' IJob (stubs/): only whether the job is a guard's.
package com.minecolonies.api.colony.jobs;

public interface IJob {
    boolean isGuard();
}
