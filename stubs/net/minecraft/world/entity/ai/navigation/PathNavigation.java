// Stand-in for Minecraft's PathNavigation (stubs/): walks the mob straight toward a point, 0.25 x speed blocks a tick.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class PathNavigation {
    private final Mob mob;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speed;
    private boolean done = true;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Always returns true with no pathfinding; Minecraft returns false when no path is found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        targetX = x;
        targetY = y;
        targetZ = z;
        this.speed = speed;
        done = false;
        return true;
    }

    public boolean isDone() {
        return done;
    }

    public void tick() {
        if (done) {
            return;
        }
        double dx = targetX - mob.getX();
        double dy = targetY - mob.getY();
        double dz = targetZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = 0.25 * speed;
        if (distance <= step) {
            mob.setPos(targetX, targetY, targetZ);
            done = true;
        } else {
            double f = step / distance;
            mob.setPos(mob.getX() + dx * f, mob.getY() + dy * f, mob.getZ() + dz * f);
        }
    }
}
