/*
 * Exercises the custom raid handler on a running test server. Each test installs raid type "t"
 * through DynamicRaidTypeManager, drives commands as a player or the console, ticks the server,
 * and then checks mobs, chat, the boss bar, played sounds and the MineColonies raid list of colony
 * 1. The raid config file and the manager are put back after every test, so installed types never
 * reach the next one. The handler's private state is reached by reflection: the
 * ACTIVE_CUSTOM_RAID_BARS map, each entry's bossBar, shouldAdvanceWave and
 * computeRaidLocationLabel.
 */
package com.example.customraids.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.TestHost;
import com.example.customraids.config.CustomRaidConfig;
import com.example.customraids.config.DynamicRaidTypeManager;
import com.example.customraids.config.DynamicRaidTypeManager.RaidTypeDefinition;
import com.example.customraids.config.DynamicRaidTypeManager.RaidWaveDefinition;
import com.minecolonies.api.colony.managers.interfaces.IRaiderManager.RaidSettings;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RaidEventHandlerTest {
    /**
     * Raid type config whose bytes start saves and stop writes back.
     */
    private static final Path RAIDS = TestHost.configFile("mccustomraids-raids.json");
    /**
     * Looked up on each get, so the registry is read when a test checks a mob, not when the class
     * loads; the mark tag of a raid mob carries raidUuid.
     */
    @SuppressWarnings("unchecked")
    private static final Supplier<AttachmentType<CompoundTag>> MARK = () -> (AttachmentType<CompoundTag>)
            NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse("mccustomraids:raid_member"));
    private byte[] raidsFile;
    private MinecraftServer server;
    private ServerLevel level;
    private Colony colony;
    private ServerPlayer steve;

    @BeforeEach
    void start() throws Exception {
        // ensureLoaded runs before the bytes are read, and stop writes them back and then reloads,
        // so a test's installed types are gone from both the file and the manager afterwards.
        DynamicRaidTypeManager.ensureLoaded();
        raidsFile = Files.readAllBytes(RAIDS);
        server = TestHost.startServer();
        level = server.overworld();
        // Cast to the core Colony because the tests call addCitizen and getRaiderManager on it.
        colony = (Colony) ColonyManager.INSTANCE.getColonyByWorld(1, level);
    }

    @AfterEach
    void stop() throws Exception {
        // The server is stopped and wiped before the config is restored.
        TestHost.stopAndWipe(server);
        Files.write(RAIDS, raidsFile);
        DynamicRaidTypeManager.reload();
    }

    /** Installs raid type "t" shown as "T", for any time and colony level, with these waves. */
    private static RaidTypeDefinition raid(RaidWaveDefinition... waves) {
        RaidTypeDefinition def = new RaidTypeDefinition();
        def.id = "t";
        def.displayName = "T";
        def.spawnTimeMode = "both";
        def.minColonyRaidLevel = 0;
        // Copied into an ArrayList so the wave list stays mutable, unlike the List.of result.
        def.waves = new ArrayList<>(List.of(waves));
        return def;
    }

    /** One mob of each type given. */
    private static RaidWaveDefinition wave(String mode, int killPercent, int seconds, String... mobs) {
        RaidWaveDefinition wave = new RaidWaveDefinition();
        wave.advanceMode = mode;
        wave.killPercent = killPercent;
        wave.maxDurationSeconds = seconds;
        for (String mob : mobs) {
            wave.spawnEntries.add(DynamicRaidTypeManager.createSpawnEntry(mob, 1, 1));
        }
        return wave;
    }

    private static void install(RaidTypeDefinition def) {
        // addOrReplace must answer non-null; a rejected definition fails the test here instead of
        // later.
        assertNotNull(DynamicRaidTypeManager.addOrReplace(def));
    }

    /** Runs a line as this player, or at the console for null; answers the command's result. */
    private int run(ServerPlayer player, String line) {
        // The int is the command's result; force answers the number of mobs spawned, e.g. 3 for
        // "force t 3", and 0 when it refuses.
        return server.getCommands().performPrefixedCommand(
                player == null ? server.createCommandSourceStack() : player.createCommandSourceStack(), line);
    }

    private List<Mob> mobs() {
        // Every Mob in the overworld, raid member or not.
        return level.getAllEntities().stream().filter(e -> e instanceof Mob).map(e -> (Mob) e).toList();
    }

    private static List<String> last(ServerPlayer player, int count) {
        List<String> said = player.getMessages().stream().map(Component::getString).toList();
        // Throws IndexOutOfBoundsException when the player has fewer than count messages.
        return said.subList(said.size() - count, said.size());
    }

    private LivingEntity citizen(int x, int z, boolean guard) {
        // An armor stand centred on block (x, z) at y 64, registered with the colony as a citizen,
        // and as a guard when guard is true.
        LivingEntity entity = EntityType.ARMOR_STAND.create(level);
        entity.setPos(x + 0.5, 64, z + 0.5);
        level.addFreshEntity(entity);
        colony.addCitizen(entity, guard);
        return entity;
    }

    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The boss bar of the latest active raid, or null when none is active. */
    private static ServerBossEvent bar() throws ReflectiveOperationException {
        Map<?, ?> raids = (Map<?, ?>) field(RaidEventHandler.class, "ACTIVE_CUSTOM_RAID_BARS").get(null);
        // reduce keeps the last value the map iterates, which the doc comment takes as the latest
        // raid.
        Object active = raids.values().stream().reduce((a, b) -> b).orElse(null);
        return active == null ? null : (ServerBossEvent) field(active.getClass(), "bossBar").get(active);
    }

    @Test
    void colonyInfoShowsTheRaidLevelOrTheFailure() {
        steve = TestHost.addSteve(server);
        // TestHost.run, unlike the local run, answers the lines sent back to the player.
        assertEquals(List.of("§6=== Colony Info (ID: 1) ===\n§eRaid Level: §a100"),
                TestHost.run(steve, "customraids colonyinfo 1"));
        assertEquals(List.of("Could not find colony with ID: 9"), TestHost.run(steve, "customraids colonyinfo 9"));
    }

    @Test
    void forceRefusesWithTheWordedFailures() throws Exception {
        install(raid(wave("all_defeated", 0, 0, "zombie")));
        RaidTypeDefinition high = raid(wave("all_defeated", 0, 0, "zombie"));
        high.id = "high";
        high.minColonyRaidLevel = 200;
        install(high);
        RaidTypeDefinition bad = raid(wave("all_defeated", 0, 0, "minecraft:nosuch"));
        bad.id = "bad";
        install(bad);
        // Refused from the console when no player is online to anchor the raid.
        assertEquals(0, run(null, "customraids force t"));
        // Alex stands at x 300, which the command reports as outside any colony.
        ServerPlayer alex = server.addPlayer("Alex", 300.5, 64, 0.5, 2);
        assertEquals(List.of("Player is not inside a MineColonies colony area."),
                TestHost.run(alex, "customraids force t"));
        steve = TestHost.addSteve(server);
        // RaidCommandsTest covers an unknown and a disabled type.
        String[][] cases = {{"force high 2", "Raid type requires colony raid level 200, current=100"},
                {"force bad", "Raid type has no valid spawn entries in its first wave: bad"},
                {"forcecolony 7 t", "Could not resolve MineColonies colony by id: 7"}};
        for (String[] c : cases) {
            assertEquals(List.of(c[1]), TestHost.run(steve, "customraids " + c[0]));
        }
        // Cancelling every entity join leaves the raid with nothing spawned; the listener is
        // removed in finally so it cannot outlive the test.
        Consumer<EntityJoinLevelEvent> refuse = event -> event.setCanceled(true);
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, refuse);
        try {
            assertEquals(List.of("Could not spawn any entities for raid type t"),
                    TestHost.run(steve, "customraids force t"));
        } finally {
            NeoForge.EVENT_BUS.unregister(refuse);
        }
        // No refusal leaves an active raid behind.
        assertNull(bar());
    }

    @Test
    void forcedRaidSpawnsMarkedMobsOutsideTheColonyAndAnnouncesItself() throws Exception {
        RaidTypeDefinition def = raid(wave("all_defeated", 0, 0, "zombie"));
        def.chatMessage = "{raid} at {location}: {entity}, level {level}";
        install(def);
        steve = TestHost.addSteve(server);
        // From the console the only player online anchors the raid.
        assertEquals(1, run(null, "minecoloniescustomraids force 1"));
        ServerPlayer alex = server.addPlayer("Alex", 400.5, 64, 0.5, 2);
        // 1 mob from the console force plus 3 here gives the 4 mobs checked next.
        assertEquals(3, run(steve, "customraids force t 3"));
        assertEquals(4, mobs().size());
        for (Mob mob : mobs()) {
            // Each mob is more than 64 blocks from the origin horizontally, since x² + z² > 4096.
            assertTrue(mob.getX() * mob.getX() + mob.getZ() * mob.getZ() > 64 * 64);
            assertTrue(mob.getExistingDataOrNull(MARK).hasUUID("raidUuid"));
        }
        String start = last(alex, 1).get(0);
        // The location is one or two capitalised words, such as "North West"; {entity} becomes
        // "zombie x3" for three zombies.
        assertTrue(start.matches("T at [A-Z][a-z]+( [A-Z][a-z]+)?: zombie x3, level 100"), start);
        // The player's last message is the command's answer, so the announcement is the one before
        // it.
        assertEquals(start, last(steve, 2).get(0));
        // The far-off Alex hears the announcement but is not on the bar.
        assertEquals(List.of(steve), List.copyOf(bar().getPlayers()));
        // substring(5, ':') drops "T at ", so "T at North West: ..." gives the bar name "T - North
        // West".
        assertEquals("T - " + start.substring(5, start.indexOf(':')), bar().getName().getString());
        // forcecolony needs no colony under the anchoring player.
        assertEquals(2, run(null, "customraids forcecolony 1 t 2"));
        assertEquals(6, mobs().size());
    }

    @Test
    void mobsGoForTheNearestGuardElseACitizenInTheGuidedHalfOfEachCycle() {
        install(raid(wave("all_defeated", 0, 0, "zombie")));
        steve = TestHost.addSteve(server);
        LivingEntity worker = citizen(5, 0, false);
        LivingEntity guard = citizen(-30, 0, true);
        run(steve, "customraids force t 2");
        TestHost.tick(server, 20); // game time 20: first guidance, each mob's cycle begins
        Mob mob = mobs().get(0);
        double before = mob.distanceToSqr(guard.getX(), guard.getY(), guard.getZ());
        // Every mob picks the guard at x -30 over the worker at x 5.
        mobs().forEach(m -> assertSame(guard, m.getTarget()));
        TestHost.tick(server, 90);
        // Over 90 guided ticks the mob closes on the guard.
        assertTrue(mob.distanceToSqr(guard.getX(), guard.getY(), guard.getZ()) < before);
        guard.kill();
        TestHost.tick(server, 100); // 210: ticks 120 to 219 are the free half
        // In the free half no target is chosen again, so the dead guard stays the target.
        mobs().forEach(m -> assertSame(guard, m.getTarget()));
        TestHost.tick(server, 20);
        // At game time 230 the next guided half (220 to 319) has begun and, with no guard left,
        // each mob takes the worker.
        mobs().forEach(m -> assertSame(worker, m.getTarget()));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void wavesAdvanceAfterAPauseAndTheLastOneWins(boolean despawn) throws Exception {
        RaidWaveDefinition first = wave("percent_killed", 50, 0, "zombie", "skeleton");
        first.interWaveDelaySeconds = 2;
        first.despawnRemainingOnNextWave = despawn;
        first.endMessage = "{wave_name} done, {wave_progress}%";
        first.endCommands = List.of("say end {wave}/{wave_total} {location}");
        RaidTypeDefinition def = raid(first, wave("all_defeated", 0, 0, "husk"));
        def.victoryMessage = "{raid} won";
        def.victoryCommands = List.of("/say victory {count}");
        install(def);
        steve = TestHost.addSteve(server);
        run(steve, "customraids force t");
        ServerBossEvent bar = bar();
        String title = bar.getName().getString();
        // Killing the skeleton kills 1 of 2, meeting the 50 percent of the first wave.
        run(null, "kill minecraft:skeleton");
        TestHost.tick(server, 20);
        // title.substring(4, " —") drops the leading "T - " and the bar's wave suffix, leaving the
        // location.
        assertEquals(List.of("Wave 1 done, 50%", "[Server] end 1/2 " + title.substring(4, title.indexOf(" —"))),
                last(steve, 2));
        // With despawn the zombie left from wave 1 is removed when the wave ends.
        assertEquals(despawn ? 0 : 1, mobs().size());
        TestHost.tick(server, 20);
        // 40 ticks into the 2 second pause, 1 second is left.
        assertEquals(title + " — Next wave in 1s", bar.getName().getString());
        TestHost.tick(server, 20);
        // The wave 2 husk joins any zombie still alive.
        assertEquals(despawn ? 1 : 2, mobs().size());
        run(null, "kill minecraft:husk");
        TestHost.tick(server, 20);
        // {count} is 3: two mobs in wave 1 and one in wave 2.
        assertEquals(List.of("T won", "[Server] victory 3"), last(steve, 2));
        assertTrue(level.getPlayedSounds().contains(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE));
        // Victory removes every mob, hides the bar, clears its players and drops the raid from the
        // handler.
        assertEquals(List.of(), mobs());
        assertFalse(bar.isVisible());
        assertTrue(bar.getPlayers().isEmpty());
        assertNull(bar());
    }

    @Test
    void membersRemovedOtherThanByAKillNoLongerHoldTheWave() {
        RaidTypeDefinition def = raid(wave("all_defeated", 0, 0, "zombie"));
        def.victoryMessage = "{raid} won";
        install(def);
        steve = TestHost.addSteve(server);
        run(steve, "customraids force t 2");
        // Discarded mobs leave the raid without a kill, and the empty wave then counts as won.
        mobs().forEach(Mob::discard);
        TestHost.tick(server, 20);
        assertEquals(List.of("T won"), last(steve, 1));
    }

    @Test
    void raidIsLostOnlyWhenAMobNearsTheTownHallWithNoColonyTargetLeft() throws Exception {
        RaidTypeDefinition def = raid(wave("all_defeated", 0, 0, "zombie"));
        def.defeatCommands = List.of("say lost {location}");
        install(def);
        steve = TestHost.addSteve(server);
        LivingEntity worker = citizen(3, 0, false);
        run(steve, "customraids force t 2");
        // After 600 ticks both mobs are within 16 blocks of the town hall, but the worker they can
        // target keeps the raid going.
        TestHost.tick(server, 600);
        assertTrue(mobs().stream().allMatch(m -> m.distanceToSqr(0.5, 64, 0.5) < 16 * 16));
        String title = bar().getName().getString();
        // With no colony target left, the next check counts the mobs at the hall as a breach.
        worker.kill();
        TestHost.tick(server, 20);
        // title.substring(4) drops "T - ", leaving the {location} text.
        assertEquals(List.of(title + " has breached your colony!", "[Server] lost " + title.substring(4)),
                last(steve, 2));
        assertTrue(level.getPlayedSounds().contains(SoundEvents.WITHER_DEATH));
        assertEquals(List.of(), mobs());
        assertNull(bar());
    }

    @Test
    void raidOlderThanTheBossBarDurationEndsAndItsMobsGo() throws Exception {
        int duration = CustomRaidConfig.RAID_BOSS_BAR_MAX_DURATION_SECONDS.get();
        // Set to 60 seconds, i.e. 1200 ticks, and restored in finally.
        CustomRaidConfig.RAID_BOSS_BAR_MAX_DURATION_SECONDS.set(60);
        try {
            install(raid(wave("all_defeated", 0, 0, "zombie")));
            steve = TestHost.addSteve(server);
            citizen(0, 100, false); // keeps the mobs from the town hall
            run(steve, "customraids force t 2");
            // At exactly 1200 ticks the raid is still active; 20 ticks later it has ended.
            TestHost.tick(server, 1200);
            assertNotNull(bar());
            TestHost.tick(server, 20);
            assertNull(bar());
            assertEquals(List.of(), mobs());
            // No victory or defeat message is sent when the raid times out.
            assertEquals(2, steve.getMessages().size()); // the start and the command's answer only
        } finally {
            CustomRaidConfig.RAID_BOSS_BAR_MAX_DURATION_SECONDS.set(duration);
        }
    }

    @Test
    void scheduledRaidStartsTheMappedNativeRaidAndAForcedOneDoesNot() {
        boolean timing = CustomRaidConfig.USE_MINECOLONIES_RAID_TIMING.get();
        int chance = CustomRaidConfig.RAID_CHANCE.get();
        // Own timing with chance 1 lets the scheduled raid start on the next check.
        CustomRaidConfig.USE_MINECOLONIES_RAID_TIMING.set(false);
        CustomRaidConfig.RAID_CHANCE.set(1);
        try {
            RaidTypeDefinition def = raid(wave("all_defeated", 0, 0, "zombie"));
            def.minecoloniesRaidType = "pirate_ground_raid";
            install(def);
            steve = TestHost.addSteve(server);
            run(steve, "customraids force t");
            // The forced raid starts no MineColonies raid.
            assertEquals(List.of(), colony.getRaiderManager().getRaids());
            TestHost.tick(server, 20);
            List<RaidSettings> raids = colony.getRaiderManager().getRaids();
            assertEquals(1, raids.size());
            // pirate_ground_raid maps to the native raid type "pirate_raid", anchored over 64
            // blocks from the colony origin.
            assertEquals("pirate_raid", raids.get(0).raidType());
            assertTrue(raids.get(0).spawnAnchor().distSqr(new BlockPos(0, 64, 0)) > 64 * 64);
        } finally {
            CustomRaidConfig.USE_MINECOLONIES_RAID_TIMING.set(timing);
            CustomRaidConfig.RAID_CHANCE.set(chance);
        }
    }

    @Test
    void advanceDecisionOfEachMode() throws Exception {
        // Each row builds a fresh ActiveCustomRaidBar with a one-wave definition, 4 initial mobs
        // and a start time pushed back by the row's tick count.
        Class<?> type = Class.forName(RaidEventHandler.class.getName() + "$ActiveCustomRaidBar");
        Constructor<?> make = type.getDeclaredConstructor();
        make.setAccessible(true);
        Method decide = RaidEventHandler.class.getDeclaredMethod("shouldAdvanceWave", type, int.class);
        decide.setAccessible(true);
        // mode, kill percent, timeout seconds, alive of 4, ticks since the wave began, decision
        String[] rows = {"all_defeated 0 0 1 0 NONE", "all_defeated 0 0 0 0 ALL_DEFEATED", "bogus 50 1 2 99 NONE",
                "percent_killed 50 0 3 0 NONE", "percent_killed 50 0 2 0 PERCENT_KILLED",
                "percent_killed 0 0 0 0 NONE", "timeout 0 10 4 199 NONE", "timeout 0 10 0 0 NONE",
                "timeout 0 10 4 200 TIMEOUT", "any 50 10 0 0 ALL_DEFEATED", "any 50 10 2 0 PERCENT_KILLED",
                "any 50 10 4 200 TIMEOUT", "any 50 10 3 199 NONE"};
        for (String row : rows) {
            String[] v = row.split(" ");
            Object active = make.newInstance();
            field(type, "definition").set(active,
                    raid(wave(v[0], Integer.parseInt(v[1]), Integer.parseInt(v[2]), "zombie")));
            field(type, "waveCombatInitialCount").set(active, 4);
            field(type, "level").set(active, level);
            field(type, "waveStartGameTime").set(active, level.getGameTime() - Long.parseLong(v[4]));
            // The static method takes the raid and the alive count, and its result is compared by
            // its name.
            assertEquals(v[5], decide.invoke(null, active, Integer.parseInt(v[3])).toString(), row);
        }
    }

    @Test
    void locationLabelNamesTheSideOfTheTownHall() throws Exception {
        Method label = RaidEventHandler.class.getDeclaredMethod("computeRaidLocationLabel", BlockPos.class,
                BlockPos.class);
        label.setAccessible(true);
        BlockPos hall = new BlockPos(100, 64, -50);
        // Offsets are x then z from the hall, with negative z north: (7, -7) is still Center while
        // (8, -8) is North East.
        for (String row : new String[] {"200 -5 East", "-100 -100 North West", "7 -7 Center", "0 8 South",
                "-8 0 West", "8 -8 North East", "-96 96 South West"}) {
            // The limit of 3 keeps "North West" as one label.
            String[] v = row.split(" ", 3);
            assertEquals(v[2], label.invoke(null, hall,
                    hall.offset(Integer.parseInt(v[0]), 0, Integer.parseInt(v[1]))), row);
        }
    }
}
