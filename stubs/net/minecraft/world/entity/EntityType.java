// Stand-in for Minecraft's EntityType (stubs/): makes entities; the vanilla types used here go into BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Each vanilla mob type here builds a plain Mob rather than its own class such as Zombie.
     */
    public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new);
    public static final EntityType<Mob> SKELETON = register("skeleton", Mob::new);
    public static final EntityType<Mob> HUSK = register("husk", Mob::new);
    public static final EntityType<Mob> SPIDER = register("spider", Mob::new);
    public static final EntityType<Mob> PILLAGER = register("pillager", Mob::new);
    public static final EntityType<LivingEntity> ARMOR_STAND = register("armor_stand", LivingEntity::new);

    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    // Forces the class init above, which fills the registry.
    public static void bootstrap() {
    }

    private static <T extends Entity> EntityType<T> register(String id, BiFunction<EntityType<T>, Level, T> factory) {
        EntityType<T> type = new EntityType<>(factory);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(id), type);
        return type;
    }

    public T create(Level level) {
        return factory.apply(this, level);
    }
}
