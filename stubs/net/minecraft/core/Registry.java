// Stand-in for Minecraft's Registry (stubs/): ids to values in registration order, and back.
package net.minecraft.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final String name;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new HashMap<>();

    public Registry(String name) {
        this.name = name;
    }

    /**
     * Unlike Minecraft's registries, this one is never frozen, so registration is accepted at any
     * time.
     */
    public <V extends T> V register(ResourceLocation id, V value) {
        T existing = byId.get(id);
        if (existing == value) {
            return value;
        }
        if (existing != null || ids.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in registry " + name);
        }
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public ResourceLocation getKey(T value) {
        return ids.get(value);
    }

    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }
}
