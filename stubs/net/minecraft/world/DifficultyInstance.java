// Stand-in for Minecraft's DifficultyInstance (stubs/): the local difficulty handed to finalizeSpawn (no effect here).
package net.minecraft.world;

public class DifficultyInstance {
}
