// Stand-in for Minecraft's LivingEntity (stubs/): an entity that lives (no health here: alive until removed).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }
}
