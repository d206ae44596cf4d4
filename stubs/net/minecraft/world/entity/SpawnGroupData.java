// Stand-in for Minecraft's SpawnGroupData (stubs/): data shared by a spawned group (the mod passes null).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
