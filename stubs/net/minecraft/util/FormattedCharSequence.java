// Stand-in for Minecraft's FormattedCharSequence (stubs/): a line of text ready to draw; here it only carries its characters.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String getString();
}
