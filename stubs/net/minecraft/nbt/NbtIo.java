// Stand-in for Minecraft's NbtIo (stubs/): gzip-compressed binary NBT files with an unnamed compound root.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream raw = Files.newOutputStream(file);
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(raw)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            tag.write(out);
        }
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a compound tag");
            }
            in.readUTF();
            return (CompoundTag) readPayload(in, Tag.TAG_COMPOUND, 0);
        } catch (RuntimeException e) {
            throw new IOException("Malformed NBT in " + file, e);
        }
    }

    private static Tag readPayload(DataInput in, byte type, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("NBT nested too deeply");
        }
        return switch (type) {
            case Tag.TAG_INT -> IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(in.readLong());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_INT_ARRAY -> {
                int[] data = new int[length(in)];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                yield new IntArrayTag(data);
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                ListTag list = new ListTag();
                for (int i = length(in); i > 0; i--) {
                    list.add(readPayload(in, elementType, depth + 1));
                }
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte id = in.readByte(); id != Tag.TAG_END; id = in.readByte()) {
                    compound.put(in.readUTF(), readPayload(in, id, depth + 1));
                }
                yield compound;
            }
            // Only the eight types in Tag are read; byte, short, float, byte array and long array
            // tags, which Minecraft reads, fail here as unknown.
            default -> throw new IOException("Unknown tag type " + type);
        };
    }

    private static int length(DataInput in) throws IOException {
        int length = in.readInt();
        // Lengths above 2^24 (16777216) are refused here; Minecraft bounds reads by a byte quota
        // instead.
        if (length < 0 || length > 1 << 24) {
            throw new IOException("Bad NBT length " + length);
        }
        return length;
    }
}
