// Stand-in for Minecraft's MobSpawnType (stubs/): why a mob was spawned.
package net.minecraft.world.entity;

public enum MobSpawnType {
    SPAWNER
}
