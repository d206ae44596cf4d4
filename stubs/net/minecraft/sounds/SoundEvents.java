// Stand-in for Minecraft's SoundEvents (stubs/): the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE =
            new SoundEvent(ResourceLocation.withDefaultNamespace("ui.toast.challenge_complete"));
    public static final SoundEvent WITHER_DEATH = new SoundEvent(ResourceLocation.withDefaultNamespace("entity.wither.death"));
}
