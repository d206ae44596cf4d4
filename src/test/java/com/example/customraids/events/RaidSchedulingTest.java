/*
 * Drives a test server through chosen times of day and reads the player's chat to see which raids
 * begin. setUp loads the raid types, saves the raids file and sets the night spacing so one night
 * is enough. It then puts in a night-only zombie_raid and starts a server with one player.
 * tearDown stops the server, runs the putBack steps and rewrites and reloads the raids file. Each
 * test moves the overworld clock with at or ticks and compares the raid ids announced meanwhile.
 */
package com.example.customraids.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.customraids.TestHost;
import com.example.customraids.config.CustomRaidConfig;
import com.example.customraids.config.DynamicRaidTypeManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RaidSchedulingTest {
    /**
     * The raids file whose text is kept in savedRaids and written back after each test, so raid
     * types added by one test do not reach the next.
     */
    private static final Path RAIDS = TestHost.configFile("mccustomraids-raids.json");
    private String savedRaids;
    private MinecraftServer server;
    private ServerPlayer steve;
    /**
     * Undo steps queued by set, one per config change, run in the order they were added.
     */
    private final List<Runnable> putBack = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        DynamicRaidTypeManager.ensureLoaded();
        // Read before addRaid changes any raid type, so tearDown can write back the file as it
        // was.
        savedRaids = Files.readString(RAIDS);
        // With minimum 1 and average 2 a raid is certain once a night has passed since the last.
        set(CustomRaidConfig.MINIMUM_NIGHTS_BETWEEN_RAIDS, 1);
        set(CustomRaidConfig.AVERAGE_NIGHTS_BETWEEN_RAIDS, 2);
        // Replaces zombie_raid with an enabled night-only copy of itself that has no colony level
        // cap.
        addRaid("zombie_raid", "night_only", 0, 0, null);
        server = TestHost.startServer();
        steve = TestHost.addSteve(server);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Stopping first means no server tick sees the config or raid types while they are being
        // put back.
        TestHost.stopAndWipe(server);
        putBack.forEach(Runnable::run);
        Files.writeString(RAIDS, savedRaids);
        DynamicRaidTypeManager.reload();
    }

    private <T> void set(ModConfigSpec.ConfigValue<T> value, T to) {
        T was = value.get();
        // The old value is read before the new one is set, so the queued step returns exactly that
        // value.
        putBack.add(() -> value.set(was));
        value.set(to);
    }

    private static void addRaid(String id, String mode, int start, int end, Integer maxLevel) {
        // Starts from a copy of the zombie_raid currently loaded, so fields not set below keep its
        // values; addOrReplace then stores it under the given id.
        DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById("zombie_raid");
        def.id = id;
        def.displayName = id;
        def.enabled = true;
        def.spawnTimeMode = mode;
        def.spawnTimeStart = start;
        def.spawnTimeEnd = end;
        // null puts no cap that blocks the level-100 colony here; the later call with 50 shuts
        // zombie_raid out of that colony.
        def.maxColonyRaidLevel = maxLevel;
        DynamicRaidTypeManager.addOrReplace(def);
    }

    /** Sets the clock, runs two checks, and answers the raids begun meanwhile. */
    private List<String> at(long dayTime) {
        server.overworld().setDayTime(dayTime);
        return ticks(40);
    }

    private List<String> ticks(int ticks) {
        int before = steve.getMessages().size();
        TestHost.tick(server, ticks);
        // Only messages added during these ticks count. The raid id is the second space-separated
        // word, which matches the id because addRaid sets the display name to it.
        return steve.getMessages().subList(before, steve.getMessages().size()).stream().map(Component::getString)
                .filter(m -> m.endsWith(" has begun near your colony!")).map(m -> m.split(" ")[1]).toList();
    }

    @Test
    void minecoloniesTimingRaidsAtEachNightfall() {
        // 12990 plus 40 ticks crosses 13000, the nightfall of day 0. 23990 crosses into day 1 at
        // 24000. 36000 is day 1 at 12000, before its nightfall at 37000, which the ticks from
        // 36990 then cross.
        assertEquals(List.of("zombie_raid"), at(12990));
        // Stepping over midnight leaves the next nightfall open.
        assertEquals(List.of(), at(23990));
        assertEquals(List.of(), at(36000));
        assertEquals(List.of("zombie_raid"), at(36990));
    }

    @Test
    void legacyTimingRollsEachSecondThenWaitsForTheCooldown() {
        set(CustomRaidConfig.USE_MINECOLONIES_RAID_TIMING, false);
        set(CustomRaidConfig.RAID_CHANCE, 1);
        set(CustomRaidConfig.RAID_COOLDOWN_SECONDS, 2);
        // 14000 lies in the night and each 20 ticks is one roll. With chance 1 the first roll
        // raids, the next second falls inside the 2-second cooldown, and the third raids again.
        server.overworld().setDayTime(14000);
        assertEquals(List.of("zombie_raid"), ticks(20));
        assertEquals(List.of(), ticks(20));
        assertEquals(List.of("zombie_raid"), ticks(20));
    }

    @Test
    void windowsFireOnceADayWhenLandedInSteppedOverOrJumped() {
        assertEquals(List.of(), at(12000));
        // Stepped over nightfall, then set back into it the same day.
        assertEquals(List.of("zombie_raid"), at(13200));
        assertEquals(List.of(), at(13050));
        // Two whole days later, outside any window: the jump counts nights and tries at once.
        assertEquals(List.of("zombie_raid"), at(68000));
        // Nightfall counts a night, but no raid fits colony level 100; the day window then raids.
        addRaid("zombie_raid", "night_only", 0, 0, 50);
        addRaid("day_raid", "day_only", 0, 0, null);
        // 84990 crosses day 3's nightfall at 85000, 96000 starts day 4, and 101990 to 102030 lies
        // in day 4's daytime, where day_raid fits.
        assertEquals(List.of(), at(84990));
        assertEquals(List.of(), at(96000));
        assertEquals(List.of("day_raid"), at(101990));
        // The same with a custom window.
        DynamicRaidTypeManager.remove("day_raid");
        addRaid("dawn_raid", "custom", 3000, 4000, null);
        // 108990 crosses day 4's nightfall, where no raid fits. 122990 is day 5 at 2990, and its
        // 40 ticks reach the 3000 to 4000 window.
        assertEquals(List.of(), at(108990));
        assertEquals(List.of("dawn_raid"), at(122990));
    }
}
