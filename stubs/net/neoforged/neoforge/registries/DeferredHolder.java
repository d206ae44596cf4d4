// Stand-in for NeoForge's DeferredHolder (stubs/): a registry entry made when its DeferredRegister registers.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<? extends T> factory;
    private T value;

    DeferredHolder(ResourceLocation id, Supplier<? extends T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public ResourceLocation getId() {
        return id;
    }

    T create() {
        if (value == null) {
            value = factory.get();
        }
        return value;
    }

    @Override
    public T get() {
        if (value == null) {
            // NeoForge throws NullPointerException for an unbound entry; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException("Registry entry " + id + " is not registered yet");
        }
        return value;
    }
}
