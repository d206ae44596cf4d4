// Stand-in for Minecraft's LookControl (stubs/): keeps the point a mob wants to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;

public class LookControl {
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public void setLookAt(Entity entity, float maxYRot, float maxXRot) {
        setLookAt(entity.getX(), entity.getY(), entity.getZ(), maxYRot, maxXRot);
    }

    /**
     * Ignores maxYRot and maxXRot, which Minecraft uses to cap turning per tick.
     */
    public void setLookAt(double x, double y, double z, float maxYRot, float maxXRot) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }
}
