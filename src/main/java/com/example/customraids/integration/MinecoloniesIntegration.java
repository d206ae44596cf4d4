/*
 * Reaches MineColonies only through reflection, and nearly every failure is caught and turned into
 * null, 0, -1, false or an empty list. Colony lookups fetch the API's colony manager again on each
 * call. Citizen targeting instead uses a nested holder whose methods are resolved once. The class
 * resolves a raid's colony and center, maps configured raid names to native spawn types, and
 * starts native raids through the colony's raider manager. It also picks a target citizen,
 * preferring guards, and decides whether to raid on a given night. Night counts come from this
 * mod's config, else from the MineColonies server config, else from fixed defaults.
 */
package com.example.customraids.integration;

import com.example.customraids.config.CustomRaidConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecoloniesIntegration {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Fallbacks used when the MineColonies night settings cannot be read or are not positive.
     */
    private static final int MC_DEFAULT_MIN_NIGHTS = 10;
    private static final int MC_DEFAULT_AVG_NIGHTS = 14;

    public static final String DEFAULT_CUSTOM_RAID_TYPE = "custom_raid";
    /**
     * Includes the custom type, which resolveNativeSpawnType maps to the barbarian raid.
     */
    public static final String[] DEFAULT_MINECOLONIES_RAID_TYPES = {
        DEFAULT_CUSTOM_RAID_TYPE,
        "amazon_raid",
        "barbarian_raid",
        "drowned_pirate_raid",
        "egyptian_raid",
        "norsemen_raid",
        "pirate_ground_raid",
        "pirate_raid"
    };

    /**
     * raidLevel is -1 when the colony's raid level could not be read.
     */
    public record RaidColony(int id, BlockPos center, int raidLevel) {}

    /**
     * A positive colonyId looks the colony up by id and requires a center. Otherwise the closest
     * colony is used only if the anchor lies inside it, and a missing center falls back to the
     * anchor.
     */
    public static RaidColony resolveRaidColony(Level level, BlockPos anchor, int colonyId) {
        try {
            boolean byId = colonyId > 0;
            Object colony = byId ? getColonyById(level, colonyId) : getClosestColony(level, anchor);
            if (colony == null) {
                return null;
            }

            Class<?> colonyClass = colony.getClass();
            if (!byId
                    && !Boolean.TRUE.equals(colonyClass.getMethod("isCoordInColony", Level.class, BlockPos.class).invoke(colony, level, anchor))) {
                return null;
            }

            int id = (int) colonyClass.getMethod("getID").invoke(colony);
            BlockPos center = (BlockPos) colonyClass.getMethod("getCenter").invoke(colony);
            if (id <= 0 || (byId && center == null)) {
                return null;
            }
            return new RaidColony(id, center != null ? center : anchor, getColonyRaidLevel(colony));
        } catch (Exception e) {
            LOGGER.debug("Could not resolve raid colony: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Returns the id of the single colony whose center equals the given position. It returns 0
     * when none match, when two or more match, or when reflection fails.
     */
    public static int findColonyIdByCenter(Level level, BlockPos center) {
        try {
            Object colonyManager = getColonyManager(level);
            if (colonyManager == null) {
                return 0;
            }
            Method getColonies = colonyManager.getClass().getMethod("getColonies", Level.class);
            @SuppressWarnings("unchecked")
            List<Object> colonies = (List<Object>) getColonies.invoke(colonyManager, level);
            int id = 0;
            for (Object colony : colonies) {
                Class<?> colonyClass = colony.getClass();
                if (!center.equals(colonyClass.getMethod("getCenter").invoke(colony))) {
                    continue;
                }
                // A second match means the center is ambiguous. For example, two colonies centered
                // at the same block give 0 rather than either id.
                if (id != 0) {
                    return 0;
                }
                id = (int) colonyClass.getMethod("getID").invoke(colony);
            }
            // Clamps a negative id to 0.
            return Math.max(0, id);
        } catch (Exception e) {
            LOGGER.debug("Could not recover raid colony at {}: {}", center, e.getMessage());
            return 0;
        }
    }

    /**
     * Checks only the closest colony, so a player inside a different colony still yields false.
     */
    public static boolean isPlayerInsideClosestColony(Level level, BlockPos playerPos) {
        try {
            Object colony = getClosestColony(level, playerPos);
            if (colony == null) {
                return false;
            }
            Method isCoordInColony = colony.getClass().getMethod("isCoordInColony", Level.class, BlockPos.class);
            Object inside = isCoordInColony.invoke(colony, level, playerPos);
            return Boolean.TRUE.equals(inside);
        } catch (Exception e) {
            LOGGER.debug("Could not validate colony membership: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Matching is trimmed and case-insensitive, e.g. " Pirate_Ground_Raid " gives "pirate_raid".
     * Unknown names give null.
     */
    public static String resolveNativeSpawnType(String configuredType) {
        if (configuredType == null) {
            return null;
        }
        return switch (configuredType.trim().toLowerCase(Locale.ROOT)) {
            case DEFAULT_CUSTOM_RAID_TYPE, "barbarian_raid" -> "barbarian_raid";
            case "pirate_ground_raid", "pirate_raid" -> "pirate_raid";
            case "amazon_raid" -> "amazon_raid";
            case "drowned_pirate_raid" -> "drowned_pirate_raid";
            case "egyptian_raid" -> "egyptian_raid";
            case "norsemen_raid" -> "norsemen_raid";
            default -> null;
        };
    }

    /**
     * Returns false for an unsupported type, a missing colony or raider manager, a non-success
     * result, or any reflection failure. raiderAmount may be null and is passed through as an
     * Integer.
     */
    public static boolean triggerNativeRaid(Level level, int colonyId, BlockPos raidSpawnAnchor,
                                           String raidType, Integer raiderAmount) {
        String spawnType = resolveNativeSpawnType(raidType);
        if (spawnType == null) {
            LOGGER.warn("Skipping unsupported native MineColonies raid type: {}", raidType);
            return false;
        }

        try {
            Object colony = getColonyById(level, colonyId);
            if (colony == null) {
                return false;
            }

            Method getCenter = colony.getClass().getMethod("getCenter");
            BlockPos center = (BlockPos) getCenter.invoke(colony);

            Method getRaiderManager = colony.getClass().getMethod("getRaiderManager");
            Object raiderManager = getRaiderManager.invoke(colony);
            if (raiderManager == null) {
                return false;
            }

            Class<?> raidSettingsClass = Class.forName("com.minecolonies.api.colony.managers.interfaces.IRaiderManager$RaidSettings");
            Constructor<?> ctor = raidSettingsClass.getConstructor(boolean.class, String.class, boolean.class, Integer.class, BlockPos.class);
            // A null anchor falls back to the colony center.
            BlockPos effectiveAnchor = raidSpawnAnchor != null ? raidSpawnAnchor : center;
            Object settings = ctor.newInstance(true, spawnType, true, raiderAmount, effectiveAnchor);

            Method raiderEvent = raiderManager.getClass().getMethod("raiderEvent", raidSettingsClass);
            Object result = raiderEvent.invoke(raiderManager, settings);
            // Compares by string form, so any result whose toString is "SUCCESS" in any case
            // counts as success.
            boolean success = result != null && "SUCCESS".equalsIgnoreCase(String.valueOf(result));
            LOGGER.info("MineColonies raiderEvent type={} colony={} anchor={} result={} success={}",
                    spawnType, colonyId, effectiveAnchor, result, success);
            return success;
        } catch (Exception e) {
            LOGGER.warn("Could not trigger native MineColonies raid: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Returns -1 for a null colony, a missing raider manager, a non-Integer value or any
     * exception.
     */
    private static int getColonyRaidLevel(Object colony) {
        try {
            if (colony == null) {
                return -1;
            }
            Method getRaiderManager = colony.getClass().getMethod("getRaiderManager");
            Object raiderManager = getRaiderManager.invoke(colony);
            if (raiderManager == null) {
                return -1;
            }
            Method getColonyRaidLevel = raiderManager.getClass().getMethod("getColonyRaidLevel");
            Object value = getColonyRaidLevel.invoke(raiderManager);
            if (!(value instanceof Integer integerValue)) {
                return -1;
            }
            return integerValue;
        } catch (Exception e) {
            LOGGER.debug("Could not read colony raid level: {}", e.getMessage());
            return -1;
        }
    }

    public static int getColonyRaidLevelById(Level level, int colonyId) {
        try {
            return getColonyRaidLevel(getColonyById(level, colonyId));
        } catch (Exception e) {
            LOGGER.debug("Could not resolve colony by id {}: {}", colonyId, e.getMessage());
            return -1;
        }
    }

    /**
     * Colonies whose getID does not return an Integer are skipped; any failure yields an empty
     * list.
     */
    public static List<Integer> getAllColonyIds(Level level) {
        try {
            Object colonyManager = getColonyManager(level);
            if (colonyManager == null) {
                return List.of();
            }

            Method getColonies = colonyManager.getClass().getMethod("getColonies", Level.class);
            List<?> colonies = (List<?>) getColonies.invoke(colonyManager, level);
            ArrayList<Integer> ids = new ArrayList<>(colonies.size());
            for (Object colony : colonies) {
                Method getID = colony.getClass().getMethod("getID");
                Object value = getID.invoke(colony);
                if (value instanceof Integer id) {
                    ids.add(id);
                }
            }
            return ids;
        } catch (Exception e) {
            LOGGER.debug("Could not retrieve colony IDs: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Returns null when colonyId is not positive or the citizen reflection holder failed to
     * initialize.
     */
    public static LivingEntity findPreferredColonyTarget(Level level, int colonyId, BlockPos center,
                                                         Predicate<LivingEntity> eligible) {
        if (colonyId <= 0 || CitizenAccess.INSTANCE == null) {
            return null;
        }

        CitizenAccess api = CitizenAccess.INSTANCE;
        LivingEntity nearestGuard = null;
        LivingEntity nearestCitizen = null;
        double nearestGuardDistance = Double.MAX_VALUE;
        double nearestCitizenDistance = Double.MAX_VALUE;

        try {
            Object manager = api.getColonyManager.invoke(null);
            Object colony = api.getColonyByWorld.invoke(manager, colonyId, level);
            if (colony == null) {
                return null;
            }
            Object citizenManager = api.getCitizenManager.invoke(colony);
            // The 1x1x1 block box inflated by 160, 80 and 160 spans 321 blocks across and 161
            // blocks tall.
            AABB searchArea = new AABB(center).inflate(160.0, 80.0, 160.0);

            // Guards are preferred over other citizens; the nearest of each kind is tracked.
            for (Object citizen : (List<?>) api.getCitizens.invoke(citizenManager)) {
                Optional<?> entityRef = (Optional<?>) api.getEntity.invoke(citizen);
                if (!(entityRef.orElse(null) instanceof LivingEntity entity)
                        || !entity.isAlive()
                        || entity.level() != level
                        || !searchArea.intersects(entity.getBoundingBox())
                        || !eligible.test(entity)) {
                    continue;
                }

                // Squared distance to the horizontal middle of the center block, so it is compared
                // only, never square-rooted.
                double distance = entity.distanceToSqr(center.getX() + 0.5, center.getY(), center.getZ() + 0.5);
                Object job = api.getJob.invoke(citizen);
                if (job != null && Boolean.TRUE.equals(api.isGuard.invoke(job))) {
                    if (distance < nearestGuardDistance) {
                        nearestGuardDistance = distance;
                        nearestGuard = entity;
                    }
                } else if (distance < nearestCitizenDistance) {
                    nearestCitizenDistance = distance;
                    nearestCitizen = entity;
                }
            }
        } catch (ReflectiveOperationException e) {
            return null;
        }
        // The nearest eligible guard wins; otherwise the nearest other citizen, or null if none
        // passed the filter.
        return nearestGuard != null ? nearestGuard : nearestCitizen;
    }

    /**
     * Each method after the first is looked up on the declaring or return type of an earlier one,
     * so the whole chain resolves from three class names.
     */
    private static final class CitizenAccess {
        /**
         * Null when any lookup fails. The warning is then logged once, at class initialization.
         */
        private static final CitizenAccess INSTANCE = load();

        private final Method getColonyManager;
        private final Method getColonyByWorld;
        private final Method getCitizenManager;
        private final Method getCitizens;
        private final Method getEntity;
        private final Method getJob;
        private final Method isGuard;

        private CitizenAccess() throws ReflectiveOperationException {
            getColonyManager = Class.forName("com.minecolonies.api.colony.IColonyManager").getMethod("getInstance");
            getColonyByWorld = getColonyManager.getDeclaringClass().getMethod("getColonyByWorld", int.class, Level.class);
            getCitizenManager = Class.forName("com.minecolonies.api.colony.IColony").getMethod("getCitizenManager");
            getCitizens = getCitizenManager.getReturnType().getMethod("getCitizens");
            getEntity = Class.forName("com.minecolonies.api.colony.ICitizenData").getMethod("getEntity");
            getJob = getEntity.getDeclaringClass().getMethod("getJob");
            isGuard = getJob.getReturnType().getMethod("isGuard");
        }

        private static CitizenAccess load() {
            try {
                return new CitizenAccess();
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("Could not initialize MineColonies citizen targeting", e);
                return null;
            }
        }
    }

    /**
     * Index 0 of the pair read from MineColonies holds the minimum, and index 1 the average.
     */
    public static int getMinimumNightsBetweenRaidsFromMc() {
        int[] config = readMcNightConfig();
        return config != null ? config[0] : MC_DEFAULT_MIN_NIGHTS;
    }

    public static int getAverageNightsBetweenRaidsFromMc() {
        int[] config = readMcNightConfig();
        return config != null ? config[1] : MC_DEFAULT_AVG_NIGHTS;
    }

    /**
     * A configured value below 1 defers to MineColonies.
     */
    public static int resolveMinimumNightsBetweenRaids() {
        int configured = CustomRaidConfig.MINIMUM_NIGHTS_BETWEEN_RAIDS.get();
        return configured >= 1 ? configured : getMinimumNightsBetweenRaidsFromMc();
    }

    public static int resolveAverageNightsBetweenRaids(int resolvedMinimum) {
        int configured = CustomRaidConfig.AVERAGE_NIGHTS_BETWEEN_RAIDS.get();
        int average = configured >= 1 ? configured : getAverageNightsBetweenRaidsFromMc();
        // Forces the average above the minimum, e.g. minimum 10 and average 8 give 11, so average
        // minus minimum is at least 1.
        return Math.max(resolvedMinimum + 1, average);
    }

    /**
     * With minimum 10 and average 14: 9 nights gives false, 17 or more gives true, and 10 to 16
     * each raid with chance 1/4.
     */
    public static boolean shouldRaidThisNight(int nightsSinceLastRaid, RandomSource random) {
        int minimum = resolveMinimumNightsBetweenRaids();
        int average = resolveAverageNightsBetweenRaids(minimum);

        if (nightsSinceLastRaid < minimum) {
            return false;
        }

        if (nightsSinceLastRaid > average + 2) {
            return true;
        }

        int divisor = average - minimum;
        if (divisor <= 0) {
            return true;
        }

        // The per-night chance is 1/(average - minimum) within the window.
        return random.nextDouble() < (1.0 / divisor);
    }

    /**
     * Returns null unless both values read as positive, so both getters fall back to their
     * defaults together.
     */
    private static int[] readMcNightConfig() {
        try {
            Class<?> mineColoniesClass = Class.forName("com.minecolonies.core.MineColonies");
            Method getConfig = mineColoniesClass.getMethod("getConfig");
            Object config = getConfig.invoke(null);
            if (config == null) {
                return null;
            }

            Method getServer = config.getClass().getMethod("getServer");
            Object serverConfig = getServer.invoke(config);
            if (serverConfig == null) {
                return null;
            }

            int minimum = readConfigIntValue(serverConfig, "minimumNumberOfNightsBetweenRaids");
            int average = readConfigIntValue(serverConfig, "averageNumberOfNightsBetweenRaids");
            if (minimum <= 0 || average <= 0) {
                return null;
            }

            return new int[]{minimum, average};
        } catch (Exception e) {
            LOGGER.debug("Could not read MineColonies night raid config: {}", e.getMessage());
            return null;
        }
    }

    /**
     * getField finds only public fields. Returns -1 when the holder is null or its get() value is
     * not an Integer.
     */
    private static int readConfigIntValue(Object serverConfig, String fieldName) throws Exception {
        Field field = serverConfig.getClass().getField(fieldName);
        Object valueHolder = field.get(serverConfig);
        if (valueHolder == null) {
            return -1;
        }

        Method get = valueHolder.getClass().getMethod("get");
        Object value = get.invoke(valueHolder);
        if (value instanceof Integer integerValue) {
            return integerValue;
        }
        return -1;
    }

    private static Object getClosestColony(Level level, BlockPos nearPos) throws Exception {
        Object colonyManager = getColonyManager(level);
        if (colonyManager == null) {
            return null;
        }
        Method getClosestColony = colonyManager.getClass().getMethod("getClosestColony", Level.class, BlockPos.class);
        return getClosestColony.invoke(colonyManager, level, nearPos);
    }

    private static Object getColonyById(Level level, int colonyId) throws Exception {
        Object colonyManager = getColonyManager(level);
        if (colonyManager == null) {
            return null;
        }
        Method getColonyByWorld = colonyManager.getClass().getMethod("getColonyByWorld", int.class, Level.class);
        return getColonyByWorld.invoke(colonyManager, colonyId, level);
    }

    private static Object getColonyManager(Level level) throws Exception {
        Class<?> apiClass = Class.forName("com.minecolonies.api.IMinecoloniesAPI");
        Method getInstance = apiClass.getMethod("getInstance");
        Object api = getInstance.invoke(null);
        Method getColonyManager = apiClass.getMethod("getColonyManager");
        return getColonyManager.invoke(api);
    }
}
