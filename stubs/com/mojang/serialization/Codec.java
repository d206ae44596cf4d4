// Stand-in for Mojang's DataFixerUpper Codec (stubs/): here a codec only turns values into NBT tags and back.
package com.mojang.serialization;

import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Tag encode(A value);

    A decode(Tag tag);
}
