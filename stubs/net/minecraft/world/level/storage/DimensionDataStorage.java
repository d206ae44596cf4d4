// Stand-in for Minecraft's DimensionDataStorage (stubs/): SavedData by id, kept in <world>/data/<id>.dat as {data: ...}.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DimensionDataStorage {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Every save and load gets this empty provider instead of the server's registries.
     */
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };

    private final Path dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    // The cached instance, else the file read through the factory; null when the file is missing or unreadable.
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String id) {
        SavedData cached = cache.get(id);
        if (cached != null) {
            return (T) cached;
        }
        Path file = dataFolder.resolve(id + ".dat");
        if (!Files.exists(file)) {
            return null;
        }
        try {
            T data = factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), REGISTRIES);
            cache.put(id, data);
            return data;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Error loading saved data: {}", id, e);
            return null;
        }
    }

    public void set(String id, SavedData data) {
        cache.put(id, data);
    }

    // Writes every dirty entry.
    public void save() {
        cache.forEach((id, data) -> {
            if (!data.isDirty()) {
                return;
            }
            CompoundTag root = new CompoundTag();
            // Writes only the data compound; Minecraft also stores a DataVersion beside it.
            root.put("data", data.save(new CompoundTag(), REGISTRIES));
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(root, dataFolder.resolve(id + ".dat"));
                data.setDirty(false);
            } catch (IOException e) {
                LOGGER.error("Could not save data {}", id, e);
            }
        });
    }
}
