/*
 * Keeps the list of active raid NBT compounds in the overworld's data storage under a versioned
 * tag. get() returns the instance the storage already holds or registers a new one. load() accepts
 * only version 1 with a list of compounds. Any other stored tag is kept whole, marks the instance
 * read-only, and is what save() returns instead of the current raids. Callers read copies through
 * getRaids() and swap the whole list through replaceRaids(), which marks the data dirty only when
 * it changes.
 */
package com.example.customraids.events;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class RaidSavedData extends SavedData {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String FILE_ID = "mccustomraids_active_raids";
    private static final String VERSION_KEY = "version";
    private static final String RAIDS_KEY = "raids";
    private static final int VERSION = 1;

    private static final SavedData.Factory<RaidSavedData> FACTORY = new SavedData.Factory<>(
            () -> new RaidSavedData(List.of(), null),
            RaidSavedData::load);

    /**
     * Non-null means read-only: canWrite() is false, replaceRaids() ignores calls and save()
     * returns a copy of this tag.
     */
    private final CompoundTag unsupportedData;
    /**
     * Always an immutable list, from List.of, List.copyOf or toList, and only ever replaced as a
     * whole.
     */
    private List<CompoundTag> raids;

    private RaidSavedData(List<CompoundTag> raids, CompoundTag unsupportedData) {
        this.raids = raids;
        this.unsupportedData = unsupportedData;
    }

    static RaidSavedData get(MinecraftServer server) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        RaidSavedData data = storage.get(FACTORY, FILE_ID);
        if (data != null) {
            return data;
        }

        // Reached when the storage returned nothing, so a file at this path exists but did not
        // yield data.
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(FILE_ID + ".dat");
        if (Files.notExists(file)) {
            // The factory constructor gives an empty list and null unsupported data, so this
            // instance is writable.
            data = FACTORY.constructor().get();
        } else {
            LOGGER.warn("Could not read {}. Active raid persistence is read-only.", file);
            // A non-null empty compound makes this instance read-only.
            data = new RaidSavedData(List.of(), new CompoundTag());
        }
        // Registering the instance means later calls return it straight from storage without
        // checking the file again.
        storage.set(FILE_ID, data);
        return data;
    }

    static RaidSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        // An empty list is accepted whatever element type it reports, so only a non-empty list of
        // non-compounds is rejected.
        if (!tag.contains(VERSION_KEY, Tag.TAG_INT)
                || tag.getInt(VERSION_KEY) != VERSION
                || !(tag.get(RAIDS_KEY) instanceof ListTag raidTags)
                || (!raidTags.isEmpty() && raidTags.getElementType() != Tag.TAG_COMPOUND)) {
            LOGGER.warn("Unsupported or invalid active raid data in {}.dat (version {}). The saved data is read-only.",
                    FILE_ID,
                    tag.get(VERSION_KEY));
            return new RaidSavedData(List.of(), tag.copy());
        }

        List<CompoundTag> raids = new ArrayList<>(raidTags.size());
        for (int i = 0; i < raidTags.size(); i++) {
            raids.add(raidTags.getCompound(i).copy());
        }
        return new RaidSavedData(List.copyOf(raids), null);
    }

    boolean canWrite() {
        return unsupportedData == null;
    }

    List<CompoundTag> getRaids() {
        return raids.stream().map(CompoundTag::copy).toList();
    }

    void replaceRaids(List<CompoundTag> raids) {
        // Skipping an unchanged list avoids marking the data dirty for nothing.
        if (!canWrite() || this.raids.equals(raids)) {
            return;
        }
        this.raids = raids.stream().map(CompoundTag::copy).toList();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (!canWrite()) {
            return unsupportedData.copy();
        }
        ListTag raidTags = new ListTag();
        for (CompoundTag raid : raids) {
            raidTags.add(raid.copy());
        }
        tag.putInt(VERSION_KEY, VERSION);
        tag.put(RAIDS_KEY, raidTags);
        return tag;
    }
}
