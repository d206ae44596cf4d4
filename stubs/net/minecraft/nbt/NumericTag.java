// Stand-in for Minecraft's NumericTag (stubs/): an immutable number tag, readable as any number type.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();

    default int getAsInt() {
        return getAsNumber().intValue();
    }

    default long getAsLong() {
        return getAsNumber().longValue();
    }

    default double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    @Override
    default Tag copy() {
        return this;
    }
}
