// Stand-in for Minecraft's BuiltInRegistries (stubs/): the entity type registry, filled by EntityType's class init.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>("minecraft:entity_type");

    static {
        EntityType.bootstrap();
    }

    private BuiltInRegistries() {}
}
