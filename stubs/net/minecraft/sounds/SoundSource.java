// Stand-in for Minecraft's SoundSource (stubs/): the sound category.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER
}
