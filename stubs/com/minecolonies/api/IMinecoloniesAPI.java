// Stand-in for MineColonies' IMinecoloniesAPI (stubs/): the entry point to the colony manager.
package com.minecolonies.api;

import com.minecolonies.api.colony.IColonyManager;

public interface IMinecoloniesAPI {
    static IMinecoloniesAPI getInstance() {
        return IColonyManager::getInstance;
    }

    IColonyManager getColonyManager();
}
