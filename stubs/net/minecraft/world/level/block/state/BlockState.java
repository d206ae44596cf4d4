// Stand-in for Minecraft's BlockState (stubs/): the flat world only knows solid blocks and air.
package net.minecraft.world.level.block.state;

public class BlockState {
    private final boolean solid;

    public BlockState(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
