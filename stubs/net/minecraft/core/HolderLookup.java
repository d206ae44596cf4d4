// Stand-in for Minecraft's HolderLookup (stubs/): the registry access handed to saved data; nothing here looks anything up.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
