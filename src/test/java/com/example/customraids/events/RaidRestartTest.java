/*
 * Checks that an active custom raid is saved to mccustomraids_active_raids.dat when the server
 * stops, comes back intact on the next start, and can still be won. It also checks that a data
 * file which cannot be read, or holds an unsupported or broken raid, restores nothing and is never
 * rewritten. startRaid enables zombie_raid and forces three zombies; start restarts the server
 * with the test player. Tests then read RaidSavedData, the handler's boss bars by reflection, and
 * the player's chat. The raid type config is restored before the server is wiped after each test.
 */
package com.example.customraids.events;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.TestHost;
import com.example.customraids.config.DynamicRaidTypeManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RaidRestartTest {
    private static final Path RAID_TYPES = TestHost.configFile("mccustomraids-raids.json");
    private static final Path DATA = TestHost.GAME_DIR.resolve("world/data/mccustomraids_active_raids.dat");
    private String raidTypes;
    private MinecraftServer server;
    private ServerPlayer steve;

    @BeforeEach
    void keepRaidTypes() throws IOException {
        DynamicRaidTypeManager.ensureLoaded();
        // Kept as text so putBack can undo the enable done by startRaid.
        raidTypes = Files.readString(RAID_TYPES);
    }

    @AfterEach
    void putBack() throws IOException {
        Files.writeString(RAID_TYPES, raidTypes);
        DynamicRaidTypeManager.reload();
        TestHost.stopAndWipe(server);
    }

    @Test
    void raidGoesOnAcrossARestartAndCanStillBeWon() throws Exception {
        List<UUID> mobs = startRaid();
        server.overworld().getEntity(mobs.get(0)).kill();
        TestHost.tick(server, 20);
        ServerBossEvent bar = bossBars().get(0);
        String title = bar.getName().getString();
        float progress = bar.getProgress();
        // One of three zombies killed leaves progress at 2/3.
        assertEquals(2F / 3F, progress);
        server.stop();
        // Read after stop, the saved data holds what the server just wrote.
        List<CompoundTag> saved = RaidSavedData.get(server).getRaids();
        // The killed member left the raid; the others are still its members.
        assertEquals(Set.copyOf(mobs.subList(1, 3)), saved.get(0).getList("members", Tag.TAG_INT_ARRAY).stream()
                .map(NbtUtils::loadUUID).collect(Collectors.toSet()));

        // Restored and saved again, the raid has every field it had.
        start();
        server.stop();
        // A restore followed by another save gives the same tags, so no field is lost or changed.
        assertEquals(saved, RaidSavedData.get(server).getRaids());

        start();
        TestHost.tick(server, 20);
        assertEquals(Set.copyOf(mobs.subList(1, 3)), Set.copyOf(zombies()));
        bar = bossBars().get(0);
        // Title, progress and players all come back as they were before the restart.
        assertEquals(List.of(title, progress, List.of(steve)),
                List.of(bar.getName().getString(), bar.getProgress(), List.copyOf(bar.getPlayers())));
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "kill minecraft:zombie");
        TestHost.tick(server, 20);
        // Killing the two remaining members wins the raid.
        assertEquals(List.of(title + " has been defeated!"), messages());
        assertTrue(bossBars().isEmpty());
    }

    @Test
    void unreadableOrUnsupportedDataStaysUntouched() throws Exception {
        List<UUID> orphans = startRaid();
        server.stop();
        // The saved raid, used as the base of each broken variant below.
        CompoundTag raid = raids().getCompound(0);
        assertUntouched(orphans, "garbage".getBytes());
        // Version 2 is refused, as is a "raids" entry that is a string or a list of ints.
        assertUntouched(orphans, file(data(2, list(raid))));
        assertUntouched(orphans, file(data(1, StringTag.valueOf("raids"))));
        assertUntouched(orphans, file(data(1, list(IntTag.valueOf(1)))));
        // Checks of each saved raid: a missing dimension, a mistyped or missing field, a state
        // out of range, an unknown state name, and a raid saved twice.
        assertUntouched(orphans, file(data(1, list(with(raid, "dimension", StringTag.valueOf("minecraft:the_nether"))))));
        assertUntouched(orphans, file(data(1, list(with(raid, "waveIndex", LongTag.valueOf(0))))));
        assertUntouched(orphans, file(data(1, list(with(raid, "waveState", null)))));
        assertUntouched(orphans, file(data(1, list(with(raid, "waveIndex", IntTag.valueOf(1))))));
        assertUntouched(orphans, file(data(1, list(with(raid, "waveState", StringTag.valueOf("PAUSED"))))));
        assertUntouched(orphans, file(data(1, list(raid, raid))));

        // A missing file starts empty, so the marked mobs of the lost raid go on the tick after they join.
        Files.delete(DATA);
        start();
        assertTrue(zombies().containsAll(orphans));
        TestHost.tick(server, 1);
        assertEquals(List.of(), zombies());
        assertTrue(bossBars().isEmpty());
    }

    /** With this data file, nothing is restored, no marked mob is discarded and nothing is written. */
    private void assertUntouched(List<UUID> orphans, byte[] bytes) throws Exception {
        Files.write(DATA, bytes);
        start();
        TestHost.tick(server, 20);
        assertTrue(bossBars().isEmpty());
        // A new raid is forced as well, so an unchanged file after stop shows that nothing was
        // written despite an active raid.
        TestHost.run(steve, "customraids force zombie_raid 3");
        TestHost.tick(server, 20);
        assertTrue(zombies().containsAll(orphans));
        server.stop();
        assertArrayEquals(bytes, Files.readAllBytes(DATA));
    }

    private void start() {
        server = TestHost.startServer();
        steve = TestHost.addSteve(server);
    }

    /** A raid of three zombies at colony 1, with zombie_raid enabled; answers their ids. */
    private List<UUID> startRaid() {
        start();
        TestHost.run(steve, "customraids raidtype enable zombie_raid true");
        TestHost.run(steve, "customraids force zombie_raid 3");
        TestHost.tick(server, 40);
        // Called to clear the chat from the force command.
        messages();
        List<UUID> mobs = zombies();
        assertEquals(3, mobs.size());
        return mobs;
    }

    private List<UUID> zombies() {
        return server.overworld().getAllEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE)
                .map(Entity::getUUID).toList();
    }

    private List<String> messages() {
        List<String> got = steve.getMessages().stream().map(Component::getString).toList();
        steve.getMessages().clear();
        return got;
    }

    private static List<ServerBossEvent> bossBars() throws Exception {
        Field raids = RaidEventHandler.class.getDeclaredField("ACTIVE_CUSTOM_RAID_BARS");
        raids.setAccessible(true);
        List<ServerBossEvent> bars = new ArrayList<>();
        for (Object active : ((Map<?, ?>) raids.get(null)).values()) {
            Field bar = active.getClass().getDeclaredField("bossBar");
            bar.setAccessible(true);
            bars.add((ServerBossEvent) bar.get(active));
        }
        return bars;
    }

    private static ListTag raids() throws IOException {
        // The file's root holds "data", which holds "raids".
        return NbtIo.readCompressed(DATA).getCompound("data").getList("raids", Tag.TAG_COMPOUND);
    }

    /**
     * Builds root.data with version and raids; the version saved by the handler and accepted on
     * load is 1.
     */
    private static CompoundTag data(int version, Tag raids) {
        CompoundTag data = new CompoundTag();
        data.putInt("version", version);
        data.put("raids", raids);
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        return root;
    }

    private static ListTag list(Tag... tags) {
        ListTag list = new ListTag();
        for (Tag tag : tags) {
            // Each tag is copied, so one raid can appear twice in a list.
            list.add(tag.copy());
        }
        return list;
    }

    /** A copy of the raid with this key set to the value, or dropped when the value is null. */
    private static CompoundTag with(CompoundTag raid, String key, Tag value) {
        CompoundTag copy = new CompoundTag();
        // Every other key is deep-copied, so the original raid is never changed.
        raid.getAllKeys().stream().filter(k -> !k.equals(key)).forEach(k -> copy.put(k, raid.get(k).copy()));
        if (value != null) {
            copy.put(key, value);
        }
        return copy;
    }

    private static byte[] file(CompoundTag root) throws IOException {
        // Also left on disk as DATA; assertUntouched writes the same bytes again.
        NbtIo.writeCompressed(root, DATA);
        return Files.readAllBytes(DATA);
    }
}
