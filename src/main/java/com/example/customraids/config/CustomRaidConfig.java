/*
 * Declares the mod's common settings on one ModConfigSpec builder inside a static initializer,
 * each with its key, default, valid range and the comment written into the file. Other code reads
 * and sets the settings through the static value handles, and save writes their current values
 * back to the file. The spec is built only after every value is defined, so it holds all sixteen.
 */
package com.example.customraids.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The common config, stored in mccustomraids-common.toml. The ranges match the bounds that
 * GeneralConfigScreen clamps to.
 */
public final class CustomRaidConfig {
    /**
     * Used only inside the static initializer. Anything defined on it after build() is not part of
     * COMMON_SPEC.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLE_CUSTOM_RAIDS;
    public static final ModConfigSpec.BooleanValue USE_MINECOLONIES_RAID_TIMING;
    public static final ModConfigSpec.IntValue RAID_CHANCE;
    public static final ModConfigSpec.IntValue RAID_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue MINIMUM_NIGHTS_BETWEEN_RAIDS;
    public static final ModConfigSpec.IntValue AVERAGE_NIGHTS_BETWEEN_RAIDS;
    public static final ModConfigSpec.IntValue MIN_ENTITIES_PER_RAID;
    public static final ModConfigSpec.IntValue MAX_ENTITIES_PER_RAID;
    public static final ModConfigSpec.DoubleValue RAID_DIFFICULTY_MULTIPLIER;
    public static final ModConfigSpec.IntValue RAID_BOSS_BAR_RADIUS_BLOCKS;
    public static final ModConfigSpec.IntValue RAID_BOSS_BAR_MAX_DURATION_SECONDS;
    public static final ModConfigSpec.IntValue RAID_GUIDANCE_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue RAID_SPAWN_SEARCH_RADIUS_BLOCKS;
    public static final ModConfigSpec.IntValue RAID_SPAWN_OFFSET_RADIUS_BLOCKS;
    public static final ModConfigSpec.IntValue RAID_VISIBILITY_FALLBACK_RADIUS_BLOCKS;
    public static final ModConfigSpec.IntValue RAID_VISIBILITY_MARGIN_BLOCKS;

    public static final ModConfigSpec COMMON_SPEC;

    static {
        // The keys are what existing files hold, so renaming one would leave a value already
        // stored under the old key unread.
        ENABLE_CUSTOM_RAIDS = BUILDER.comment("Enables scheduled custom raids.")
                .define("enableCustomRaids", true);
        // This switch picks the scheduling path. As the value comments describe it, night timing
        // uses the two nights settings, while the chance and the cooldown apply only to the legacy
        // roll.
        USE_MINECOLONIES_RAID_TIMING = BUILDER.comment("Schedules raids by MineColonies night timing instead of the legacy chance roll.")
                .define("useMinecoloniesRaidTiming", true);
        RAID_CHANCE = BUILDER.comment("Legacy timing: a raid starts with a chance of 1 in this value each second.")
                .defineInRange("raidChance", 100, 1, 1000);
        RAID_COOLDOWN_SECONDS = BUILDER.comment("Legacy timing: seconds to wait after a raid before the next roll.")
                .defineInRange("raidCooldownSeconds", 300, 0, 36000);
        // -1 is both the default and the lowest allowed value, so the marker for using the
        // MineColonies setting passes the range check. Values of 0 and up are explicit night
        // counts.
        MINIMUM_NIGHTS_BETWEEN_RAIDS = BUILDER.comment("Minimum nights between raids; -1 uses the MineColonies setting.")
                .defineInRange("minimumNightsBetweenRaids", -1, -1, 30);
        AVERAGE_NIGHTS_BETWEEN_RAIDS = BUILDER.comment("Average nights between raids; -1 uses the MineColonies setting.")
                .defineInRange("averageNightsBetweenRaids", -1, -1, 50);
        // The minimum and maximum entity counts share the range 1 to 10, but each is checked only
        // against its own range.
        MIN_ENTITIES_PER_RAID = BUILDER.comment("Minimum entities per raid.")
                .defineInRange("minEntitiesPerRaid", 2, 1, 10);
        MAX_ENTITIES_PER_RAID = BUILDER.comment("Maximum entities per raid.")
                .defineInRange("maxEntitiesPerRaid", 5, 1, 10);
        RAID_DIFFICULTY_MULTIPLIER = BUILDER.comment("Raid difficulty multiplier.")
                .defineInRange("raidDifficultyMultiplier", 1.0, 0.5, 5.0);
        RAID_BOSS_BAR_RADIUS_BLOCKS = BUILDER.comment("Radius in blocks in which players see the raid boss bar.")
                .defineInRange("raidBossBarRadiusBlocks", 128, 16, 1024);
        RAID_BOSS_BAR_MAX_DURATION_SECONDS = BUILDER.comment("Seconds after which an active raid times out.")
                .defineInRange("raidBossBarMaxDurationSeconds", 1200, 60, 7200);
        RAID_GUIDANCE_INTERVAL_TICKS = BUILDER.comment("Ticks between guidance updates of raid mobs.")
                .defineInRange("raidGuidanceIntervalTicks", 20, 5, 200);
        RAID_SPAWN_SEARCH_RADIUS_BLOCKS = BUILDER.comment("Radius in blocks searched for a raid spawn point.")
                .defineInRange("raidSpawnSearchRadiusBlocks", 32, 16, 512);
        RAID_SPAWN_OFFSET_RADIUS_BLOCKS = BUILDER.comment("Radius in blocks over which raid mobs spread around the spawn point.")
                .defineInRange("raidSpawnOffsetRadiusBlocks", 10, 4, 256);
        RAID_VISIBILITY_FALLBACK_RADIUS_BLOCKS = BUILDER.comment("Colony radius in blocks assumed when it cannot be measured.")
                .defineInRange("raidVisibilityFallbackRadiusBlocks", 128, 16, 1024);
        RAID_VISIBILITY_MARGIN_BLOCKS = BUILDER.comment("Blocks added to the colony radius for raid visibility.")
                .defineInRange("raidVisibilityMarginBlocks", 32, 0, 256);
        // Must stay after the last define, because the spec is made from what the builder holds at
        // this point.
        COMMON_SPEC = BUILDER.build();
    }

    private CustomRaidConfig() {}

    /**
     * Writes the current in-memory value of every setting to the config file. Callers that change
     * values with set() call this to persist them.
     */
    public static void save() {
        COMMON_SPEC.save();
    }
}
