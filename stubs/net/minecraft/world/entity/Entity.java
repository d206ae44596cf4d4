// Stand-in for Minecraft's Entity (stubs/): UUID, position, level, a 0.6 x 1.8 box, removal and NeoForge data attachments.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class Entity {
    private static final String ATTACHMENTS_KEY = "neoforge:attachments";

    private final EntityType<?> type;
    private final Level level;
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public AABB getBoundingBox() {
        // The box is the same for every type, unlike Minecraft, where the size comes from the
        // entity type.
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    // Takes the entity out of its level, which posts EntityLeaveLevelEvent.
    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            level.removeEntity(this);
        }
    }

    /**
     * Does nothing here; Minecraft's Entity.tick runs baseTick for fire, air and portals.
     */
    public void tick() {
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return (T) attachments.put(type.get(), data);
    }

    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return (T) attachments.get(type.get());
    }

    // Position, UUID and every attachment whose type has a codec and a registered id.
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position goes under X, Y and Z here; Minecraft writes a Pos list of three doubles plus
        // much more state.
        tag.putUUID("UUID", uuid);
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        CompoundTag saved = new CompoundTag();
        attachments.forEach((attachment, value) -> {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(attachment);
            Tag data = attachment.write(value);
            if (id != null && data != null) {
                saved.put(id.toString(), data);
            }
        });
        if (!saved.isEmpty()) {
            tag.put(ATTACHMENTS_KEY, saved);
        }
        return tag;
    }

    // Attachments of unknown types are dropped.
    public void load(CompoundTag tag) {
        uuid = tag.getUUID("UUID");
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        CompoundTag saved = tag.getCompound(ATTACHMENTS_KEY);
        for (String key : saved.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> attachment = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (attachment != null) {
                attachments.put(attachment, attachment.read(saved.get(key)));
            }
        }
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
