// Stand-in for NeoForge's AttachmentType (stubs/): data kept on an entity; with a codec it is saved with the entity.
// Its id is NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type); write/read turn a value into a tag and back.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.nbt.Tag;

public final class AttachmentType<T> {
    private final Codec<T> codec;

    private AttachmentType(Codec<T> codec) {
        this.codec = codec;
    }

    // The default value only matters to getData, which nothing here calls.
    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>();
    }

    // null when the type has no codec, so the value is not saved
    @SuppressWarnings("unchecked")
    public Tag write(Object value) {
        return codec == null ? null : codec.encode((T) value);
    }

    public T read(Tag tag) {
        if (codec == null) {
            throw new IllegalStateException("Attachment type has no codec");
        }
        return codec.decode(tag);
    }

    public static final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(codec);
        }
    }
}
