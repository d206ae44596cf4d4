/*
 * Loads raid type definitions from a JSON file in the config directory, normalizes them, and keeps
 * them in one static map keyed by normalized id. It answers scheduling, spawning and message-text
 * questions about them. ensureLoaded performs the first load lazily, and the synchronized methods
 * lock on the class while they read or edit the map. Edits copy the map, write the copy to disk,
 * and change memory only when the write succeeds. normalize turns legacy single-entity fields into
 * spawn entries and waves, then mirrors the first wave back into the root list. Random selection
 * filters by colony level, world time and first-wave validity before drawing a weighted pick.
 */
package com.example.customraids.config;

import com.example.customraids.CustomRaidsMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All state is static and the constructor is private, so the class is used only through static
 * methods. Its synchronized methods lock on the class object, which serializes loads, edits and
 * reads of the shared map.
 */
public final class DynamicRaidTypeManager {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * One pretty-printing Gson instance serves both parsing in loadFromDisk and writing in
     * saveToDisk, so JSON keys follow the public field names of the definition classes below.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, when the class is initialized. saveToDisk also creates its temporary file in
     * this file's parent directory.
     */
    private static final Path RAID_FILE = FMLPaths.CONFIGDIR.get().resolve("mccustomraids-raids.json");

    /**
     * Values stored in RaidTypeDefinition.spawnTimeMode; normalizeSpawnTimeMode maps any other
     * text to SPAWN_NIGHT_ONLY.
     */
    public static final String SPAWN_NIGHT_ONLY = "night_only";
    public static final String SPAWN_DAY_ONLY = "day_only";
    public static final String SPAWN_BOTH = "both";
    public static final String SPAWN_CUSTOM = "custom";

    /**
     * Values stored in RaidWaveDefinition.advanceMode; normalizeAdvanceMode maps unknown or blank
     * text to ADVANCE_ALL_DEFEATED.
     */
    public static final String ADVANCE_ALL_DEFEATED = "all_defeated";
    public static final String ADVANCE_PERCENT_KILLED = "percent_killed";
    public static final String ADVANCE_TIMEOUT = "timeout";
    public static final String ADVANCE_ANY = "any";

    /** Minecraft night starts at tick 13000; day/night cycle is 24000 ticks. */
    public static final long NIGHT_START_TICK = 13000L;
    public static final long DAY_CHECK_TICK = 6000L;
    /**
     * Last tick of the 24000-tick cycle; custom window bounds are clamped to 0..23999.
     */
    public static final int MAX_WORLD_TIME_TICK = 23999;

    /** Raid types keyed by normalized id; LinkedHashMap preserves JSON order. */
    private static final Map<String, RaidTypeDefinition> RAID_TYPES = new LinkedHashMap<>();
    /**
     * Set true by reload even when loading fails, so ensureLoaded does not retry a broken file on
     * every call. Only an explicit reload reads the file again.
     */
    private static boolean loaded = false;
    /**
     * Gates remove and addOrReplace. While it is false, edits are refused, so a file that failed
     * to parse is not overwritten with the in-memory set.
     */
    private static boolean raidFileReadable = false;

    private DynamicRaidTypeManager() {
    }

    /**
     * Lazy entry point called by every map-reading method below. The first call performs the
     * initial load, and later calls return at once.
     */
    public static synchronized void ensureLoaded() {
        if (loaded)
            return;
        reload();
    }

    /**
     * On a failed read, loadFromDisk leaves the previous map untouched, so callers keep the last
     * good raid types while the return value reports false.
     */
    public static synchronized boolean reload() {
        raidFileReadable = loadFromDisk();
        loaded = true;
        return raidFileReadable;
    }

    /** All loaded raid types, including disabled and ineligible ones. */
    public static synchronized List<RaidTypeDefinition> listAll() {
        ensureLoaded();
        return new ArrayList<>(RAID_TYPES.values());
    }

    /**
     * Lookup is by normalized id, so "Zombie Raid" and "zombie_raid" find the same entry. The
     * stored instance itself is returned, so changing it alters the in-memory set without writing
     * the file.
     */
    public static synchronized RaidTypeDefinition getById(String id) {
        ensureLoaded();
        if (id == null)
            return null;
        return RAID_TYPES.get(normalizeId(id));
    }

    /**
     * Returns a detached, normalized deep copy that an editor can change freely and then persist
     * through addOrReplace. Returns null when no raid has that id.
     */
    public static synchronized RaidTypeDefinition copyById(String id) {
        final RaidTypeDefinition original = getById(id);
        if (original == null)
            return null;
        final RaidTypeDefinition copy = copyDefinition(original);
        normalize(copy);
        return copy;
    }

    public static synchronized boolean remove(String id) {
        ensureLoaded();
        if (id == null || !raidFileReadable)
            return false;
        final String key = normalizeId(id);
        if (!RAID_TYPES.containsKey(key))
            return false;
        // The file is written from a copy first, and the live map changes only after the save
        // succeeds, so a failed write leaves memory and disk in agreement.
        final Map<String, RaidTypeDefinition> updated = new LinkedHashMap<>(RAID_TYPES);
        updated.remove(key);
        if (!saveToDisk(updated))
            return false;
        RAID_TYPES.remove(key);
        return true;
    }

    /** Adds a raid type or replaces one with the same id. Returns the normalized definition or null on failure. */
    public static synchronized RaidTypeDefinition addOrReplace(RaidTypeDefinition def) {
        ensureLoaded();
        // Rejects null input, edits while the file is unreadable, and a maxColonyRaidLevel below
        // the minimum; loadFromDisk applies the same range check.
        if (def == null || !raidFileReadable || !def.hasValidColonyRaidLevelRange())
            return null;
        // Normalizing first fixes the final map key, so an id typed with capitals or spaces
        // replaces the entry stored under its normalized form. The passed object itself becomes
        // the stored value.
        normalize(def);
        // Same save-then-commit order as remove: RAID_TYPES gains the definition only when
        // saveToDisk returns true.
        final Map<String, RaidTypeDefinition> updated = new LinkedHashMap<>(RAID_TYPES);
        updated.put(def.id, def);
        if (!saveToDisk(updated))
            return null;
        RAID_TYPES.put(def.id, def);
        return def;
    }

    /** A raid is eligible if enabled and its opening wave has a valid entity. */
    public static synchronized boolean isEligible(RaidTypeDefinition def) {
        if (def == null || !def.enabled)
            return false;
        // ensureWaves may add a first wave built from the root spawn list, so this check can
        // modify the definition it inspects. Only the first wave is tested; unregistered entity
        // ids in later waves do not affect eligibility.
        ensureWaves(def);
        final RaidWaveDefinition firstWave = def.waves.get(0);
        ensureWaveSpawnEntries(firstWave);
        for (RaidSpawnEntry entry : firstWave.spawnEntries) {
            if (isEntityTypeValid(entry.entityId))
                return true;
        }
        return false;
    }

    /** Whether any enabled raid in the loaded file may be scheduled at this world time. */
    public static synchronized boolean hasEligibleRaidsAtTime(long timeOfDay) {
        ensureLoaded();
        // Ignores colony raid level; hasEligibleRaidForColony adds that filter.
        for (RaidTypeDefinition def : RAID_TYPES.values()) {
            if (isEligible(def) && isAllowedAtWorldTime(def, timeOfDay))
                return true;
        }
        return false;
    }

    public static synchronized boolean hasEligibleRaidForColony(int colonyRaidLevel, long timeOfDay) {
        ensureLoaded();
        return RAID_TYPES.values().stream().anyMatch(def -> isEligibleForColony(def, colonyRaidLevel, timeOfDay));
    }

    /**
     * The level and time checks run before isEligible, which walks the first wave's spawn entries
     * and queries the entity registry.
     */
    private static boolean isEligibleForColony(RaidTypeDefinition definition, int colonyRaidLevel, long timeOfDay) {
        return definition.matchesColonyRaidLevel(colonyRaidLevel)
            && isAllowedAtWorldTime(definition, timeOfDay)
            && isEligible(definition);
    }

    /** Start ticks of every unique custom time window on eligible raids. */
    public static synchronized List<Integer> getCustomSpawnWindowStarts() {
        ensureLoaded();
        final List<Integer> starts = new ArrayList<>();
        // Keeps map order and drops duplicate starts: two custom raids starting at 18000 followed
        // by one at 500 give [18000, 500]. Starts are clamped, so a stored 30000 is reported as
        // 23999.
        for (RaidTypeDefinition def : RAID_TYPES.values()) {
            if (!isEligible(def))
                continue;
            if (!SPAWN_CUSTOM.equals(normalizeSpawnTimeMode(def)))
                continue;
            final int start = clampWorldTimeTick(def.spawnTimeStart);
            if (!starts.contains(start))
                starts.add(start);
        }
        return starts;
    }

    /** Short label describing the spawn time mode. */
    public static String formatSpawnTimeModeLabel(RaidTypeDefinition def) {
        // Custom windows show their clamped ticks; for example, start 20000 and end 2000 give
        // "Spawn: Custom 20000-2000". Unknown modes reach the default branch because
        // normalizeSpawnTimeMode already mapped them to night_only.
        return switch (normalizeSpawnTimeMode(def)) {
            case SPAWN_DAY_ONLY -> "Spawn: Day only";
            case SPAWN_BOTH -> "Spawn: Day & night";
            case SPAWN_CUSTOM -> "Spawn: Custom " + clampWorldTimeTick(def.spawnTimeStart) + "-" + clampWorldTimeTick(def.spawnTimeEnd);
            default -> "Spawn: Night only";
        };
    }

    /** Cycles spawn time mode: night → day → both → custom → night. */
    public static void cycleSpawnTimeMode(RaidTypeDefinition def) {
        if (def == null)
            return;
        // The current mode is normalized first, so a blank mode with allowDaySpawn true counts as
        // both and advances to custom. Custom wraps back to night_only.
        def.spawnTimeMode = switch (normalizeSpawnTimeMode(def)) {
            case SPAWN_NIGHT_ONLY -> SPAWN_DAY_ONLY;
            case SPAWN_DAY_ONLY -> SPAWN_BOTH;
            case SPAWN_BOTH -> SPAWN_CUSTOM;
            default -> SPAWN_NIGHT_ONLY;
        };
    }

    /**
     * Normalized spawn time mode, including legacy {@link RaidTypeDefinition#allowDaySpawn} when
     * {@link RaidTypeDefinition#spawnTimeMode} is unset.
     */
    public static String normalizeSpawnTimeMode(RaidTypeDefinition def) {
        if (def == null)
            return SPAWN_NIGHT_ONLY;
        // Examples: a null spawnTimeMode with allowDaySpawn true gives "both", " Day_Only "
        // becomes "day_only", and "evening" becomes "night_only".
        if (def.spawnTimeMode == null || def.spawnTimeMode.isBlank()) {
            return def.allowDaySpawn ? SPAWN_BOTH : SPAWN_NIGHT_ONLY;
        }
        final String mode = def.spawnTimeMode.trim().toLowerCase(Locale.ROOT);
        return switch (mode) {
            case SPAWN_DAY_ONLY, SPAWN_BOTH, SPAWN_CUSTOM, SPAWN_NIGHT_ONLY -> mode;
            default -> SPAWN_NIGHT_ONLY;
        };
    }

    /**
     * Whether the raid may be scheduled or locked in at {@code timeOfDay}. Uses Minecraft world time;
     * day/night uses a 24000 tick cycle with night starting at {@link #NIGHT_START_TICK}.
     */
    public static boolean isAllowedAtWorldTime(RaidTypeDefinition def, long timeOfDay) {
        if (def == null)
            return false;
        // floorMod folds absolute or negative times into one cycle: 37000 becomes 13000 (night),
        // and -1000 becomes 23000 (also night).
        final long tick = Math.floorMod(timeOfDay, 24000L);
        return switch (normalizeSpawnTimeMode(def)) {
            // Day is ticks 0..12999 and night is 13000..23999, so the two modes split the cycle
            // without overlap.
            case SPAWN_DAY_ONLY -> tick < NIGHT_START_TICK;
            case SPAWN_BOTH -> true;
            case SPAWN_CUSTOM -> isTimeInCustomRange(tick, def.spawnTimeStart, def.spawnTimeEnd);
            default -> tick >= NIGHT_START_TICK; // night_only
        };
    }

    /** Clamps a world time tick into the valid 0..{@link #MAX_WORLD_TIME_TICK} range. */
    public static int clampWorldTimeTick(int tick) {
        // Example: -50 becomes 0 and 30000 becomes 23999.
        return Math.max(0, Math.min(MAX_WORLD_TIME_TICK, tick));
    }

    private static boolean isTimeInCustomRange(long timeOfDay, int start, int end) {
        final int from = clampWorldTimeTick(start);
        final int to = clampWorldTimeTick(end);
        // Both bounds are inclusive, so when start equals end the window is a single tick;
        // 6000-6000 admits only 6000.
        if (from <= to)
            return timeOfDay >= from && timeOfDay <= to;
        // Range wraps around the end of the day cycle (e.g. 20000-2000).
        return timeOfDay >= from || timeOfDay <= to;
    }

    /**
     * Sums minCount over every wave's entries whose entity id is registered, counting negative
     * minimums as zero. normalize stores the result in the legacy minSpawnCount field. Example:
     * wave 1 zombie 2-4 and wave 2 skeleton 3-3 give 5.
     */
    public static synchronized int getTotalMinSpawnCount(RaidTypeDefinition def) {
        ensureWaves(def);
        int total = 0;
        for (RaidWaveDefinition wave : def.waves) {
            ensureWaveSpawnEntries(wave);
            for (RaidSpawnEntry entry : wave.spawnEntries) {
                if (isEntityTypeValid(entry.entityId))
                    total += Math.max(0, entry.minCount);
            }
        }
        return total;
    }

    /**
     * Uses max(minCount, maxCount) per entry, so a reversed pair still counts its larger bound.
     * For the example above the total is 7.
     */
    public static synchronized int getTotalMaxSpawnCount(RaidTypeDefinition def) {
        ensureWaves(def);
        int total = 0;
        for (RaidWaveDefinition wave : def.waves) {
            ensureWaveSpawnEntries(wave);
            for (RaidSpawnEntry entry : wave.spawnEntries) {
                if (isEntityTypeValid(entry.entityId))
                    total += Math.max(entry.minCount, entry.maxCount);
            }
        }
        return total;
    }

    public static synchronized int getWaveCount(RaidTypeDefinition def) {
        ensureWaves(def);
        return def.waves.size();
    }

    /**
     * Returns null for any index outside the list instead of throwing; resolveSpawnPlanForWave and
     * resolveForcedSpawnPlanForWave turn that into an empty plan.
     */
    public static synchronized RaidWaveDefinition getWave(RaidTypeDefinition def, int waveIndex) {
        ensureWaves(def);
        if (waveIndex < 0 || waveIndex >= def.waves.size())
            return null;
        return def.waves.get(waveIndex);
    }

    public static synchronized List<SpawnInstruction> resolveSpawnPlan(RaidTypeDefinition def, RandomSource random, boolean useMinimumCounts) {
        return resolveSpawnPlanForWave(def, 0, random, useMinimumCounts);
    }

    /**
     * Each count comes from the entry's range, or from its minimum when useMinimumCounts is true.
     * Entries whose entity ids are not registered are skipped.
     */
    public static synchronized List<SpawnInstruction> resolveSpawnPlanForWave(RaidTypeDefinition def, int waveIndex, RandomSource random, boolean useMinimumCounts) {
        final RaidWaveDefinition wave = getWave(def, waveIndex);
        if (wave == null)
            return List.of();

        ensureWaveSpawnEntries(wave);
        final List<SpawnInstruction> plan = new ArrayList<>();
        for (RaidSpawnEntry entry : wave.spawnEntries) {
            if (!isEntityTypeValid(entry.entityId))
                continue;
            // The random branch relies on normalized entries having maxCount >= minCount, because
            // nextInt needs a positive bound. For min 2 and max 4 it draws nextInt(3), giving a
            // count of 2, 3 or 4. Zero counts are left out of the plan below.
            final int count = useMinimumCounts
                ? Math.max(0, entry.minCount)
                : entry.minCount + random.nextInt(entry.maxCount - entry.minCount + 1);
            if (count > 0)
                plan.add(new SpawnInstruction(entry.entityId, count));
        }
        return plan;
    }

    /**
     * Spawns {@code forcedCount} mobs of the first valid entry's type. Falls back to the normal random plan
     * when {@code forcedCount} is not positive.
     */
    public static synchronized List<SpawnInstruction> resolveForcedSpawnPlan(RaidTypeDefinition def, int forcedCount) {
        return resolveForcedSpawnPlanForWave(def, 0, forcedCount);
    }

    public static synchronized List<SpawnInstruction> resolveForcedSpawnPlanForWave(RaidTypeDefinition def, int waveIndex, int forcedCount) {
        final RaidWaveDefinition wave = getWave(def, waveIndex);
        if (wave == null)
            return List.of();

        ensureWaveSpawnEntries(wave);
        final List<SpawnInstruction> plan = new ArrayList<>();
        // A non-positive forcedCount delegates to the regular random plan, drawing from a freshly
        // created RandomSource rather than one supplied by the caller.
        if (forcedCount <= 0)
            return resolveSpawnPlanForWave(def, waveIndex, RandomSource.create(), false);

        // Only the first registered entity type in the wave receives the whole forced count.
        // Entries [unknown:mob, minecraft:husk, minecraft:zombie] with forcedCount 6 yield one
        // instruction for six husks. A wave with no registered entry yields an empty plan.
        RaidSpawnEntry firstValid = null;
        for (RaidSpawnEntry entry : wave.spawnEntries) {
            if (isEntityTypeValid(entry.entityId)) {
                firstValid = entry;
                break;
            }
        }
        if (firstValid == null)
            return plan;

        plan.add(new SpawnInstruction(firstValid.entityId, forcedCount));
        return plan;
    }

    /**
     * Null waves and blank modes read as all_defeated. Valid names are trimmed and lowercased, so
     * " ANY " becomes "any".
     */
    public static String normalizeAdvanceMode(RaidWaveDefinition wave) {
        if (wave == null || wave.advanceMode == null || wave.advanceMode.isBlank())
            return ADVANCE_ALL_DEFEATED;
        final String mode = wave.advanceMode.trim().toLowerCase(Locale.ROOT);
        return switch (mode) {
            case ADVANCE_PERCENT_KILLED, ADVANCE_TIMEOUT, ADVANCE_ANY -> mode;
            default -> ADVANCE_ALL_DEFEATED;
        };
    }

    /**
     * A blank or missing name falls back to a 1-based label, so index 0 gives "Wave 1".
     */
    public static String formatWaveDisplayName(RaidWaveDefinition wave, int waveIndex) {
        if (wave != null && wave.displayName != null && !wave.displayName.isBlank())
            return wave.displayName.trim();
        return "Wave " + (waveIndex + 1);
    }

    /**
     * Raid title with the current wave appended when there are several waves or the wave has a custom name,
     * e.g. "Zombie Raid — Wave 2 (2/3)".
     */
    public static String formatRaidTitleWithWave(String raidName, String locationLabel, int waveIndex, int totalWaves) {
        // Passing no definition means wave lookups return null, so this overload never shows
        // custom wave names.
        return formatRaidTitleWithWave(null, raidName, locationLabel, waveIndex, totalWaves);
    }

    /**
     * There are three cases. One wave without a custom name returns the plain title. One wave with
     * a custom name appends it, e.g. "Zombie Raid - North Gate — Boss". Several waves append the
     * label and position, so index 1 of 3 gives "Zombie Raid - North Gate — Wave 2 (2/3)".
     */
    public static String formatRaidTitleWithWave(RaidTypeDefinition def, String raidName, String locationLabel, int waveIndex, int totalWaves) {
        final String base = formatRaidTitle(raidName, locationLabel);
        final RaidWaveDefinition wave = def != null ? getWave(def, waveIndex) : null;
        final String waveLabel = formatWaveDisplayName(wave, waveIndex);
        final boolean customWaveName = wave != null && wave.displayName != null && !wave.displayName.isBlank();
        if (totalWaves <= 1 && !customWaveName)
            return base;
        if (totalWaves <= 1)
            return base + " — " + waveLabel;
        return base + " — " + waveLabel + " (" + (waveIndex + 1) + "/" + totalWaves + ")";
    }

    /**
     * Each registered entry becomes "name count" or "name min-max". With more than one wave, every
     * entry gets a 1-based wave prefix, e.g. "[1] zombie 2-4, [2] skeleton 3". Returns "none" when
     * no entry has a registered entity type.
     */
    public static String formatCompositionSummary(RaidTypeDefinition def) {
        ensureWaves(def);
        if (def.waves.isEmpty())
            return "none";
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < def.waves.size(); i++) {
            final RaidWaveDefinition wave = def.waves.get(i);
            ensureWaveSpawnEntries(wave);
            for (RaidSpawnEntry entry : wave.spawnEntries) {
                if (!isEntityTypeValid(entry.entityId))
                    continue;
                if (builder.length() > 0)
                    builder.append(", ");
                if (def.waves.size() > 1)
                    builder.append('[').append(i + 1).append("] ");
                final String shortName = shortEntityName(entry.entityId);
                if (entry.minCount == entry.maxCount)
                    builder.append(shortName).append(' ').append(entry.minCount);
                else
                    builder.append(shortName).append(' ').append(entry.minCount).append('-').append(entry.maxCount);
            }
        }
        return builder.length() == 0 ? "none" : builder.toString();
    }

    /**
     * Value for the {@code {entity}} message placeholder: actual spawned mobs when known,
     * otherwise the raid composition summary.
     */
    public static String formatEntityPlaceholder(RaidTypeDefinition def, int totalSpawned, List<SpawnInstruction> executedPlan) {
        // The executed plan wins whenever it yields any text. Instructions with zero or negative
        // counts are skipped, so zombie 3, husk 0 and minecraft:skeleton 2 give "zombie x3,
        // skeleton x2".
        if (executedPlan != null && !executedPlan.isEmpty()) {
            final StringBuilder builder = new StringBuilder();
            for (SpawnInstruction instruction : executedPlan) {
                if (instruction.count() <= 0)
                    continue;
                if (builder.length() > 0)
                    builder.append(", ");
                builder.append(shortEntityName(instruction.entityId())).append(" x").append(instruction.count());
            }
            if (builder.length() > 0)
                return builder.toString();
        }

        final String summary = def != null ? formatCompositionSummary(def) : "none";
        // "none" means no definition or no registered entity types, reported as "unknown".
        if ("none".equals(summary))
            return "unknown";
        // Example: summary "zombie 2-4" with 3 spawned gives "zombie 2-4 (3 total)".
        if (totalSpawned > 0)
            return summary + " (" + totalSpawned + " total)";
        return summary;
    }

    /**
     * A location is joined with " - ", and a blank raid name becomes "Raid"; (null, "East Farm")
     * gives "Raid - East Farm".
     */
    public static String formatRaidTitle(String raidName, String locationLabel) {
        if (locationLabel != null && !locationLabel.isBlank()) {
            final String name = raidName != null && !raidName.isBlank() ? raidName : "Raid";
            return name + " - " + locationLabel;
        }
        return raidName != null && !raidName.isBlank() ? raidName : "Raid";
    }

    /**
     * Passes zero wave data, so {wave_total} falls back to the definition's wave count and
     * {wave_progress} reads 0.
     */
    public static String formatRaidMessage(RaidTypeDefinition def, String template, String raidName, String locationLabel, int colonyRaidLevel, int spawnCount, List<SpawnInstruction> executedPlan) {
        return formatRaidMessage(def, template, raidName, locationLabel, colonyRaidLevel, spawnCount, executedPlan, 0, 0, 0, 0);
    }

    public static String formatRaidMessage(RaidTypeDefinition def, String template, String raidName, String locationLabel, int colonyRaidLevel, int spawnCount, List<SpawnInstruction> executedPlan, int waveIndex, int totalWaves, int waveInitialCount, int waveAliveCount) {
        // The {raid} value prefers the definition's display name, then its id, then the passed
        // raid name, then "Raid".
        final String displayName = def != null && def.displayName != null && !def.displayName.isBlank()
            ? def.displayName
            : def != null && def.id != null ? def.id : raidName != null && !raidName.isBlank() ? raidName : "Raid";
        // The title prefers the passed raid name over the definition's name, and a blank template
        // falls back to this title.
        final String title = formatRaidTitle(raidName != null && !raidName.isBlank() ? raidName : displayName, locationLabel);
        final String messageTemplate = template != null && !template.isBlank() ? template : title;
        final int count = Math.max(0, spawnCount);
        final String location = locationLabel == null ? "" : locationLabel;
        final String entity = formatEntityPlaceholder(def, count, executedPlan);
        // Negative indexes report wave 1. An explicit totalWaves wins; otherwise the definition's
        // wave count is used, at least 1.
        final int waveNumber = Math.max(0, waveIndex) + 1;
        final int waveTotal = totalWaves > 0 ? totalWaves : def != null ? Math.max(1, getWaveCount(def)) : 1;
        final RaidWaveDefinition wave = def != null ? getWave(def, waveIndex) : null;
        final String waveName = formatWaveDisplayName(wave, waveIndex);
        int waveProgress = 0;
        // Progress is the integer percent killed, capped at 100: initial 10 with 3 alive gives 70.
        // A negative alive count counts as 0 alive, and more alive than initial gives 0. With no
        // initial count, progress stays 0 and no division happens.
        if (waveInitialCount > 0) {
            final int killed = Math.max(0, waveInitialCount - Math.max(0, waveAliveCount));
            waveProgress = Math.min(100, (killed * 100) / waveInitialCount);
        }

        // Placeholders are replaced as literal text in this order. "{wave}" does not match inside
        // "{wave_total}" or "{wave_name}", because its closing brace comes where those have an
        // underscore.
        return messageTemplate
            .replace("{raid}", displayName)
            .replace("{location}", location)
            .replace("{title}", title)
            .replace("{entity}", entity)
            .replace("{count}", Integer.toString(count))
            .replace("{level}", Integer.toString(Math.max(0, colonyRaidLevel)))
            .replace("{wave}", Integer.toString(waveNumber))
            .replace("{wave_total}", Integer.toString(waveTotal))
            .replace("{wave_name}", waveName)
            .replace("{wave_progress}", Integer.toString(waveProgress));
    }

    /**
     * End messages carry no level, count or plan, so {entity} shows the composition summary and
     * {count} and {level} read 0.
     */
    public static String formatRaidEndMessage(RaidTypeDefinition def, String template, String raidName, String locationLabel) {
        return formatRaidMessage(def, template, raidName, locationLabel, 0, 0, null);
    }

    /** Weighted random pick among eligible raids, evaluated at the night start tick. */
    public static synchronized RaidTypeDefinition pickRandomEligible(RandomSource random, int colonyRaidLevel) {
        // At tick 13000, night_only and both raids pass the time check, day_only raids never do,
        // and custom raids pass only when their window covers 13000.
        return pickRandomEligible(random, colonyRaidLevel, NIGHT_START_TICK);
    }

    public static synchronized RaidTypeDefinition pickRandomEligible(RandomSource random, int colonyRaidLevel, long timeOfDay) {
        ensureLoaded();

        final List<RaidTypeDefinition> eligible = new ArrayList<>();
        long totalWeight = 0;
        for (RaidTypeDefinition def : RAID_TYPES.values()) {
            if (!isEligibleForColony(def, colonyRaidLevel, timeOfDay))
                continue;

            // Weights below 1 count as 1, matching normalize. Example: eligible weights 3 and 5
            // give a total of 8; rolls 0-2 pick the first and 3-7 the second. Summing into a long
            // keeps many large weights from overflowing.
            totalWeight += Math.max(1, def.weight);
            eligible.add(def);
        }

        if (eligible.isEmpty())
            return null;

        final long roll = nextWeightedRoll(random, totalWeight);
        long current = 0L;
        for (RaidTypeDefinition def : eligible) {
            current += Math.max(1, def.weight);
            if (roll < current)
                return def;
        }

        // Reached only if no cumulative bound exceeds the roll; in that case it returns the last
        // candidate rather than null.
        return eligible.get(eligible.size() - 1);
    }

    /** Uniform random value in [0, bound), also for bounds beyond the int range. */
    private static long nextWeightedRoll(RandomSource random, long bound) {
        // Bounds that fit in an int use nextInt directly. Here the bound is at least 1, because
        // each eligible raid adds at least 1.
        if (bound <= Integer.MAX_VALUE) {
            return random.nextInt((int) bound);
        }

        while (true) {
            // The unsigned shift drops the sign bit, giving a uniform non-negative 63-bit value.
            // If bits falls in the last incomplete block of size bound, then bits - value + bound
            // - 1 overflows and turns negative. Such draws are rejected and retried so every
            // remainder is equally likely.
            final long bits = random.nextLong() >>> 1;
            final long value = bits % bound;
            if (bits + (bound - 1L) - value >= 0L) {
                return value;
            }
        }
    }

    /**
     * True only for ids that parse as a resource location and are registered in the built-in
     * entity type registry. Malformed ids return false instead of throwing.
     */
    public static boolean isEntityTypeValid(String entityId) {
        final ResourceLocation rl = ResourceLocation.tryParse(entityId);
        if (rl == null)
            return false;
        return BuiltInRegistries.ENTITY_TYPE.containsKey(rl);
    }

    private static boolean loadFromDisk() {
        // The legacy migration step runs on every load, including reloads, before the file is
        // tested for existence.
        LegacyConfigMigration.migrateRaidConfig(CustomRaidsMod.MOD_ID);
        try {
            // A missing file is recreated: on the first load from the built-in defaults, on later
            // reloads from the current in-memory types. Readability then depends on whether that
            // write succeeded.
            if (Files.notExists(RAID_FILE)) {
                if (!loaded)
                    createDefaults();
                return saveToDisk(RAID_TYPES);
            }

            // Entries parse into a separate map, which replaces RAID_TYPES only after the whole
            // file passes, so one bad entry keeps the previous set intact.
            final Map<String, RaidTypeDefinition> parsed = new LinkedHashMap<>();
            try (Reader reader = Files.newBufferedReader(RAID_FILE)) {
                // Gson returns null for an empty file, which is reported here as a syntax error.
                final RaidFileData data = GSON.fromJson(reader, RaidFileData.class);
                if (data == null || data.raidTypes == null)
                    throw new JsonSyntaxException("Expected a raidTypes array");

                for (RaidTypeDefinition def : data.raidTypes) {
                    // Any entry without an id, or with maxColonyRaidLevel below the minimum,
                    // rejects the whole file rather than just that entry.
                    if (def == null || def.id == null || def.id.isBlank())
                        throw new JsonSyntaxException("Each raid type must have an id");
                    if (!def.hasValidColonyRaidLevelRange())
                        throw new JsonSyntaxException("Raid " + def.id + " has maxColonyRaidLevel below its minimum");
                    normalize(def);
                    // When two entries' ids normalize to the same key, the later definition is
                    // stored, in the position of the first.
                    parsed.put(def.id, def);
                }
            }

            RAID_TYPES.clear();
            RAID_TYPES.putAll(parsed);
            return true;
        } catch (IOException | JsonParseException ex) {
            LOGGER.error("Could not load {}. Fix the file and reload before editing raid types: {}", RAID_FILE, ex.getMessage());
            return false;
        }
    }

    /**
     * Serializes deep copies, so the written data does not share lists with live definitions.
     */
    private static boolean saveToDisk(Map<String, RaidTypeDefinition> raidTypes) {
        Path temporary = null;
        try {
            Files.createDirectories(RAID_FILE.getParent());
            final RaidFileData data = new RaidFileData();
            data.raidTypes = new ArrayList<>();
            for (RaidTypeDefinition def : raidTypes.values()) {
                data.raidTypes.add(copyDefinition(def));
            }

            // The temporary file is created beside the target and written completely before it
            // replaces the target, so the target never holds a half-written document.
            temporary = Files.createTempFile(RAID_FILE.getParent(), RAID_FILE.getFileName().toString(), ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary)) {
                writer.write(GSON.toJson(data));
            }
            // If the file system cannot perform an atomic move, Files.move throws, the save
            // reports false, and the old file stays in place.
            Files.move(temporary, RAID_FILE, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            LOGGER.error("Could not save dynamic raid type file: {}", ex.getMessage());
            return false;
        } finally {
            // After a successful move the temporary path no longer exists, so deleteIfExists does
            // nothing. After a failure it removes the partial file.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ex) {
                    LOGGER.warn("Could not remove temporary raid type file {}: {}", temporary, ex.getMessage());
                }
            }
        }
    }

    /**
     * Makes a deep copy in which command lists, waves and spawn entries are new objects.
     * allowDaySpawn and the legacy entityId, minSpawnCount and maxSpawnCount fields are not
     * copied, so the copy keeps the class defaults for them.
     */
    public static RaidTypeDefinition copyDefinition(RaidTypeDefinition def) {
        final RaidTypeDefinition copy = new RaidTypeDefinition();
        copy.id = def.id;
        copy.displayName = def.displayName;
        copy.chatMessage = def.chatMessage;
        copy.victoryMessage = def.victoryMessage;
        copy.defeatMessage = def.defeatMessage;
        copy.victoryCommands = copyStringList(def.victoryCommands);
        copy.defeatCommands = copyStringList(def.defeatCommands);
        copy.enabled = def.enabled;
        copy.spawnTimeMode = def.spawnTimeMode;
        copy.spawnTimeStart = def.spawnTimeStart;
        copy.spawnTimeEnd = def.spawnTimeEnd;
        copy.minColonyRaidLevel = def.minColonyRaidLevel;
        copy.maxColonyRaidLevel = def.maxColonyRaidLevel;
        copy.weight = def.weight;
        copy.minecoloniesRaidType = def.minecoloniesRaidType;
        copy.waves = new ArrayList<>();
        // ensureWaves runs on the source, so copying a definition with no waves also adds a first
        // wave to the source.
        ensureWaves(def);
        for (RaidWaveDefinition wave : def.waves) {
            copy.waves.add(copyWave(wave));
        }
        // Rebuilds the copy's root spawn list from its first wave instead of copying the source's
        // root list.
        syncRootSpawnEntriesFromWaves(copy);
        return copy;
    }

    /**
     * Copies every wave field and each spawn entry by value. A null spawn list on the source is
     * first replaced there with an empty one.
     */
    public static RaidWaveDefinition copyWave(RaidWaveDefinition wave) {
        final RaidWaveDefinition copy = new RaidWaveDefinition();
        copy.id = wave.id;
        copy.displayName = wave.displayName;
        copy.advanceMode = wave.advanceMode;
        copy.killPercent = wave.killPercent;
        copy.maxDurationSeconds = wave.maxDurationSeconds;
        copy.interWaveDelaySeconds = wave.interWaveDelaySeconds;
        copy.despawnRemainingOnNextWave = wave.despawnRemainingOnNextWave;
        copy.endMessage = wave.endMessage;
        copy.endCommands = copyStringList(wave.endCommands);
        copy.spawnEntries = new ArrayList<>();
        ensureWaveSpawnEntries(wave);
        for (RaidSpawnEntry entry : wave.spawnEntries) {
            final RaidSpawnEntry saved = new RaidSpawnEntry();
            saved.entityId = entry.entityId;
            saved.minCount = entry.minCount;
            saved.maxCount = entry.maxCount;
            copy.spawnEntries.add(saved);
        }
        return copy;
    }

    /**
     * Returns a new mutable list every time, with null input becoming an empty list.
     */
    private static List<String> copyStringList(List<String> source) {
        if (source == null || source.isEmpty())
            return new ArrayList<>();
        return new ArrayList<>(source);
    }

    /**
     * The built-in default is a single disabled zombie raid from colony level 25, with weight 5
     * and 2-4 spawns, so it is never eligible until enabled in the file.
     */
    private static void createDefaults() {
        RAID_TYPES.clear();
        addDefault("zombie_raid", "Zombie Raid", "A {raid} has begun near your colony!",
            "minecraft:zombie", false, 25, 5, 2, 4, "none");
    }

    /**
     * Sets only the legacy single-entity fields; normalize then turns them into a root spawn entry
     * and a first wave.
     */
    private static void addDefault(String id, String displayName, String chatMessage,
                                   String entityId, boolean enabled, int minLevel, int weight,
                                   int minSpawn, int maxSpawn, String minecoloniesRaidType) {
        final RaidTypeDefinition def = new RaidTypeDefinition();
        def.id = id;
        def.displayName = displayName;
        def.chatMessage = chatMessage;
        def.entityId = entityId;
        def.enabled = enabled;
        def.minColonyRaidLevel = minLevel;
        def.weight = weight;
        def.minSpawnCount = minSpawn;
        def.maxSpawnCount = maxSpawn;
        def.minecoloniesRaidType = minecoloniesRaidType;
        normalize(def);
        RAID_TYPES.put(def.id, def);
    }

    private static void normalize(RaidTypeDefinition def) {
        // Ordering matters below: the spawn mode is normalized before legacy migration. After this
        // method spawnTimeMode is never blank, so allowDaySpawn no longer affects it.
        def.id = normalizeId(def.id);
        // A blank display name is derived from the id, so "zombie_raid" becomes "Zombie Raid".
        def.displayName = def.displayName == null || def.displayName.isBlank() ? humanizeId(def.id) : def.displayName.trim();
        def.chatMessage = def.chatMessage == null || def.chatMessage.isBlank() ? "A {raid} has begun near your colony!" : def.chatMessage.trim();
        def.victoryMessage = def.victoryMessage == null || def.victoryMessage.isBlank() ? "{title} has been defeated!" : def.victoryMessage.trim();
        def.defeatMessage = def.defeatMessage == null || def.defeatMessage.isBlank() ? "{title} has breached your colony!" : def.defeatMessage.trim();
        def.minecoloniesRaidType = def.minecoloniesRaidType == null || def.minecoloniesRaidType.isBlank() ? "none" : def.minecoloniesRaidType.trim().toLowerCase(Locale.ROOT);
        def.minColonyRaidLevel = Math.max(0, def.minColonyRaidLevel);
        def.weight = Math.max(1, def.weight);
        def.spawnTimeMode = normalizeSpawnTimeMode(def);
        def.spawnTimeStart = clampWorldTimeTick(def.spawnTimeStart);
        def.spawnTimeEnd = clampWorldTimeTick(def.spawnTimeEnd);

        // The steps run in order. Legacy fields fill the root list when it is empty, and
        // ensureWaves builds wave 1 from it when no waves exist. Each wave is then normalized, and
        // finally the root list is rebuilt from the normalized first wave.
        migrateLegacyFields(def);
        ensureWaves(def);
        normalizeWaves(def);
        syncRootSpawnEntriesFromWaves(def);

        // Legacy fields are rewritten as derived values: the first root entry's entity, and min
        // and max totals over all waves that count only registered entity types.
        def.entityId = def.spawnEntries.isEmpty() ? "minecraft:zombie" : def.spawnEntries.get(0).entityId;
        def.minSpawnCount = getTotalMinSpawnCount(def);
        def.maxSpawnCount = getTotalMaxSpawnCount(def);
        normalizeCommandLists(def);
    }

    private static void normalizeCommandLists(RaidTypeDefinition def) {
        if (def.victoryCommands == null) {
            def.victoryCommands = new ArrayList<>();
        } else {
            def.victoryCommands = normalizeCommandList(def.victoryCommands);
        }
        if (def.defeatCommands == null) {
            def.defeatCommands = new ArrayList<>();
        } else {
            def.defeatCommands = normalizeCommandList(def.defeatCommands);
        }
    }

    /**
     * Drops null and blank lines and trims the rest, so [" say hi ", "", null] gives ["say hi"].
     */
    private static List<String> normalizeCommandList(List<String> commands) {
        final List<String> normalized = new ArrayList<>();
        for (String line : commands) {
            if (line == null)
                continue;
            final String trimmed = line.trim();
            if (!trimmed.isEmpty())
                normalized.add(trimmed);
        }
        return normalized;
    }

    public static List<String> parseMultilineCommands(String text) {
        final List<String> commands = new ArrayList<>();
        if (text == null || text.isBlank())
            return commands;
        // \R matches any line break, including \r\n, so text with either style splits the same
        // way. formatMultilineCommands joins with \n for the reverse direction.
        for (String line : text.split("\\R")) {
            final String trimmed = line.trim();
            if (!trimmed.isEmpty())
                commands.add(trimmed);
        }
        return commands;
    }

    public static String formatMultilineCommands(List<String> commands) {
        if (commands == null || commands.isEmpty())
            return "";
        return String.join("\n", commands);
    }

    public static void cycleAdvanceMode(RaidWaveDefinition wave) {
        if (wave == null)
            return;
        // The cycle runs all_defeated, percent_killed, timeout, any, then back. An unknown stored
        // mode normalizes to all_defeated and advances to percent_killed.
        wave.advanceMode = switch (normalizeAdvanceMode(wave)) {
            case ADVANCE_ALL_DEFEATED -> ADVANCE_PERCENT_KILLED;
            case ADVANCE_PERCENT_KILLED -> ADVANCE_TIMEOUT;
            case ADVANCE_TIMEOUT -> ADVANCE_ANY;
            default -> ADVANCE_ALL_DEFEATED;
        };
    }

    public static String formatAdvanceModeLabel(RaidWaveDefinition wave) {
        return switch (normalizeAdvanceMode(wave)) {
            case ADVANCE_PERCENT_KILLED -> "Advance: % killed";
            case ADVANCE_TIMEOUT -> "Advance: Timeout";
            case ADVANCE_ANY -> "Advance: Any condition";
            default -> "Advance: All defeated";
        };
    }

    /**
     * The kill-percent input applies to percent_killed and any, while showsMaxDurationField covers
     * timeout and any, so in any mode both inputs show.
     */
    public static boolean showsKillPercentField(RaidWaveDefinition wave) {
        if (wave == null)
            return false;
        final String mode = normalizeAdvanceMode(wave);
        return ADVANCE_PERCENT_KILLED.equals(mode) || ADVANCE_ANY.equals(mode);
    }

    public static boolean showsMaxDurationField(RaidWaveDefinition wave) {
        if (wave == null)
            return false;
        final String mode = normalizeAdvanceMode(wave);
        return ADVANCE_TIMEOUT.equals(mode) || ADVANCE_ANY.equals(mode);
    }

    public static String formatDespawnRemainingLabel(RaidWaveDefinition wave) {
        return wave != null && wave.despawnRemainingOnNextWave ? "Despawn stragglers: On" : "Despawn stragglers: Off";
    }

    /**
     * Normalized as index 0, so the wave id becomes "wave_1" and its single entry is zombie 1-2.
     */
    public static RaidWaveDefinition createDefaultWave() {
        final RaidWaveDefinition wave = new RaidWaveDefinition();
        wave.spawnEntries = new ArrayList<>();
        wave.spawnEntries.add(createSpawnEntry("minecraft:zombie", 1, 2));
        normalizeWave(wave, 0);
        return wave;
    }

    /**
     * Builds a wave only when the list is empty, copying the root spawn list (after legacy
     * migration) entry by entry into a new first wave. Existing waves are left as they are.
     */
    private static void ensureWaves(RaidTypeDefinition def) {
        if (def.waves == null)
            def.waves = new ArrayList<>();
        if (def.waves.isEmpty()) {
            migrateLegacyFields(def);
            ensureSpawnEntries(def);
            normalizeSpawnEntries(def);
            final RaidWaveDefinition wave = new RaidWaveDefinition();
            wave.spawnEntries = new ArrayList<>();
            for (RaidSpawnEntry entry : def.spawnEntries) {
                final RaidSpawnEntry copy = new RaidSpawnEntry();
                copy.entityId = entry.entityId;
                copy.minCount = entry.minCount;
                copy.maxCount = entry.maxCount;
                wave.spawnEntries.add(copy);
            }
            normalizeWave(wave, 0);
            def.waves.add(wave);
        }
    }

    private static void normalizeWaves(RaidTypeDefinition def) {
        final List<RaidWaveDefinition> normalized = new ArrayList<>();
        // Null waves are dropped, but generated ids use the original position, so [null, unnamed]
        // yields one wave with id "wave_2".
        for (int i = 0; i < def.waves.size(); i++) {
            final RaidWaveDefinition wave = def.waves.get(i);
            if (wave == null)
                continue;
            normalizeWave(wave, i);
            normalized.add(wave);
        }
        // A definition whose waves were all null still ends with one default zombie wave.
        if (normalized.isEmpty())
            normalized.add(createDefaultWave());
        def.waves = normalized;
    }

    private static void normalizeWave(RaidWaveDefinition wave, int waveIndex) {
        // Blank ids get a 1-based default. Given ids are trimmed, lowercased and have spaces
        // turned into underscores, so " Boss Wave" becomes "boss_wave".
        if (wave.id == null || wave.id.isBlank()) {
            wave.id = "wave_" + (waveIndex + 1);
        } else {
            wave.id = wave.id.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        }
        wave.displayName = wave.displayName == null ? "" : wave.displayName.trim();
        wave.advanceMode = normalizeAdvanceMode(wave);
        // killPercent is clamped to 0..100, and negative durations and delays become 0.
        wave.killPercent = Mth.clamp(wave.killPercent, 0, 100);
        wave.maxDurationSeconds = Math.max(0, wave.maxDurationSeconds);
        wave.interWaveDelaySeconds = Math.max(0, wave.interWaveDelaySeconds);
        wave.endMessage = wave.endMessage == null ? "" : wave.endMessage.trim();
        wave.endCommands = normalizeCommandList(wave.endCommands == null ? List.of() : wave.endCommands);
        ensureWaveSpawnEntries(wave);
        normalizeWaveSpawnEntries(wave);
    }

    /**
     * After this call the root list mirrors the first wave, normalized by the same rules as wave
     * entries.
     */
    private static void syncRootSpawnEntriesFromWaves(RaidTypeDefinition def) {
        ensureWaves(def);
        def.spawnEntries = new ArrayList<>();
        final RaidWaveDefinition firstWave = def.waves.get(0);
        ensureWaveSpawnEntries(firstWave);
        for (RaidSpawnEntry entry : firstWave.spawnEntries) {
            final RaidSpawnEntry copy = new RaidSpawnEntry();
            copy.entityId = entry.entityId;
            copy.minCount = entry.minCount;
            copy.maxCount = entry.maxCount;
            def.spawnEntries.add(copy);
        }
        normalizeSpawnEntries(def);
    }

    private static void ensureWaveSpawnEntries(RaidWaveDefinition wave) {
        if (wave.spawnEntries == null)
            wave.spawnEntries = new ArrayList<>();
    }

    /**
     * Examples: min 3 gives 3; min 0 with max 4 gives 0; min 0 with max 0, or any negative min,
     * gives 1.
     */
    private static int resolveSpawnMinCount(RaidSpawnEntry entry) {
        if (entry.minCount > 0)
            return entry.minCount;
        if (entry.minCount == 0 && entry.maxCount > 0)
            return 0;
        return 1;
    }

    /**
     * A maximum below the resolved minimum is raised to it, so min 3 with max 1 gives 3-3, while
     * min 0 with max 4 stays 0-4.
     */
    private static int resolveSpawnMaxCount(RaidSpawnEntry entry, int resolvedMin) {
        int max = entry.maxCount;
        if (max < resolvedMin)
            max = resolvedMin;
        if (max <= 0)
            return resolvedMin == 0 ? 2 : Math.max(resolvedMin, 2);
        return max;
    }

    /**
     * Null entries are dropped, blank entity ids become minecraft:zombie, and other ids are
     * trimmed and lowercased. An empty result gets one zombie 1-2 entry, so every wave keeps at
     * least one entry.
     */
    private static void normalizeWaveSpawnEntries(RaidWaveDefinition wave) {
        final List<RaidSpawnEntry> normalized = new ArrayList<>();
        for (RaidSpawnEntry entry : wave.spawnEntries) {
            if (entry == null)
                continue;
            final RaidSpawnEntry copy = new RaidSpawnEntry();
            copy.entityId = entry.entityId == null || entry.entityId.isBlank() ? "minecraft:zombie" : entry.entityId.trim().toLowerCase(Locale.ROOT);
            copy.minCount = resolveSpawnMinCount(entry);
            copy.maxCount = resolveSpawnMaxCount(entry, copy.minCount);
            normalized.add(copy);
        }
        if (normalized.isEmpty()) {
            final RaidSpawnEntry fallback = new RaidSpawnEntry();
            fallback.entityId = "minecraft:zombie";
            fallback.minCount = 1;
            fallback.maxCount = 2;
            normalized.add(fallback);
        }
        wave.spawnEntries = normalized;
    }

    /**
     * Runs only when the root list is null or empty. Example: entityId " Minecraft:Husk " with
     * counts 0 and 0 becomes minecraft:husk 1-1, while counts 2 and 5 stay 2-5.
     */
    private static void migrateLegacyFields(RaidTypeDefinition def) {
        if (def.spawnEntries != null && !def.spawnEntries.isEmpty())
            return;

        def.spawnEntries = new ArrayList<>();
        final String legacyEntity = def.entityId == null || def.entityId.isBlank() ? "minecraft:zombie" : def.entityId.trim().toLowerCase(Locale.ROOT);
        int legacyMin = def.minSpawnCount <= 0 ? 1 : def.minSpawnCount;
        int legacyMax = def.maxSpawnCount <= 0 ? legacyMin : def.maxSpawnCount;
        final RaidSpawnEntry entry = new RaidSpawnEntry();
        entry.entityId = legacyEntity;
        entry.minCount = legacyMin;
        entry.maxCount = Math.max(legacyMin, legacyMax);
        def.spawnEntries.add(entry);
    }

    private static void ensureSpawnEntries(RaidTypeDefinition def) {
        if (def.spawnEntries == null)
            def.spawnEntries = new ArrayList<>();
    }

    /**
     * Applies the same entry rules as normalizeWaveSpawnEntries to the root list.
     */
    private static void normalizeSpawnEntries(RaidTypeDefinition def) {
        final List<RaidSpawnEntry> normalized = new ArrayList<>();
        for (RaidSpawnEntry entry : def.spawnEntries) {
            if (entry == null)
                continue;
            final RaidSpawnEntry copy = new RaidSpawnEntry();
            copy.entityId = entry.entityId == null || entry.entityId.isBlank() ? "minecraft:zombie" : entry.entityId.trim().toLowerCase(Locale.ROOT);
            copy.minCount = resolveSpawnMinCount(entry);
            copy.maxCount = resolveSpawnMaxCount(entry, copy.minCount);
            normalized.add(copy);
        }
        if (normalized.isEmpty()) {
            final RaidSpawnEntry fallback = new RaidSpawnEntry();
            fallback.entityId = "minecraft:zombie";
            fallback.minCount = 1;
            fallback.maxCount = 2;
            normalized.add(fallback);
        }
        def.spawnEntries = normalized;
    }

    /**
     * Wraps the entry in a throwaway definition so it goes through the shared normalization;
     * ("Minecraft:Skeleton", 0, 0) returns minecraft:skeleton 1-1.
     */
    public static RaidSpawnEntry createSpawnEntry(String entityId, int minCount, int maxCount) {
        final RaidSpawnEntry entry = new RaidSpawnEntry();
        entry.entityId = entityId;
        entry.minCount = minCount;
        entry.maxCount = maxCount;
        final RaidTypeDefinition wrapper = new RaidTypeDefinition();
        wrapper.spawnEntries = new ArrayList<>();
        wrapper.spawnEntries.add(entry);
        normalizeSpawnEntries(wrapper);
        return wrapper.spawnEntries.get(0);
    }

    /**
     * NFD decomposition followed by removal of combining marks strips accents, so "Café Raid"
     * becomes "cafe_raid". Only the space character is replaced; tabs inside the id are kept.
     */
    private static String normalizeId(String id) {
        return Normalizer.normalize(id, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .trim()
            .toLowerCase(Locale.ROOT)
            .replace(' ', '_');
    }

    /**
     * Underscores become spaces, and each word is capitalized with the rest lowercased, so
     * "BIG_raid" gives "Big Raid"; a blank id gives "Raid".
     */
    private static String humanizeId(String id) {
        final String cleaned = id == null ? "raid" : id.trim().replace('_', ' ');
        if (cleaned.isBlank())
            return "Raid";
        final String[] parts = cleaned.split("\\s+");
        final StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank())
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1)
                sb.append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    /**
     * Drops everything up to the first colon, so "minecraft:zombie" gives "zombie"; ids without a
     * colon are returned unchanged.
     */
    public static String shortEntityName(String entityId) {
        if (entityId == null || entityId.isBlank())
            return "unknown";
        final int colonIndex = entityId.indexOf(':');
        return colonIndex >= 0 ? entityId.substring(colonIndex + 1) : entityId;
    }

    /**
     * Shape of the JSON root: an object holding one raidTypes array. A missing array is rejected
     * on load.
     */
    private static class RaidFileData {
        List<RaidTypeDefinition> raidTypes;
    }

    public static class RaidSpawnEntry {
        /** Mob registry id, e.g. minecraft:zombie. */
        public String entityId;
        /** Minimum number of this mob type to spawn. */
        public int minCount = 1;
        /** Maximum number of this mob type to spawn. */
        public int maxCount = 1;
    }

    /**
     * One resolved spawn order: an entity id and how many of it to spawn.
     */
    public record SpawnInstruction(String entityId, int count) {
    }

    public static class RaidTypeDefinition {
        /** Normalized snake_case id, e.g. "zombie_raid". */
        public String id;
        /** Human-readable raid name; combined with the location in titles and messages. */
        public String displayName;
        /** Raid start message. Use {raid}, {location}, {title}, {entity} placeholders. */
        public String chatMessage;
        /**
         * normalize fills a blank value with "{title} has been defeated!", and a blank
         * defeatMessage with "{title} has breached your colony!".
         */
        public String victoryMessage;
        public String defeatMessage;
        /** Commands for a raid victory. */
        public List<String> victoryCommands = new ArrayList<>();
        /** Commands for a raid defeat. */
        public List<String> defeatCommands = new ArrayList<>();
        /** Ordered raid waves. Each wave has its own spawn table and advancement rules. */
        public List<RaidWaveDefinition> waves = new ArrayList<>();
        /** Legacy root spawn list, synced from the first wave. */
        public List<RaidSpawnEntry> spawnEntries = new ArrayList<>();
        /**
         * Legacy single-entity fields. normalize reads them when the root spawn list is empty and
         * afterwards rewrites them as values derived from the waves.
         */
        public String entityId;
        public int minSpawnCount = 1;
        public int maxSpawnCount = 2;
        /** Only enabled raids are eligible. */
        public boolean enabled = true;
        /**
         * Legacy when {@link #spawnTimeMode} is blank: false = {@link #SPAWN_NIGHT_ONLY},
         * true = {@link #SPAWN_BOTH}. Ignored when spawnTimeMode is set.
         */
        public boolean allowDaySpawn = false;
        /** One of: night_only, day_only, both, custom. Null/blank uses {@link #allowDaySpawn} (legacy). */
        public String spawnTimeMode;
        /** For {@link #SPAWN_CUSTOM}: start Minecraft world time tick (0-23999). */
        public int spawnTimeStart = 0;
        /** For {@link #SPAWN_CUSTOM}: end Minecraft world time tick (0-23999). */
        public int spawnTimeEnd = 12000;
        /** Minimum colony raid level required to spawn. */
        public int minColonyRaidLevel = 75;
        /** Optional inclusive upper colony raid-level bound; null means no maximum. */
        public Integer maxColonyRaidLevel;
        /** Weight for random selection among eligible raids. */
        public int weight = 5;
        /** MineColonies raid type; "none" by default. */
        public String minecoloniesRaidType = "none";

        /**
         * A negative minimum is treated as 0 here, so min -5 with max 0 is a valid range.
         */
        public boolean hasValidColonyRaidLevelRange() {
            return maxColonyRaidLevel == null || maxColonyRaidLevel >= Math.max(0, minColonyRaidLevel);
        }

        /**
         * Both bounds are inclusive: min 25 with max 50 accepts 25 and 50 and rejects 51.
         */
        public boolean matchesColonyRaidLevel(int level) {
            return level >= minColonyRaidLevel
                && (maxColonyRaidLevel == null || level <= maxColonyRaidLevel);
        }
    }

    public static class RaidWaveDefinition {
        /**
         * Normalized to lowercase with underscores, or set to "wave_N" from its 1-based position
         * when blank.
         */
        public String id;
        /**
         * Blank means formatWaveDisplayName shows "Wave N" instead.
         */
        public String displayName;
        /** Mobs to spawn when this wave starts. */
        public List<RaidSpawnEntry> spawnEntries = new ArrayList<>();
        /** all_defeated, percent_killed, timeout, or any. */
        public String advanceMode = ADVANCE_ALL_DEFEATED;
        /** Required kill percent for percent_killed/any modes. */
        public int killPercent = 0;
        /** Maximum wave duration in seconds for timeout/any modes. */
        public int maxDurationSeconds = 0;
        /** Delay after advancing before the next wave starts. */
        public int interWaveDelaySeconds = 5;
        /** If true, unkilled mobs from this wave are discarded when advancing. */
        public boolean despawnRemainingOnNextWave = false;
        /**
         * normalizeWave trims it and turns null into an empty string; endCommands is cleaned like
         * the raid command lists.
         */
        public String endMessage = "";
        public List<String> endCommands = new ArrayList<>();
    }
}
