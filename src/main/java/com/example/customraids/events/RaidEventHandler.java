/*
 * Runs custom colony raids on a NeoForge server. On every 20th server tick, it advances each
 * active raid through its waves, steers raid mobs toward the colony, and keeps a boss bar shown to
 * nearby players. When raids are enabled, it also decides whether to start a new raid, either from
 * day-time windows or from a random chance with a cooldown. Scheduled raids and the operator
 * commands registered here both start raids through runRaidFlow, which picks a raid type, finds a
 * spawn point outside the colony and spawns the first wave. Active raids live in static maps keyed
 * by bar id and by member UUID, and each spawned entity carries a versioned attachment naming its
 * raid. Raid state is written to saved data whenever it is marked dirty, but only after a restore
 * on server start has succeeded.
 */
package com.example.customraids.events;

import com.example.customraids.CustomRaidsMod;
import com.example.customraids.config.CustomRaidConfig;
import com.example.customraids.config.DynamicRaidTypeManager;
import com.example.customraids.config.RaidCommandExecutor;
import com.example.customraids.integration.MinecoloniesIntegration;
import com.google.gson.Gson;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RaidEventHandler {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Turns the raid's definition into a JSON string for the snapshot and parses it back on
	 * restore, so a running raid keeps the definition it started with.
	 */
	private static final Gson RAID_SNAPSHOT_JSON = new Gson();
	/**
	 * Counts every post-tick event. Only every 20th tick runs raid logic; the other ticks only
	 * flush dirty snapshots.
	 */
	private static int tickCounter = 0;
	/**
	 * Game time before which the legacy timer does not try another raid. runRaidFlow sets it to
	 * now plus cooldown seconds times 20, and a forced raid resets it to 0.
	 */
	private static long nextRaidAllowedGameTime = 0;
	/**
	 * Nights the MineColonies timing path has counted since its last successful scheduled raid.
	 * The count is handed to shouldRaidThisNight and reset to 0 only when a scheduled raid
	 * succeeds.
	 */
	private static int nightsSinceLastCustomRaid = 0;
	/**
	 * Day index on which the nightfall window last fired, or -1 for never. Comparing it with the
	 * current day keeps that window to one firing per day.
	 */
	private static long lastNightfallDay = -1;
	private static long lastDaySpawnCheckDay = -1;
	/**
	 * Last world day time seen by the MineColonies timing path, or -1 before the first check. It
	 * tells a forward step of the clock apart from a first call, a standstill or a backward jump.
	 */
	private static long lastObservedDayTime = -1;
	/**
	 * Last day each custom window start tick fired, keyed by its start tick. A missing key is read
	 * as -1.
	 */
	private static final Map<Integer, Long> lastCustomSpawnCheckDayByStart = new HashMap<>();
	/**
	 * Width of every spawn window in ticks. Checks run every 20 ticks, so a forward clock lands
	 * inside a window several times; the per-day guard keeps only the first hit.
	 */
	private static final long SPAWN_CHECK_WINDOW_TICKS = 100;

	/**
	 * In-memory bar ids are not saved. Restored raids draw fresh ids from this counter, which
	 * restarts at 1 when the server stops.
	 */
	private static int nextCustomRaidBarId = 1;
	/**
	 * Active raids keyed by bar id. The LinkedHashMap keeps start order, which is the order raids
	 * are ticked and written to snapshots.
	 */
	private static final Map<Integer, ActiveCustomRaidBar> ACTIVE_CUSTOM_RAID_BARS = new LinkedHashMap<>();
	/**
	 * Reverse index from a spawned entity's UUID to its raid. It is used to end membership on
	 * death or discard and to decide whether a marked entity that joins a level may stay.
	 */
	private static final Map<UUID, ActiveCustomRaidBar> RAID_BY_MEMBER = new HashMap<>();
	/**
	 * Marked entities that joined a server level since the last tick. They are checked and cleared
	 * by reconcileJoinedRaidMembers at the start of the next tick.
	 */
	private static final List<Entity> JOINED_RAID_MEMBERS = new ArrayList<>();
	private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister
			.create(NeoForgeRegistries.ATTACHMENT_TYPES, CustomRaidsMod.MOD_ID);
	/**
	 * Per-entity attachment holding a version number and the owning raid's UUID. Because it is
	 * serialized through the CompoundTag codec, the mark is saved with the entity and survives
	 * chunk unloads and restarts.
	 */
	private static final Supplier<AttachmentType<CompoundTag>> RAID_MEMBER = ATTACHMENTS.register(
			"raid_member", () -> AttachmentType.builder(CompoundTag::new).serialize(CompoundTag.CODEC).build());
	/**
	 * Marks carrying any other version read as unmarked in getRaidMemberUuid.
	 */
	private static final int RAID_MEMBER_VERSION = 1;
	/**
	 * Handle to the saved raid list. It is set on server start and nulled on server stop.
	 */
	private static RaidSavedData raidSavedData;
	/**
	 * Becomes true only after a successful restore. Until then nothing is published and joined
	 * marked entities are not discarded, so a failed restore leaves the saved raids and marked
	 * mobs untouched.
	 */
	private static boolean raidSnapshotsRestored;
	/**
	 * Set whenever raid state changes. publishRaidSnapshots writes only when both this flag and
	 * the restored flag are true, then clears this one.
	 */
	private static boolean raidSnapshotsDirty;

	/**
	 * Registers the attachment type on the mod event bus and every server-side listener on the
	 * NeoForge game bus. RAID_MEMBER can only resolve after the attachment register has been added
	 * to the mod bus.
	 */
	public static void register(IEventBus modEventBus) {
		ATTACHMENTS.register(modEventBus);
		NeoForge.EVENT_BUS.addListener(RaidEventHandler::onServerTick);
		NeoForge.EVENT_BUS.addListener(RaidEventHandler::onServerStarted);
		NeoForge.EVENT_BUS.addListener(RaidEventHandler::onServerStopping);
		NeoForge.EVENT_BUS.addListener(RaidEventHandler::onServerStopped);
		NeoForge.EVENT_BUS.addListener(RaidEventHandler::onRaidEntityJoin);
		NeoForge.EVENT_BUS.addListener(RaidEventHandler::onRaidEntityLeave);
		NeoForge.EVENT_BUS.addListener(RaidEventHandler::onRegisterCommands);
	}

	// ---- Tick / Wave Logic ----

	public static void onServerTick(ServerTickEvent.Post event) {
		// Nothing runs until the overworld exists. Scheduling reads its day time, even though
		// raids themselves can live in any level.
		if (event.getServer().overworld() == null)
			return;
		// Reconciliation runs on every tick, not only every 20th, so stray marked entities are
		// discarded right after they load.
		reconcileJoinedRaidMembers(event.getServer());

		// For example, ticks 20, 40 and 60 reach the raid logic; ticks 1 to 19 only publish
		// pending snapshots and return.
		if (++tickCounter % 20 != 0) {
			publishRaidSnapshots();
			return;
		}

		ServerLevel world = event.getServer().overworld();
		// Active raids are advanced before the enable check, so raids already running still
		// progress and finish when new raids are turned off.
		tickActiveCustomRaidBars(event.getServer());

		if (!CustomRaidConfig.ENABLE_CUSTOM_RAIDS.get()) {
			publishRaidSnapshots();
			return;
		}

		// A config flag picks between day-window scheduling driven by MineColonies and the legacy
		// random-chance timer.
		if (CustomRaidConfig.USE_MINECOLONIES_RAID_TIMING.get()) {
			tryMinecoloniesScheduledRaids(world);
		} else {
			tryLegacyTimedRaid(world);
		}
		publishRaidSnapshots();
	}

	/**
	 * Restoration waits for server start because saved dimension keys must resolve to loaded
	 * levels.
	 */
	private static void onServerStarted(ServerStartedEvent event) {
		restoreRaidSnapshots(event.getServer());
	}

	/**
	 * Forces one final write of the current raid list, even if nothing changed since the last
	 * publish.
	 */
	private static void onServerStopping(ServerStoppingEvent event) {
		raidSnapshotsDirty = true;
		publishRaidSnapshots();
	}

	/**
	 * Resets every static field so the next server started in this process begins with empty maps
	 * and default timers. Boss bars are hidden and emptied, but raid entities are left in the
	 * world with their marks.
	 */
	private static void onServerStopped(ServerStoppedEvent event) {
		ACTIVE_CUSTOM_RAID_BARS.values().forEach(RaidEventHandler::closeBossBar);
		ACTIVE_CUSTOM_RAID_BARS.clear();
		RAID_BY_MEMBER.clear();
		JOINED_RAID_MEMBERS.clear();
		raidSavedData = null;
		raidSnapshotsRestored = false;
		raidSnapshotsDirty = false;
		tickCounter = 0;
		nextRaidAllowedGameTime = 0;
		nightsSinceLastCustomRaid = 0;
		lastNightfallDay = -1;
		lastDaySpawnCheckDay = -1;
		lastObservedDayTime = -1;
		lastCustomSpawnCheckDayByStart.clear();
		nextCustomRaidBarId = 1;
	}

	private static void onRaidEntityLeave(EntityLeaveLevelEvent event) {
		Entity entity = event.getEntity();
		// Only kills and discards end membership here. Unloads and dimension changes keep the UUID
		// tracked, so a mob in an unloaded chunk still counts as alive and can be found in another
		// level when it is cleaned up.
		if (!(event.getLevel() instanceof ServerLevel level)
				|| entity.getRemovalReason() != Entity.RemovalReason.KILLED
						&& entity.getRemovalReason() != Entity.RemovalReason.DISCARDED)
			return;
		// A member is dropped only when the index points to a raid on the same server whose UUID
		// matches the entity's own mark. This keeps an unrelated entity that happens to share the
		// UUID from removing a member.
		UUID id = entity.getUUID();
		ActiveCustomRaidBar active = RAID_BY_MEMBER.get(id);
		if (active != null && active.level.getServer() == level.getServer()
				&& active.raidUuid.equals(getRaidMemberUuid(entity))) {
			RAID_BY_MEMBER.remove(id);
			active.livingWaveCombatMobs.remove(id);
			active.entityUuids.remove(id);
			active.retainedEntityUuids.remove(id);
			active.behaviorCycleStartTime.remove(id);
			// Removal from the member sets changes the saved snapshot, so it is marked for the
			// next publish.
			raidSnapshotsDirty = true;
		}
	}

	/**
	 * Only entities that carry a current-version raid mark are queued. Whether they may stay is
	 * decided later, in reconcileJoinedRaidMembers on the next server tick.
	 */
	private static void onRaidEntityJoin(EntityJoinLevelEvent event) {
		if (event.getLevel() instanceof ServerLevel && getRaidMemberUuid(event.getEntity()) != null)
			JOINED_RAID_MEMBERS.add(event.getEntity());
	}

	/**
	 * Discards each queued marked entity that no active raid claims under the same raid UUID, for
	 * example a mob whose raid expired while its chunk was unloaded. Before a successful restore,
	 * the queue is simply dropped so nothing is discarded.
	 */
	private static void reconcileJoinedRaidMembers(MinecraftServer server) {
		if (!raidSnapshotsRestored || JOINED_RAID_MEMBERS.isEmpty()) {
			JOINED_RAID_MEMBERS.clear();
			return;
		}
		// The queue is copied and cleared before the loop, so entities that join during this pass
		// are queued fresh for the next tick.
		List<Entity> joined = List.copyOf(JOINED_RAID_MEMBERS);
		JOINED_RAID_MEMBERS.clear();
		for (Entity entity : joined) {
			// Skips entities already removed, or those that now sit in a level of a different
			// server.
			if (!(entity.level() instanceof ServerLevel level)
					|| level.getServer() != server || entity.isRemoved())
				continue;
			UUID owner = getRaidMemberUuid(entity);
			ActiveCustomRaidBar active = RAID_BY_MEMBER.get(entity.getUUID());
			// The entity stays only when the member index maps its UUID to a raid whose UUID
			// equals the entity's mark; every other marked entity is discarded.
			if (owner == null || active != null && owner.equals(active.raidUuid))
				continue;
			entity.discard();
		}
	}

	/**
	 * Returns the raid UUID only when the mark has the current version and a raidUuid field. A
	 * missing attachment, an older version or a missing field all give null, meaning "not a raid
	 * member".
	 */
	private static UUID getRaidMemberUuid(Entity entity) {
		CompoundTag mark = entity.getExistingDataOrNull(RAID_MEMBER);
		return mark != null && mark.contains("version", Tag.TAG_INT)
				&& mark.getInt("version") == RAID_MEMBER_VERSION && mark.hasUUID("raidUuid")
						? mark.getUUID("raidUuid") : null;
	}

	/**
	 * Writes a fresh mark and replaces any earlier one, so an entity belongs to at most one raid
	 * at a time.
	 */
	private static void markRaidMember(Entity entity, UUID raidUuid) {
		CompoundTag mark = new CompoundTag();
		mark.putInt("version", RAID_MEMBER_VERSION);
		mark.putUUID("raidUuid", raidUuid);
		entity.setData(RAID_MEMBER, mark);
	}

	/**
	 * Decides once per check whether a scheduled raid attempt is due. Nightfall, the day check and
	 * custom start ticks each fire at most once per day. If any window fires, the attempt passes
	 * the MineColonies night roll, a time-of-day eligibility check and colony selection before
	 * runRaidFlow is called.
	 */
	private static void tryMinecoloniesScheduledRaids(ServerLevel world) {
		long dayTime = world.getDayTime();
		// A day lasts 24000 ticks. For example, dayTime 37000 gives day 1 and timeOfDay 13000.
		long day = dayTime / 24000L;
		long timeOfDay = dayTime % 24000L;
		long previousDayTime = lastObservedDayTime;
		lastObservedDayTime = dayTime;
		boolean shouldAttempt = false;

		// Covers the first call (-1) and a clock that stood still or moved backward. Without a
		// usable forward step, crossings cannot be measured, so a window counts only if the
		// current time lies inside it.
		if (previousDayTime < 0 || dayTime <= previousDayTime) {
			if (detectTimedSpawnWindow(day, timeOfDay, DynamicRaidTypeManager.NIGHT_START_TICK, lastNightfallDay)) {
				lastNightfallDay = day;
				nightsSinceLastCustomRaid++;
				shouldAttempt = true;
			}

			if (detectTimedSpawnWindow(day, timeOfDay, DynamicRaidTypeManager.DAY_CHECK_TICK, lastDaySpawnCheckDay)) {
				// The day check fires only if some raid type can spawn at the day check tick.
				// Otherwise its day is not recorded, and it can still fire on a later check inside
				// the window.
				if (DynamicRaidTypeManager.hasEligibleRaidsAtTime(DynamicRaidTypeManager.DAY_CHECK_TICK)) {
					lastDaySpawnCheckDay = day;
					shouldAttempt = true;
				}
			}

			// Only the first custom window that fires in a check is recorded. The others stay
			// unrecorded and can fire on a later check while the time is still inside their
			// window.
			for (int start : DynamicRaidTypeManager.getCustomSpawnWindowStarts()) {
				long lastCustomDay = lastCustomSpawnCheckDayByStart.getOrDefault(start, -1L);
				if (detectTimedSpawnWindow(day, timeOfDay, start, lastCustomDay)
						&& DynamicRaidTypeManager.hasEligibleRaidsAtTime(start)) {
					lastCustomSpawnCheckDayByStart.put(start, day);
					shouldAttempt = true;
					break;
				}
			}
		} else {
			long previousDay = previousDayTime / 24000L;
			// Only a jump of a whole day or more counts as a day jump; a normal step over
			// midnight must not use up the new day's windows.
			if (dayTime - previousDayTime >= 24000L) {
				// For example, a jump from day 3 to day 6 adds 3 nights. The clamp keeps a huge
				// jump from overflowing the int count.
				nightsSinceLastCustomRaid += (int) Math.min(day - previousDay, Integer.MAX_VALUE);
				// After a jump, nightfall and the day check both count as done for the new day, so
				// neither fires again on the next ordinary step.
				lastNightfallDay = day;
				lastDaySpawnCheckDay = day;
				if (DynamicRaidTypeManager.hasEligibleRaidsAtTime(timeOfDay))
					shouldAttempt = true;
			} else {
				// Ordinary forward step of less than a day. A window fires if the new time is
				// inside it or if the step passed over its start.
				if (shouldTriggerSpawnWindow(previousDayTime, dayTime, day, timeOfDay,
						DynamicRaidTypeManager.NIGHT_START_TICK, lastNightfallDay)) {
					lastNightfallDay = day;
					nightsSinceLastCustomRaid++;
					shouldAttempt = true;
				}

				if (shouldTriggerSpawnWindow(previousDayTime, dayTime, day, timeOfDay,
						DynamicRaidTypeManager.DAY_CHECK_TICK, lastDaySpawnCheckDay)
						&& DynamicRaidTypeManager.hasEligibleRaidsAtTime(DynamicRaidTypeManager.DAY_CHECK_TICK)) {
					lastDaySpawnCheckDay = day;
					shouldAttempt = true;
				}

				for (int start : DynamicRaidTypeManager.getCustomSpawnWindowStarts()) {
					long lastCustomDay = lastCustomSpawnCheckDayByStart.getOrDefault(start, -1L);
					if (shouldTriggerSpawnWindow(previousDayTime, dayTime, day, timeOfDay, start, lastCustomDay)
							&& DynamicRaidTypeManager.hasEligibleRaidsAtTime(start)) {
						lastCustomSpawnCheckDayByStart.put(start, day);
						shouldAttempt = true;
						break;
					}
				}
			}
		}

		// Every gate below can return without changing the window bookkeeping, so a window that
		// fired but led to no raid does not fire again that day.
		if (!shouldAttempt)
			return;

		// MineColonies decides from the night count and the world random whether tonight gets a
		// raid.
		if (!MinecoloniesIntegration.shouldRaidThisNight(nightsSinceLastCustomRaid, world.getRandom())) {
			return;
		}

		// Eligibility is rechecked at the actual time of day, which can differ from the window
		// start when a window fired because the step crossed it.
		if (!DynamicRaidTypeManager.hasEligibleRaidsAtTime(timeOfDay)) {
			return;
		}

		RandomSource random = world.getRandom();
		MinecoloniesIntegration.RaidColony colony = pickScheduledColony(world, random, timeOfDay);
		if (colony == null)
			return;

		// A null type and a count of -1 let runRaidFlow pick a random eligible type with normal
		// spawn counts. false marks the raid as scheduled, not manual.
		RaidExecutionResult result = runRaidFlow(world, colony, random, null, -1, false);
		if (result.success) {
			// The night count resets only on success, so failed attempts keep adding nights toward
			// the next roll.
			nightsSinceLastCustomRaid = 0;
		} else {
			LOGGER.debug("Scheduled custom raid attempt failed: {}", result.message.getString());
		}

	}

	/**
	 * True at most once per day. It is true when the current time of day is inside the window, or
	 * when the step from previousDayTime passed over the window start. For example, with a window
	 * at 13000 and a previous check at 12990, a current time of 13050 is inside the window and
	 * fires directly.
	 */
	private static boolean shouldTriggerSpawnWindow(long previousDayTime, long dayTime, long day, long timeOfDay,
			long windowStart, long lastTriggeredDay) {
		if (day == lastTriggeredDay) {
			return false;
		}

		if (isInsideSpawnWindow(timeOfDay, windowStart)) {
			return true;
		}

		return crossedSpawnWindow(previousDayTime, dayTime, windowStart);
	}

	/**
	 * The window is half-open. A start of 13000 covers times of day 13000 through 13099.
	 */
	private static boolean isInsideSpawnWindow(long timeOfDay, long windowStart) {
		return timeOfDay >= windowStart && timeOfDay < windowStart + SPAWN_CHECK_WINDOW_TICKS;
	}

	/**
	 * This is true when the window start lies in the interval (previous, current], which wraps
	 * at midnight when a day boundary was crossed. For example, 12990 to 13010 crosses a window
	 * at 13000. The bound on the previous time is strict, because a start equal to it was already
	 * caught as being inside the window.
	 */
	private static boolean crossedSpawnWindow(long previousDayTime, long currentDayTime, long windowStart) {
		// A clock that stood still or moved backward never counts as crossing a window.
		if (currentDayTime <= previousDayTime)
			return false;

		long previousDay = previousDayTime / 24000L;
		long currentDay = currentDayTime / 24000L;
		long previousTimeOfDay = previousDayTime % 24000L;
		long currentTimeOfDay = currentDayTime % 24000L;
		// The step wrapped past midnight. The start is crossed if it lies after the previous time
		// of day or at or before the new one. For example, going from 23990 to 24010 (time of day
		// 10) crosses a window at 0.
		if (currentDay > previousDay) {
			return windowStart > previousTimeOfDay || windowStart <= currentTimeOfDay;
		}

		// Within one day, only the span between the two times of day is checked. An equal previous
		// and current time of day reaches the final false.
		if (previousTimeOfDay < currentTimeOfDay) {
			return windowStart > previousTimeOfDay && windowStart <= currentTimeOfDay;
		}

		return false;
	}

	/**
	 * Used when no forward step exists, so only the in-window test applies, still limited to one
	 * firing per day.
	 */
	private static boolean detectTimedSpawnWindow(long day, long timeOfDay, long windowStart, long lastTriggeredDay) {
		if (day == lastTriggeredDay) {
			return false;
		}

		return isInsideSpawnWindow(timeOfDay, windowStart);
	}

	/**
	 * After the cooldown, each check (every 20 ticks) rolls a 1-in-RAID_CHANCE chance. For
	 * example, a chance of 100 attempts a raid on about one check in a hundred. Colony choice and
	 * eligibility then decide whether a raid really starts.
	 */
	private static void tryLegacyTimedRaid(ServerLevel world) {
		long gameTime = world.getGameTime();
		if (gameTime < nextRaidAllowedGameTime) {
			return;
		}

		RandomSource random = world.getRandom();
		long timeOfDay = world.getDayTime() % 24000;
		if (!DynamicRaidTypeManager.hasEligibleRaidsAtTime(timeOfDay)) {
			return;
		}

		int chance = CustomRaidConfig.RAID_CHANCE.get();
		if (random.nextInt(chance) != 0) {
			return;
		}

		MinecoloniesIntegration.RaidColony colony = pickScheduledColony(world, random, timeOfDay);
		if (colony == null)
			return;

		RaidExecutionResult result = runRaidFlow(world, colony, random, null, -1, false);
		if (result.success) {
			// Sets the cooldown again from the game time at the start of this check, on top of the
			// value runRaidFlow already stored.
			int cooldownSeconds = CustomRaidConfig.RAID_COOLDOWN_SECONDS.get();
			nextRaidAllowedGameTime = gameTime + (cooldownSeconds * 20L);
		}

	}

	/**
	 * Clears the night count and lifts the legacy cooldown that runRaidFlow has just set, so both
	 * timers restart from the forced raid.
	 */
	private static void resetRaidTimingAfterForcedRaid() {
		nightsSinceLastCustomRaid = 0;
		nextRaidAllowedGameTime = 0;
	}

	// ---- Command Registration ----

	public static void onRegisterCommands(RegisterCommandsEvent event) {
		// Builds the same command tree under two root names, so both prefixes accept identical
		// subcommands.
		registerCommands(event, "minecoloniescustomraids");
		registerCommands(event, "customraids");
	}

	/**
	 * Every subcommand needs permission level 2. Brigadier enforces the argument bounds before the
	 * handlers run: force counts 1 to 50, colony ids from 1, entry indexes 0 to 99, spawn counts 1
	 * to 100 and weights 1 to 1000.
	 */
	private static void registerCommands(RegisterCommandsEvent event, String baseCommand) {
		event.getDispatcher()
				.register(Commands.literal(baseCommand).requires(source -> source.hasPermission(2))
						.then(Commands.literal("reload").executes(ctx -> reloadRaidTypes(ctx.getSource())))
						.then(Commands.literal("colonyinfo")
								.then(Commands.argument("colonyId", IntegerArgumentType.integer(1))
										.suggests(COLONY_ID_SUGGESTIONS)
										.executes(ctx -> colonyInfo(
												ctx.getSource(),
												IntegerArgumentType.getInteger(ctx, "colonyId")))))
						.then(Commands.literal("force")
								.executes(ctx -> forceRaid(ctx.getSource(), null, -1, null))
								.then(Commands.argument("count", IntegerArgumentType.integer(1, 50))
										.executes(ctx -> forceRaid(ctx.getSource(), null,
												IntegerArgumentType.getInteger(ctx, "count"), null)))
								.then(Commands.argument("typeId", StringArgumentType.word())
										.suggests(RAID_TYPE_ID_SUGGESTIONS)
										.executes(ctx -> forceRaid(ctx.getSource(),
												StringArgumentType.getString(ctx, "typeId"), -1, null))
										.then(Commands.argument("count", IntegerArgumentType.integer(1, 50))
												.executes(ctx -> forceRaid(ctx.getSource(),
														StringArgumentType.getString(ctx, "typeId"),
														IntegerArgumentType.getInteger(ctx, "count"), null)))))
						.then(Commands.literal("forcecolony")
								.then(Commands.argument("colonyId", IntegerArgumentType.integer(1))
										.executes(ctx -> forceRaid(ctx.getSource(), null, -1,
												IntegerArgumentType.getInteger(ctx, "colonyId")))
										.then(Commands.argument("count", IntegerArgumentType.integer(1, 50))
												.executes(ctx -> forceRaid(ctx.getSource(), null,
														IntegerArgumentType.getInteger(ctx, "count"),
														IntegerArgumentType.getInteger(ctx, "colonyId"))))
										.then(Commands.argument("typeId", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.executes(ctx -> forceRaid(ctx.getSource(),
														StringArgumentType.getString(ctx, "typeId"), -1,
														IntegerArgumentType.getInteger(ctx, "colonyId")))
												.then(Commands.argument("count", IntegerArgumentType.integer(1, 50))
														.executes(ctx -> forceRaid(ctx.getSource(),
																StringArgumentType.getString(ctx, "typeId"),
																IntegerArgumentType.getInteger(ctx, "count"),
																IntegerArgumentType.getInteger(ctx, "colonyId"))))))
						)
						.then(Commands.literal("raidtype")
								.then(Commands.literal("list")
										.executes(ctx -> listRaidTypes(ctx.getSource())))
								.then(Commands.literal("add")
										.then(Commands.argument("id", StringArgumentType.word())
												.then(Commands.argument("entityId", ResourceLocationArgument.id())
														.suggests(ENTITY_ID_SUGGESTIONS)
														.then(Commands.argument("minRaidLevel",
																IntegerArgumentType.integer(0, 10000))
																.then(Commands.argument("weight",
																		IntegerArgumentType.integer(1, 1000))
																		.then(Commands.argument("minSpawn",
																				IntegerArgumentType.integer(1, 100))
																				.then(Commands.argument("maxSpawn",
																						IntegerArgumentType
																								.integer(1, 100))
																						.then(Commands.argument(
																								"minecoloniesRaidType",
																								StringArgumentType
																										.word())
																								.suggests(
																										MC_RAID_TYPE_SUGGESTIONS)
																								.executes(ctx -> addRaidType(
																										ctx.getSource(),
																										StringArgumentType
																												.getString(
																														ctx,
																														"id"),
																										ResourceLocationArgument
																												.getId(ctx,
																														"entityId")
																												.toString(),
																										IntegerArgumentType
																												.getInteger(
																														ctx,
																														"minRaidLevel"),
																										IntegerArgumentType
																												.getInteger(
																														ctx,
																														"weight"),
																										IntegerArgumentType
																												.getInteger(
																														ctx,
																														"minSpawn"),
																										IntegerArgumentType
																												.getInteger(
																														ctx,
																														"maxSpawn"),
																										StringArgumentType
																												.getString(
																														ctx,
																														"minecoloniesRaidType")))))))))))
								.then(Commands.literal("remove")
										.then(Commands.argument("id", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.executes(ctx -> removeRaidType(ctx.getSource(),
														StringArgumentType.getString(ctx, "id")))))
								.then(Commands.literal("enable")
										.then(Commands.argument("id", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.then(Commands.argument("enabled", BoolArgumentType.bool())
														.executes(ctx -> setRaidTypeEnabled(ctx.getSource(),
																StringArgumentType.getString(ctx, "id"),
																BoolArgumentType.getBool(ctx, "enabled"))))))
								.then(Commands.literal("addentry")
										.then(Commands.argument("id", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.then(Commands.argument("entityId", ResourceLocationArgument.id())
														.suggests(ENTITY_ID_SUGGESTIONS)
														.then(Commands.argument("minSpawn",
																IntegerArgumentType.integer(1, 100))
																.then(Commands.argument("maxSpawn",
																		IntegerArgumentType.integer(1, 100))
																		.executes(ctx -> addRaidTypeEntry(
																				ctx.getSource(),
																				StringArgumentType.getString(ctx, "id"),
																				ResourceLocationArgument
																						.getId(ctx, "entityId")
																						.toString(),
																				IntegerArgumentType.getInteger(ctx,
																						"minSpawn"),
																				IntegerArgumentType.getInteger(ctx,
																						"maxSpawn"))))))))
								.then(Commands.literal("removeentry")
										.then(Commands.argument("id", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.then(Commands.argument("index",
														IntegerArgumentType.integer(0, 99))
														.executes(ctx -> removeRaidTypeEntry(ctx.getSource(),
																StringArgumentType.getString(ctx, "id"),
																IntegerArgumentType.getInteger(ctx, "index"))))))
								.then(Commands.literal("setentry")
										.then(Commands.argument("id", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.then(Commands.argument("index",
														IntegerArgumentType.integer(0, 99))
														.then(Commands
																.argument("entityId",
																		ResourceLocationArgument.id())
																.suggests(ENTITY_ID_SUGGESTIONS)
																.then(Commands.argument("minSpawn",
																		IntegerArgumentType.integer(1, 100))
																		.then(Commands.argument("maxSpawn",
																				IntegerArgumentType.integer(1, 100))
																				.executes(
																						ctx -> setRaidTypeEntry(
																								ctx.getSource(),
																								StringArgumentType.getString(
																										ctx,
																										"id"),
																								IntegerArgumentType.getInteger(
																										ctx,
																										"index"),
																								ResourceLocationArgument.getId(
																										ctx,
																										"entityId")
																										.toString(),
																								IntegerArgumentType.getInteger(
																										ctx,
																										"minSpawn"),
																								IntegerArgumentType.getInteger(
																										ctx,
																										"maxSpawn")))))))))
								.then(Commands.literal("setentity")
										.then(Commands.argument("id", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.then(Commands.argument("entityId", ResourceLocationArgument.id())
														.suggests(ENTITY_ID_SUGGESTIONS)
														.executes(ctx -> setRaidTypeEntity(ctx.getSource(),
																StringArgumentType.getString(ctx, "id"),
																ResourceLocationArgument.getId(ctx, "entityId")
																		.toString())))))
								.then(Commands.literal("setlevel")
										.then(Commands.argument("id", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.then(Commands.argument("minRaidLevel",
														IntegerArgumentType.integer(0, 10000))
														.executes(ctx -> setRaidTypeLevel(ctx.getSource(),
																StringArgumentType.getString(ctx, "id"),
																IntegerArgumentType.getInteger(ctx,
																		"minRaidLevel"))))))
								.then(Commands.literal("setmaxlevel")
										.then(Commands.argument("id", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.then(Commands.literal("unlimited")
														.executes(ctx -> setRaidTypeMaxLevel(ctx.getSource(),
																StringArgumentType.getString(ctx, "id"),
																null)))
												.then(Commands.argument("maxRaidLevel",
														IntegerArgumentType.integer(0))
														.executes(ctx -> setRaidTypeMaxLevel(ctx.getSource(),
																StringArgumentType.getString(ctx, "id"),
																IntegerArgumentType.getInteger(ctx,
																		"maxRaidLevel"))))))
								.then(Commands.literal("setweight")
										.then(Commands.argument("id", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.then(Commands.argument("weight", IntegerArgumentType.integer(1, 1000))
														.executes(ctx -> setRaidTypeWeight(ctx.getSource(),
																StringArgumentType.getString(ctx, "id"),
																IntegerArgumentType.getInteger(ctx, "weight"))))))
								.then(Commands.literal("setcount")
										.then(Commands.argument("id", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.then(Commands.argument("minSpawn", IntegerArgumentType.integer(1, 100))
														.then(Commands.argument("maxSpawn",
																IntegerArgumentType.integer(1, 100))
																.executes(ctx -> setRaidTypeCount(ctx.getSource(),
																		StringArgumentType.getString(ctx, "id"),
																		IntegerArgumentType.getInteger(ctx, "minSpawn"),
																		IntegerArgumentType
																				.getInteger(ctx, "maxSpawn")))))))
								.then(Commands.literal("setmcraid")
										.then(Commands.argument("id", StringArgumentType.word())
												.suggests(RAID_TYPE_ID_SUGGESTIONS)
												.then(Commands.argument("minecoloniesRaidType",
														StringArgumentType.word())
														.suggests(MC_RAID_TYPE_SUGGESTIONS)
														.executes(ctx -> setRaidTypeMinecoloniesType(ctx.getSource(),
																StringArgumentType.getString(ctx, "id"),
																StringArgumentType.getString(ctx,
																		"minecoloniesRaidType"))))))));
	}

	private static int reloadRaidTypes(CommandSourceStack source) {
		// A false result from reload means the configuration could not be loaded. A failure
		// message is sent and the command returns 0.
		if (!DynamicRaidTypeManager.reload()) {
			source.sendFailure(Component.literal(
					"Could not reload custom raid types. Check the server log and fix the configuration before trying again."));
			return 0;
		}
		source.sendSuccess(() -> Component.literal("Custom raid types reloaded."), false);
		return 1;
	}

	private static int colonyInfo(CommandSourceStack source, int colonyId) {

		ServerLevel level = source.getLevel();
		// A negative raid level is how the integration reports that no colony has this id.
		int raidLevel = MinecoloniesIntegration.getColonyRaidLevelById(level, colonyId);

		if (raidLevel < 0) {
			source.sendFailure(Component.literal("Could not find colony with ID: " + colonyId));
			return 0;
		}

		source.sendSuccess(
				() -> Component.literal("§6=== Colony Info (ID: " + colonyId + ") ===\n§eRaid Level: §a" + raidLevel),
				false);

		LOGGER.info("Colony {} raid level: {}", colonyId, raidLevel);

		return 1;
	}

	// Suggestion providers for command arguments
	private static final SuggestionProvider<CommandSourceStack> ENTITY_ID_SUGGESTIONS = (ctx,
			builder) -> SharedSuggestionProvider.suggestResource(
					BuiltInRegistries.ENTITY_TYPE.keySet(),
					builder);

	/**
	 * Suggests the ids of every configured raid type, enabled or not, as listed by the manager at
	 * the moment of completion.
	 */
	private static final SuggestionProvider<CommandSourceStack> RAID_TYPE_ID_SUGGESTIONS = (ctx,
			builder) -> SharedSuggestionProvider.suggest(
					DynamicRaidTypeManager.listAll().stream().map(def -> def.id),
					builder);

	private static final SuggestionProvider<CommandSourceStack> MC_RAID_TYPE_SUGGESTIONS = (ctx, builder) -> SharedSuggestionProvider
			.suggest(Arrays.asList(MinecoloniesIntegration.DEFAULT_MINECOLONIES_RAID_TYPES), builder);

	/**
	 * Suggests the colony ids the integration finds in the command source's level, converted to
	 * strings for suggestion.
	 */
	private static final SuggestionProvider<CommandSourceStack> COLONY_ID_SUGGESTIONS = (ctx, builder) -> {
		ServerLevel level = ctx.getSource().getLevel();
		List<Integer> colonyIds = MinecoloniesIntegration.getAllColonyIds(level);
		List<String> suggestions = new ArrayList<>();
		for (Integer id : colonyIds) {
			suggestions.add(String.valueOf(id));
		}
		return SharedSuggestionProvider.suggest(suggestions, builder);
	};

	/**
	 * Sends a header, then one line per raid type. A null max level shows as unlimited. The
	 * command result is the number of types, or 0 when none are configured.
	 */
	private static int listRaidTypes(CommandSourceStack source) {
		List<DynamicRaidTypeManager.RaidTypeDefinition> list = DynamicRaidTypeManager.listAll();
		if (list.isEmpty()) {
			source.sendFailure(Component.literal("No raid types configured."));
			return 0;
		}

		source.sendSuccess(() -> Component.literal("Configured raid types: " + list.size()), false);
		for (DynamicRaidTypeManager.RaidTypeDefinition def : list) {
			source.sendSuccess(() -> Component.literal("- " + def.id
					+ " name=\"" + def.displayName + "\""
					+ " composition=" + DynamicRaidTypeManager.formatCompositionSummary(def)
					+ " enabled=" + def.enabled
					+ " minLevel=" + def.minColonyRaidLevel
					+ " maxLevel=" + (def.maxColonyRaidLevel == null ? "unlimited" : def.maxColonyRaidLevel)
					+ " weight=" + def.weight
					+ " totalCount=" + def.minSpawnCount + "-" + def.maxSpawnCount
					+ " mcRaid=" + def.minecoloniesRaidType), false);
		}
		return list.size();
	}

	/**
	 * addOrReplace returns null when the types could not be saved. The caller then stops and
	 * reports failure instead of success.
	 */
	private static boolean saveRaidType(CommandSourceStack source, DynamicRaidTypeManager.RaidTypeDefinition def) {
		if (DynamicRaidTypeManager.addOrReplace(def) != null) {
			return true;
		}

		source.sendFailure(Component.literal("Could not save raid types. Check the server log and configuration."));
		return false;
	}

	/**
	 * A new type starts enabled with its id as display name, a default chat message and a single
	 * spawn entry. Any unknown entity id is rejected before the definition is built.
	 */
	private static int addRaidType(CommandSourceStack source, String id, String entityId, int minLevel, int weight,
			int minSpawn,
			int maxSpawn, String mcRaidType) {
		if (!isEntityTypeValid(entityId)) {
			source.sendFailure(Component.literal("Invalid entity id: " + entityId));
			return 0;
		}

		DynamicRaidTypeManager.RaidTypeDefinition def = new DynamicRaidTypeManager.RaidTypeDefinition();
		def.id = id;
		def.enabled = true;
		def.displayName = id;
		def.chatMessage = "A {raid} has begun near your colony!";
		def.minColonyRaidLevel = minLevel;
		def.weight = weight;
		def.minecoloniesRaidType = mcRaidType;
		def.spawnEntries = new ArrayList<>();
		def.spawnEntries.add(DynamicRaidTypeManager.createSpawnEntry(entityId, minSpawn, maxSpawn));

		if (!saveRaidType(source, def))
			return 0;
		source.sendSuccess(() -> Component.literal("Added raid type: " + id), true);
		return 1;
	}

	private static int removeRaidType(CommandSourceStack source, String id) {
		// When removal fails, a second lookup tells an unknown id apart from a type that exists
		// but could not be saved.
		if (!DynamicRaidTypeManager.remove(id)) {
			if (DynamicRaidTypeManager.getById(id) == null) {
				source.sendFailure(Component.literal("Raid type not found: " + id));
			} else {
				source.sendFailure(Component
						.literal("Could not remove raid type. Check the server log and configuration."));
			}
			return 0;
		}
		source.sendSuccess(() -> Component.literal("Removed raid type: " + id), true);
		return 1;
	}

	private static int setRaidTypeEnabled(CommandSourceStack source, String id, boolean enabled) {
		// Like every editing command below, this changes the definition returned by copyById and
		// stores it back through saveRaidType. A failed save returns 0 without a success message.
		DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById(id);
		if (def == null) {
			source.sendFailure(Component.literal("Raid type not found: " + id));
			return 0;
		}

		def.enabled = enabled;
		if (!saveRaidType(source, def))
			return 0;
		source.sendSuccess(() -> Component.literal("Updated enabled=" + enabled + " for " + def.id), true);
		return 1;
	}

	private static int addRaidTypeEntry(CommandSourceStack source, String id, String entityId, int minSpawn,
			int maxSpawn) {
		if (!DynamicRaidTypeManager.isEntityTypeValid(entityId)) {
			source.sendFailure(Component.literal("Invalid entity id: " + entityId));
			return 0;
		}

		DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById(id);
		if (def == null) {
			source.sendFailure(Component.literal("Raid type not found: " + id));
			return 0;
		}

		// Entries are added to the first wave only; later waves are not touched by this command.
		def.waves.getFirst().spawnEntries.add(DynamicRaidTypeManager.createSpawnEntry(entityId, minSpawn, maxSpawn));
		if (!saveRaidType(source, def))
			return 0;
		source.sendSuccess(() -> Component
				.literal("Added entry to " + def.id + ": " + entityId + " " + minSpawn + "-" + maxSpawn), true);
		return 1;
	}

	private static int removeRaidTypeEntry(CommandSourceStack source, String id, int index) {
		DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById(id);
		if (def == null) {
			source.sendFailure(Component.literal("Raid type not found: " + id));
			return 0;
		}

		List<DynamicRaidTypeManager.RaidSpawnEntry> entries = def.waves.getFirst().spawnEntries;
		// The index is checked before the last-entry guard. For example, index 3 on a two-entry
		// list reports "out of range", and index 0 on a one-entry list reports that the last entry
		// cannot be removed.
		if (index < 0 || index >= entries.size()) {
			source.sendFailure(Component.literal("Entry index out of range: " + index));
			return 0;
		}
		if (entries.size() <= 1) {
			source.sendFailure(Component.literal("Cannot remove the last spawn entry from " + def.id));
			return 0;
		}

		DynamicRaidTypeManager.RaidSpawnEntry removed = entries.remove(index);
		if (!saveRaidType(source, def))
			return 0;
		source.sendSuccess(
				() -> Component.literal("Removed entry " + index + " from " + def.id + ": " + removed.entityId), true);
		return 1;
	}

	private static int setRaidTypeEntry(CommandSourceStack source, String id, int index, String entityId, int minSpawn,
			int maxSpawn) {
		if (!DynamicRaidTypeManager.isEntityTypeValid(entityId)) {
			source.sendFailure(Component.literal("Invalid entity id: " + entityId));
			return 0;
		}

		DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById(id);
		if (def == null) {
			source.sendFailure(Component.literal("Raid type not found: " + id));
			return 0;
		}

		List<DynamicRaidTypeManager.RaidSpawnEntry> entries = def.waves.getFirst().spawnEntries;
		if (index < 0 || index >= entries.size()) {
			source.sendFailure(Component.literal("Entry index out of range: " + index));
			return 0;
		}

		// The entry is edited in place inside the definition's first wave, then the whole
		// definition is saved.
		DynamicRaidTypeManager.RaidSpawnEntry entry = entries.get(index);
		entry.entityId = entityId;
		entry.minCount = minSpawn;
		entry.maxCount = maxSpawn;
		if (!saveRaidType(source, def))
			return 0;
		source.sendSuccess(() -> Component.literal(
				"Updated entry " + index + " for " + def.id + " => " + entityId + " " + minSpawn + "-" + maxSpawn),
				true);
		return 1;
	}

	private static int setRaidTypeEntity(CommandSourceStack source, String id, String entityId) {
		if (!DynamicRaidTypeManager.isEntityTypeValid(entityId)) {
			source.sendFailure(Component.literal("Invalid entity id: " + entityId));
			return 0;
		}

		DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById(id);
		if (def == null) {
			source.sendFailure(Component.literal("Raid type not found: " + id));
			return 0;
		}

		// Changes only the entity of the first entry of the first wave. setentry edits any entry.
		def.waves.getFirst().spawnEntries.getFirst().entityId = entityId;
		if (!saveRaidType(source, def))
			return 0;
		source.sendSuccess(() -> Component
				.literal("Updated first entry entity for " + def.id + " => " + entityId + " (deprecated: use setentry)"),
				true);
		return 1;
	}

	private static int setRaidTypeLevel(CommandSourceStack source, String id, int level) {
		DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById(id);
		if (def == null) {
			source.sendFailure(Component.literal("Raid type not found: " + id));
			return 0;
		}

		def.minColonyRaidLevel = level;
		// The range check runs after the new minimum is set. A failed check returns before saving,
		// so the stored type keeps its old range.
		if (!def.hasValidColonyRaidLevelRange()) {
			source.sendFailure(Component
					.literal("Minimum colony raid level cannot exceed " + def.maxColonyRaidLevel + "."));
			return 0;
		}
		if (!saveRaidType(source, def))
			return 0;
		source.sendSuccess(() -> Component.literal("Updated minColonyRaidLevel for " + def.id + " => " + level), true);
		return 1;
	}

	/**
	 * A null level comes from the "unlimited" literal and removes the upper bound.
	 */
	private static int setRaidTypeMaxLevel(CommandSourceStack source, String id, Integer level) {
		DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById(id);
		if (def == null) {
			source.sendFailure(Component.literal("Raid type not found: " + id));
			return 0;
		}

		def.maxColonyRaidLevel = level;
		if (!def.hasValidColonyRaidLevelRange()) {
			source.sendFailure(Component
					.literal("Maximum colony raid level must be at least " + def.minColonyRaidLevel + "."));
			return 0;
		}
		if (!saveRaidType(source, def))
			return 0;
		source.sendSuccess(
				() -> Component.literal("Updated maxColonyRaidLevel for " + def.id + " => "
						+ (level == null ? "unlimited" : level)),
				true);
		return 1;
	}

	private static int setRaidTypeWeight(CommandSourceStack source, String id, int weight) {
		DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById(id);
		if (def == null) {
			source.sendFailure(Component.literal("Raid type not found: " + id));
			return 0;
		}

		def.weight = weight;
		if (!saveRaidType(source, def))
			return 0;
		source.sendSuccess(() -> Component.literal("Updated weight for " + def.id + " => " + weight), true);
		return 1;
	}

	private static int setRaidTypeCount(CommandSourceStack source, String id, int minSpawn, int maxSpawn) {
		DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById(id);
		if (def == null) {
			source.sendFailure(Component.literal("Raid type not found: " + id));
			return 0;
		}

		// Changes only the counts of the first entry of the first wave.
		DynamicRaidTypeManager.RaidSpawnEntry entry = def.waves.getFirst().spawnEntries.getFirst();
		entry.minCount = minSpawn;
		entry.maxCount = maxSpawn;
		if (!saveRaidType(source, def))
			return 0;
		source.sendSuccess(() -> Component
				.literal("Updated first entry count for " + def.id + " => " + minSpawn + "-" + maxSpawn
						+ " (deprecated: use setentry)"),
				true);
		return 1;
	}

	private static int setRaidTypeMinecoloniesType(CommandSourceStack source, String id, String mcRaidType) {

		DynamicRaidTypeManager.RaidTypeDefinition def = DynamicRaidTypeManager.copyById(id);
		if (def == null) {
			source.sendFailure(Component.literal("Raid type not found: " + id));
			return 0;
		}

		def.minecoloniesRaidType = mcRaidType;
		if (!saveRaidType(source, def))
			return 0;
		source.sendSuccess(
				() -> Component.literal("Updated minecolonies raid type for " + def.id + " => " + mcRaidType), true);
		return 1;
	}

	/**
	 * The raid is anchored on the player running the command, or on a random player in the source
	 * level when the command has no player. The colony is resolved from that player's position, or
	 * from the given id. On success, the command result is the number of entities spawned.
	 */
	private static int forceRaid(CommandSourceStack source, String preferredTypeId, int forcedCount,
			Integer forcedColonyId) {
		ServerLevel level = source.getLevel();
		RandomSource random = level.getRandom();

		ServerPlayer anchor = source.getPlayer();

		if (anchor == null) {
			anchor = getRandomPlayer(level, random);
		}
		if (anchor == null) {
			source.sendFailure(Component.literal("No online player found to anchor the raid."));
			return 0;
		}
		// -1 asks the integration to find the colony around the anchor's position instead of by
		// id.
		int requestedColonyId = forcedColonyId == null ? -1 : forcedColonyId;
		MinecoloniesIntegration.RaidColony colony = MinecoloniesIntegration.resolveRaidColony(level,
				anchor.blockPosition(), requestedColonyId);
		if (colony == null) {
			String message = requestedColonyId > 0
					? "Could not resolve MineColonies colony by id: " + requestedColonyId
					: "Player is not inside a MineColonies colony area.";
			source.sendFailure(Component.literal(message));
			return 0;
		}

		// Forced raids run in manual mode. That skips the maximum-level and time-of-day checks for
		// a named type and never triggers a native MineColonies raid.
		RaidExecutionResult result = runRaidFlow(level, colony, random, preferredTypeId, forcedCount, true);
		if (!result.success) {
			source.sendFailure(result.message);
			return 0;
		}

		source.sendSuccess(() -> result.message, true);
		resetRaidTimingAfterForcedRaid();
		return result.spawned;

	}

	// ---- Raid Flow Logic ----

	private static RaidExecutionResult runRaidFlow(ServerLevel level, MinecoloniesIntegration.RaidColony colony,
			RandomSource random, String preferredTypeId, int forcedCount, boolean manual) {
		// Loads raid types if needed before any lookup. The flow runs in order: read the colony's
		// raid level, choose a type, find a raid center, spawn the first wave, optionally trigger
		// a native raid, announce the raid, log it and set the cooldown. Any failing step returns
		// a failure result before the next one runs.
		DynamicRaidTypeManager.ensureLoaded();

		BlockPos townHallPos = colony.center();

		int colonyRaidLevel = colony.raidLevel();
		if (colonyRaidLevel < 0) {
			return RaidExecutionResult.fail("Could not read MineColonies colony raid level.");
		}

		DynamicRaidTypeManager.RaidTypeDefinition selected;
		// A named type must exist, be enabled, meet the colony's minimum level and have valid
		// first-wave spawns. Manual raids skip only the maximum-level and time-of-day checks.
		if (preferredTypeId != null && !preferredTypeId.isBlank()) {
			selected = DynamicRaidTypeManager.getById(preferredTypeId);
			if (selected == null) {
				return RaidExecutionResult.fail("Raid type not found: " + preferredTypeId);
			}
			if (!selected.enabled) {
				return RaidExecutionResult.fail(Component.translatableWithFallback(
						"commands.mccustomraids.raidtype.disabled",
						"Raid type is disabled: %s", preferredTypeId));
			}
			if (colonyRaidLevel < selected.minColonyRaidLevel) {
				return RaidExecutionResult.fail("Raid type requires colony raid level " + selected.minColonyRaidLevel
						+ ", current=" + colonyRaidLevel);
			}
			if (!manual && !selected.matchesColonyRaidLevel(colonyRaidLevel)) {
				return RaidExecutionResult.fail("Raid type exceeds maximum colony raid level "
						+ selected.maxColonyRaidLevel + ", current=" + colonyRaidLevel);
			}
			if (!DynamicRaidTypeManager.isEligible(selected)) {
				return RaidExecutionResult.fail(Component.translatableWithFallback(
						"commands.mccustomraids.raidtype.no_valid_first_wave_spawns",
						"Raid type has no valid spawn entries in its first wave: %s", preferredTypeId));
			}
			long timeOfDay = level.getDayTime() % 24000;
			if (!manual && !DynamicRaidTypeManager.isAllowedAtWorldTime(selected, timeOfDay)) {
				return RaidExecutionResult.fail("Raid type " + preferredTypeId
						+ " cannot spawn at current world time (" + timeOfDay + " ticks).");
			}
		} else {
			long timeOfDay = level.getDayTime() % 24000;
			// Without a named type, the manager picks among the types eligible for this raid level
			// and time of day. null means none qualifies.
			selected = DynamicRaidTypeManager.pickRandomEligible(random, colonyRaidLevel, timeOfDay);
			if (selected == null) {
				return RaidExecutionResult.fail(
						"No eligible raid type for colony raid level " + colonyRaidLevel
								+ ". Use /customraids raidtype list.");
			}
		}

		// First tries points pushed outward from the town hall until one falls outside the colony.
		// Otherwise it uses a random surface point within the search radius of the town hall.
		BlockPos raidCenter = findRaidSpawnOutsideColony(level, townHallPos, random);
		if (raidCenter == null) {
			raidCenter = findRaidLocationNearPosition(level, townHallPos, random);
		}
		if (raidCenter == null) {
			return RaidExecutionResult.fail("Could not resolve raid center.");
		}

		String raidName = (selected.displayName == null || selected.displayName.isBlank()) ? selected.id
				: selected.displayName;
		String locationLabel = computeRaidLocationLabel(townHallPos, raidCenter);
		ActiveCustomRaidBar active = startCustomRaidBar(level, raidCenter, townHallPos, selected, raidName,
				colonyRaidLevel, locationLabel, random, forcedCount, colony.id());

		// startCustomRaidBar returns null when the first wave spawned nothing; in that case no
		// raid was registered.
		if (active == null || active.waveInitialCount <= 0) {
			return RaidExecutionResult.fail("Could not spawn any entities for raid type " + selected.id);
		}

		boolean nativeRaid = false;
		// A native MineColonies raid is triggered only for scheduled raids whose type names one
		// other than blank or "none". The result only feeds the log line.
		if (!manual && selected.minecoloniesRaidType != null && !selected.minecoloniesRaidType.isBlank()
				&& !"none".equalsIgnoreCase(selected.minecoloniesRaidType)) {
			nativeRaid = MinecoloniesIntegration.triggerNativeRaid(level, colony.id(), raidCenter,
					selected.minecoloniesRaidType, null);
		}

		final int spawned = active.totalSpawnedCount;
		String chatTemplate = (selected.chatMessage == null || selected.chatMessage.isBlank())
				? "A {raid} has begun near your colony!"
				: selected.chatMessage;
		String chatMessage = DynamicRaidTypeManager.formatRaidMessage(selected, chatTemplate, raidName,
				locationLabel, colonyRaidLevel, spawned, active.executedPlan);

		// The start message goes to every player in the level. Wave-end, victory and defeat
		// messages go only to players within the raid's visibility radius.
		for (ServerPlayer player : level.players()) {
			player.sendSystemMessage(Component.literal(chatMessage));
		}

		String message = "Custom raid type=" + selected.id
				+ " name=\"" + raidName + "\""
				+ " composition=" + DynamicRaidTypeManager.formatEntityPlaceholder(selected, spawned, active.executedPlan)
				+ " targetColony=" + colony.id()
				+ " colonyLevel="
				+ colonyRaidLevel + " spawned=" + spawned + " center=" + raidCenter.getX() + "," + raidCenter.getY()
				+ "," + raidCenter.getZ() + " nativeRaid=" + nativeRaid + (manual ? " (manual)" : "");
		LOGGER.info(message);

		int cooldownSeconds = CustomRaidConfig.RAID_COOLDOWN_SECONDS.get();
		// The legacy cooldown is set after every successful raid, manual ones included. forceRaid
		// then clears it again through resetRaidTimingAfterForcedRaid.
		nextRaidAllowedGameTime = level.getGameTime() + (cooldownSeconds * 20L);

		return RaidExecutionResult.ok(spawned, message);
	}

	// ---- Entity Spawning ----

	private static List<Entity> spawnEntities(ServerLevel level, BlockPos raidCenter, RandomSource random,
			String entityId, int count) {
		// The returned list may hold fewer than count entities, because each failed spawn is
		// skipped. Callers use its size as the accepted count.
		List<Entity> entities = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Entity entity = spawnSingleEntity(level, raidCenter, random, entityId);
			if (entity != null) {
				entities.add(entity);
			}
		}
		return entities;
	}

	/**
	 * Creates one entity at a random offset from center, settled onto solid ground. Every failure
	 * is logged and returns null; that includes a bad id, an unknown type, a failed create, a
	 * rejected add or an exception. The caller never sees an exception.
	 */
	private static Entity spawnSingleEntity(ServerLevel level, BlockPos center, RandomSource random, String entityId) {
		try {
			ResourceLocation entityLocation = ResourceLocation.tryParse(entityId);
			if (entityLocation == null) {
				LOGGER.warn("Invalid entity location: {}", entityId);
				return null;
			}

			EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(entityLocation);
			if (entityType == null) {
				LOGGER.warn("Entity type not found: {}", entityId);
				return null;
			}

			double offsetRadius = CustomRaidConfig.RAID_SPAWN_OFFSET_RADIUS_BLOCKS.get();
			// nextDouble() - 0.5 falls in [-0.5, 0.5), so the offset stays within half the
			// configured radius either way. For example, a radius of 16 gives about -8 to +8
			// blocks, truncated toward zero by the int cast.
			double offsetX = (random.nextDouble() - 0.5) * offsetRadius;
			double offsetZ = (random.nextDouble() - 0.5) * offsetRadius;

			// Starts 20 blocks above the offset point and steps down while the block underneath is
			// not solid, stopping at the build floor. For example, if the first solid block is at
			// y=64, the loop stops at y=65 and the entity is placed at y=66.
			BlockPos spawnPos = center.offset((int) offsetX, 20, (int) offsetZ);
			while (spawnPos.getY() > level.getMinBuildHeight() && !level.getBlockState(spawnPos.below()).isSolid()) {
				spawnPos = spawnPos.below();
			}
			spawnPos = spawnPos.above();

			Entity entity = entityType.create(level);
			if (entity == null) {
				return null;
			}

			// Adding 0.5 centres the entity on the block in x and z.
			entity.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);

			if (entity instanceof Mob mob) {
				// Mobs get the standard spawn setup for this spot's difficulty and are made
				// persistent so they do not despawn while the raid tracks them.
				mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.SPAWNER, null);
				mob.setPersistenceRequired();
			}

			if (!level.addFreshEntity(entity)) {
				LOGGER.debug("Raid spawn was rejected for {} at {}", entityId, spawnPos);
				return null;
			}

			LOGGER.info("Spawned {} at {}", entityId, spawnPos);
			return entity;
		} catch (Exception ex) {
			LOGGER.error("Error spawning entity {}", entityId, ex);
			return null;
		}
	}

	private static boolean isEntityTypeValid(String entityId) {
		return DynamicRaidTypeManager.isEntityTypeValid(entityId);
	}

	/**
	 * Restores every saved raid, or none. If any snapshot fails validation or repeats a raid or
	 * member UUID, the method returns with the restored flag still false. Nothing is then
	 * published over the saved data, and no marked entity is discarded on join. If the saved data
	 * cannot be written, the method also returns without restoring.
	 */
	private static void restoreRaidSnapshots(MinecraftServer server) {
		raidSavedData = RaidSavedData.get(server);
		if (!raidSavedData.canWrite())
			return;

		List<ActiveCustomRaidBar> restored = new ArrayList<>();
		Map<UUID, ActiveCustomRaidBar> restoredMembers = new HashMap<>();
		Set<UUID> raidIds = new HashSet<>();
		try {
			for (CompoundTag tag : raidSavedData.getRaids()) {
				ActiveCustomRaidBar active = loadRaidSnapshot(server, tag);
				// Two snapshots with the same raid UUID would make member marks ambiguous, so the
				// whole restore is abandoned.
				if (!raidIds.add(active.raidUuid))
					throw new IllegalArgumentException("Duplicate raid UUID " + active.raidUuid);
				// Both current-wave and retained members are indexed, so both survive the join
				// check. A UUID claimed by two raids, or twice by one raid, aborts the restore.
				for (UUID member : active.entityUuids)
					indexRestoredMember(restoredMembers, member, active);
				for (UUID member : active.retainedEntityUuids)
					indexRestoredMember(restoredMembers, member, active);
				restored.add(active);
			}
		} catch (RuntimeException ex) {
			LOGGER.warn("Could not restore active custom raids. Saved raids and marked entities were left intact.",
					ex);
			return;
		}

		// Bar ids and the shared maps are filled only after every snapshot has loaded, so a
		// failure above leaves them untouched.
		for (ActiveCustomRaidBar active : restored) {
			active.id = nextCustomRaidBarId++;
			ACTIVE_CUSTOM_RAID_BARS.put(active.id, active);
		}
		RAID_BY_MEMBER.putAll(restoredMembers);
		raidSnapshotsRestored = true;
	}

	private static void indexRestoredMember(Map<UUID, ActiveCustomRaidBar> members, UUID member,
			ActiveCustomRaidBar active) {
		// putIfAbsent returns the earlier raid when the UUID is already claimed, which is treated
		// as corrupt data.
		if (members.putIfAbsent(member, active) != null)
			throw new IllegalArgumentException("Duplicate raid member UUID " + member);
	}

	/**
	 * Replaces the whole saved list with the current raids, in map order. Raids removed since the
	 * last publish disappear from the saved data.
	 */
	private static void publishRaidSnapshots() {
		if (!raidSnapshotsRestored || !raidSnapshotsDirty)
			return;
		raidSavedData.replaceRaids(ACTIVE_CUSTOM_RAID_BARS.values().stream()
				.map(RaidEventHandler::saveRaidSnapshot).toList());
		raidSnapshotsDirty = false;
	}

	/**
	 * Writes everything needed to resume the raid. The bar id, boss bar, random source, initial
	 * count and forced first-wave count are not saved; loadRaidSnapshot rebuilds them.
	 */
	private static CompoundTag saveRaidSnapshot(ActiveCustomRaidBar active) {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("raidUuid", active.raidUuid);
		tag.putString("dimension", active.level.dimension().location().toString());
		tag.putLong("center", active.center.asLong());
		tag.putLong("targetPos", active.targetPos.asLong());
		tag.putInt("colonyId", active.colonyId);
		tag.putString("raidName", active.raidName);
		tag.putString("locationLabel", active.raidLocationLabel);
		// The definition is stored as JSON, so a resumed raid keeps the waves it started with even
		// after the configured types change.
		tag.putString("definition", RAID_SNAPSHOT_JSON.toJson(active.definition));
		tag.putInt("colonyRaidLevel", active.colonyRaidLevel);
		tag.putInt("visibilityRadius", active.visibilityRadiusBlocks);
		tag.putInt("totalSpawnedCount", active.totalSpawnedCount);
		tag.putInt("waveIndex", active.currentWaveIndex);
		tag.putInt("waveInitialCount", active.waveInitialCount);
		tag.putInt("waveCombatInitialCount", active.waveCombatInitialCount);
		tag.putLong("startGameTime", active.startGameTime);
		tag.putLong("waveStartGameTime", active.waveStartGameTime);
		tag.putLong("interWaveUntilTick", active.interWaveUntilTick);
		tag.putLong("lastGuidanceTick", active.lastGuidanceTick);
		tag.putString("waveState", active.waveState.name());
		tag.put("executedPlan", saveExecutedPlan(active.executedPlan));
		tag.put("waveExecutedPlan", saveExecutedPlan(active.waveExecutedPlan));
		tag.put("members", saveMemberIds(active.entityUuids));
		tag.put("retainedMembers", saveMemberIds(active.retainedEntityUuids));
		tag.put("livingCombatMobs", saveMemberIds(active.livingWaveCombatMobs));
		ListTag behaviorStarts = new ListTag();
		for (Map.Entry<UUID, Long> entry : active.behaviorCycleStartTime.entrySet()) {
			CompoundTag behavior = new CompoundTag();
			behavior.putUUID("member", entry.getKey());
			behavior.putLong("start", entry.getValue());
			behaviorStarts.add(behavior);
		}
		tag.put("behaviorStarts", behaviorStarts);
		return tag;
	}

	/**
	 * Rebuilds one raid from its tag and throws IllegalArgumentException for anything missing,
	 * malformed or inconsistent. restoreRaidSnapshots catches it and abandons the whole restore.
	 */
	private static ActiveCustomRaidBar loadRaidSnapshot(MinecraftServer server, CompoundTag tag) {
		// Required scalar fields are checked by type up front, so the reads below never fall back
		// to default values.
		for (String key : List.of("dimension", "raidName", "locationLabel", "definition", "waveState"))
			requireRaidTag(tag, key, Tag.TAG_STRING);
		for (String key : List.of("colonyRaidLevel", "visibilityRadius", "totalSpawnedCount", "waveIndex",
				"waveInitialCount", "waveCombatInitialCount"))
			requireRaidTag(tag, key, Tag.TAG_INT);
		for (String key : List.of("center", "targetPos", "startGameTime", "waveStartGameTime", "interWaveUntilTick",
				"lastGuidanceTick"))
			requireRaidTag(tag, key, Tag.TAG_LONG);

		ActiveCustomRaidBar active = new ActiveCustomRaidBar();
		active.raidUuid = tag.getUUID("raidUuid");
		var dimension = ResourceKey.create(Registries.DIMENSION,
				ResourceLocation.parse(tag.getString("dimension")));
		// A dimension that does not resolve to a loaded level makes the snapshot invalid.
		active.level = server.getLevel(dimension);
		if (active.level == null)
			throw new IllegalArgumentException("Missing raid dimension " + dimension.location());
		active.center = BlockPos.of(tag.getLong("center"));
		active.targetPos = BlockPos.of(tag.getLong("targetPos"));
		// Snapshots without a colonyId field look the colony up from the town-hall position
		// instead.
		if (tag.contains("colonyId")) {
			requireRaidTag(tag, "colonyId", Tag.TAG_INT);
			active.colonyId = tag.getInt("colonyId");
			if (active.colonyId < 0)
				throw new IllegalArgumentException("Invalid saved raid colony ID " + active.colonyId);
		} else {
			active.colonyId = MinecoloniesIntegration.findColonyIdByCenter(active.level, active.targetPos);
		}
		active.raidName = tag.getString("raidName");
		active.raidLocationLabel = tag.getString("locationLabel");
		active.definition = RAID_SNAPSHOT_JSON.fromJson(tag.getString("definition"),
				DynamicRaidTypeManager.RaidTypeDefinition.class);
		// The definition must have an id and at least one wave, and every wave and entry must be
		// present with an entity id. Later wave handling relies on each of these.
		if (active.definition == null || active.definition.id == null || active.definition.id.isBlank()
				|| active.definition.waves == null || active.definition.waves.isEmpty()
				|| active.definition.waves.stream().anyMatch(wave -> wave == null
						|| wave.spawnEntries == null
						|| wave.spawnEntries.stream().anyMatch(entry -> entry == null || entry.entityId == null)))
			throw new IllegalArgumentException("Invalid saved raid definition " + active.raidUuid);
		active.totalWaveCount = active.definition.waves.size();
		active.colonyRaidLevel = tag.getInt("colonyRaidLevel");
		active.visibilityRadiusBlocks = tag.getInt("visibilityRadius");
		active.visibilityRadiusSq = (double) active.visibilityRadiusBlocks * active.visibilityRadiusBlocks;
		active.totalSpawnedCount = tag.getInt("totalSpawnedCount");
		// The initial count is not saved and is restored as the total spawned so far, which is the
		// value beginWave leaves it at.
		active.initialCount = active.totalSpawnedCount;
		active.currentWaveIndex = tag.getInt("waveIndex");
		active.waveInitialCount = tag.getInt("waveInitialCount");
		active.waveCombatInitialCount = tag.getInt("waveCombatInitialCount");
		active.startGameTime = tag.getLong("startGameTime");
		active.waveStartGameTime = tag.getLong("waveStartGameTime");
		active.interWaveUntilTick = tag.getLong("interWaveUntilTick");
		active.lastGuidanceTick = tag.getLong("lastGuidanceTick");
		active.waveState = WaveState.valueOf(tag.getString("waveState"));
		active.executedPlan = loadExecutedPlan(tag, "executedPlan");
		active.waveExecutedPlan = loadExecutedPlan(tag, "waveExecutedPlan");
		loadMemberIds(tag, "members", active.entityUuids);
		loadMemberIds(tag, "retainedMembers", active.retainedEntityUuids);
		loadMemberIds(tag, "livingCombatMobs", active.livingWaveCombatMobs);
		// Checks the invariants that live raid code keeps. The wave index must be in range and the
		// radius positive. The wave must have spawned something, no more than the raid total.
		// Living combat mobs must be a subset of the wave members and no more than the wave's
		// combat count. An interstitial raid must have no current members and must not be on its
		// last wave.
		if (active.currentWaveIndex < 0 || active.currentWaveIndex >= active.totalWaveCount
				|| active.visibilityRadiusBlocks <= 0 || active.waveInitialCount <= 0
				|| active.totalSpawnedCount < active.waveInitialCount
				|| active.waveCombatInitialCount < 0
				|| active.waveCombatInitialCount > active.waveInitialCount
				|| active.livingWaveCombatMobs.size() > active.waveCombatInitialCount
				|| !active.entityUuids.containsAll(active.livingWaveCombatMobs)
				|| active.waveState == WaveState.INTERSTITIAL
						&& (!active.entityUuids.isEmpty()
								|| active.currentWaveIndex == active.totalWaveCount - 1))
			throw new IllegalArgumentException("Invalid saved raid state " + active.raidUuid);
		// Each behavior-cycle entry must belong to a living combat mob and may appear only once.
		for (Tag entry : readRaidList(tag, "behaviorStarts", Tag.TAG_COMPOUND)) {
			CompoundTag behavior = (CompoundTag) entry;
			requireRaidTag(behavior, "start", Tag.TAG_LONG);
			UUID member = behavior.getUUID("member");
			if (!active.livingWaveCombatMobs.contains(member)
					|| active.behaviorCycleStartTime.putIfAbsent(member, behavior.getLong("start")) != null)
				throw new IllegalArgumentException("Invalid raid behavior entry " + member);
		}
		// The random source is not saved, so a resumed raid continues with a new sequence.
		active.raidRandom = RandomSource.create();
		createRaidBossBar(active);
		updateBossBarTitle(active);
		// Matches the live tick: 0 during an interstitial, otherwise the living fraction. For
		// example, 3 living of 12 gives 0.25.
		active.bossBar.setProgress(active.waveState == WaveState.INTERSTITIAL
				? 0.0F
				: (float) active.livingWaveCombatMobs.size() / Math.max(1, active.waveCombatInitialCount));
		return active;
	}

	private static ListTag saveExecutedPlan(List<DynamicRaidTypeManager.SpawnInstruction> plan) {
		ListTag list = new ListTag();
		for (DynamicRaidTypeManager.SpawnInstruction instruction : plan) {
			CompoundTag entry = new CompoundTag();
			entry.putString("entityId", instruction.entityId());
			entry.putInt("count", instruction.count());
			list.add(entry);
		}
		return list;
	}

	/**
	 * Every instruction needs a parseable entity id and a positive count; anything else
	 * invalidates the snapshot.
	 */
	private static List<DynamicRaidTypeManager.SpawnInstruction> loadExecutedPlan(CompoundTag tag, String key) {
		List<DynamicRaidTypeManager.SpawnInstruction> plan = new ArrayList<>();
		for (Tag rawEntry : readRaidList(tag, key, Tag.TAG_COMPOUND)) {
			CompoundTag entry = (CompoundTag) rawEntry;
			requireRaidTag(entry, "entityId", Tag.TAG_STRING);
			requireRaidTag(entry, "count", Tag.TAG_INT);
			String entityId = entry.getString("entityId");
			int count = entry.getInt("count");
			if (ResourceLocation.tryParse(entityId) == null || count <= 0)
				throw new IllegalArgumentException("Invalid raid spawn instruction " + entityId);
			plan.add(new DynamicRaidTypeManager.SpawnInstruction(entityId, count));
		}
		return plan;
	}

	private static ListTag saveMemberIds(Set<UUID> members) {
		ListTag list = new ListTag();
		// Sorting makes the saved list independent of HashSet iteration order.
		members.stream().sorted().map(NbtUtils::createUUID).forEach(list::add);
		return list;
	}

	private static void loadMemberIds(CompoundTag tag, String key, Set<UUID> members) {
		// A UUID listed twice under one key invalidates the snapshot.
		for (Tag raw : readRaidList(tag, key, Tag.TAG_INT_ARRAY))
			if (!members.add(NbtUtils.loadUUID(raw)))
				throw new IllegalArgumentException("Duplicate member in " + key);
	}

	private static ListTag readRaidList(CompoundTag tag, String key, int elementType) {
		Tag value = tag.get(key);
		// An empty list is accepted whatever element type it records. A non-empty list must hold
		// exactly the expected tag type.
		if (value instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType))
			return list;
		throw new IllegalArgumentException("Invalid saved raid list " + key);
	}

	/**
	 * Throws when the key is missing or holds a different tag type, so every later get reads a
	 * real value.
	 */
	private static void requireRaidTag(CompoundTag tag, String key, int type) {
		if (!tag.contains(key, type))
			throw new IllegalArgumentException("Missing or invalid saved raid field " + key);
	}

	// ---- Raid Tracking ----

	private static ActiveCustomRaidBar startCustomRaidBar(ServerLevel level, BlockPos center, BlockPos townHallPos,
			DynamicRaidTypeManager.RaidTypeDefinition raidDef,
			String raidName, int colonyRaidLevel, String locationLabel, RandomSource random,
			int forcedFirstWaveCount) {
		// Same as the full overload with a colony id of 0.
		return startCustomRaidBar(level, center, townHallPos, raidDef, raidName, colonyRaidLevel, locationLabel,
				random, forcedFirstWaveCount, 0);
	}

	/**
	 * Builds the raid and spawns wave 0. If wave 0 spawns nothing, the boss bar is closed and null
	 * is returned, so only raids with a first wave are registered, marked dirty and shown to
	 * players. The bar id is used up even on failure.
	 */
	private static ActiveCustomRaidBar startCustomRaidBar(ServerLevel level, BlockPos center, BlockPos townHallPos,
			DynamicRaidTypeManager.RaidTypeDefinition raidDef,
			String raidName, int colonyRaidLevel, String locationLabel, RandomSource random,
			int forcedFirstWaveCount, int colonyId) {
		ActiveCustomRaidBar active = new ActiveCustomRaidBar();
		active.id = nextCustomRaidBarId++;
		active.raidUuid = UUID.randomUUID();
		active.level = level;
		active.center = center.immutable();
		active.targetPos = townHallPos.immutable();
		active.colonyId = colonyId;
		active.colonyRaidLevel = colonyRaidLevel;
		active.startGameTime = level.getGameTime();
		active.raidName = (raidName == null || raidName.isBlank()) ? "Raid" : raidName;
		active.definition = DynamicRaidTypeManager.copyDefinition(raidDef);
		active.raidLocationLabel = (locationLabel == null || locationLabel.isBlank())
				? computeRaidLocationLabel(townHallPos, center)
				: locationLabel;
		// The radius is at least 1 block, which the snapshot check on restore also requires.
		active.visibilityRadiusBlocks = Math.max(1, estimateRaidVisibilityRadius(level, townHallPos));
		active.visibilityRadiusSq = (double) active.visibilityRadiusBlocks * active.visibilityRadiusBlocks;
		active.totalWaveCount = DynamicRaidTypeManager.getWaveCount(active.definition);
		active.raidRandom = random;
		// Negative forced counts are treated as 0, meaning "use the wave's normal spawn plan".
		active.forcedFirstWaveCount = Math.max(0, forcedFirstWaveCount);

		createRaidBossBar(active);
		active.bossBar.setProgress(1.0F);

		if (!beginWave(active, 0)) {
			closeBossBar(active);
			return null;
		}

		ACTIVE_CUSTOM_RAID_BARS.put(active.id, active);
		raidSnapshotsDirty = true;
		syncBossBarPlayers(active);
		return active;
	}

	/**
	 * The bar starts with the plain title. updateBossBarTitle later replaces it with the
	 * wave-aware one.
	 */
	private static void createRaidBossBar(ActiveCustomRaidBar active) {
		active.bossBar = new ServerBossEvent(
				Component.literal(DynamicRaidTypeManager.formatRaidTitle(active.raidName, active.raidLocationLabel)),
				BossEvent.BossBarColor.RED,
				BossEvent.BossBarOverlay.NOTCHED_10);
		active.bossBar.setVisible(true);
	}

	/**
	 * Spawns one wave and records every accepted entity as a member. When nothing spawns it
	 * returns false, leaving the wave index, state and counts as they were. A forced count
	 * replaces the random plan only for wave 0.
	 */
	private static boolean beginWave(ActiveCustomRaidBar active, int waveIndex) {
		DynamicRaidTypeManager.RaidTypeDefinition def = active.definition;
		if (def == null) {
			return false;
		}

		DynamicRaidTypeManager.RaidWaveDefinition wave = DynamicRaidTypeManager.getWave(def, waveIndex);
		if (wave == null) {
			return false;
		}

		List<DynamicRaidTypeManager.SpawnInstruction> spawnPlan;
		if (waveIndex == 0 && active.forcedFirstWaveCount > 0) {
			spawnPlan = DynamicRaidTypeManager.resolveForcedSpawnPlanForWave(def, waveIndex,
					active.forcedFirstWaveCount);
		} else {
			spawnPlan = DynamicRaidTypeManager.resolveSpawnPlanForWave(def, waveIndex, active.raidRandom, false);
		}

		active.waveExecutedPlan = new ArrayList<>();
		int spawned = 0;
		// Each instruction records what was actually accepted. For example, a plan of five zombies
		// with three accepted adds three to the wave plan, to the raid plan and to the total.
		for (DynamicRaidTypeManager.SpawnInstruction instruction : spawnPlan) {
			List<Entity> entities = spawnEntities(active.level, active.center, active.raidRandom,
					instruction.entityId(),
					instruction.count());
			int accepted = entities.size();
			if (accepted <= 0) {
				continue;
			}
			active.waveExecutedPlan.add(new DynamicRaidTypeManager.SpawnInstruction(instruction.entityId(), accepted));
			spawned += accepted;
			active.totalSpawnedCount += accepted;
			for (Entity entity : entities) {
				UUID id = entity.getUUID();
				active.entityUuids.add(id);
				RAID_BY_MEMBER.put(id, active);
				// The mark ties the entity to this raid's UUID, so reconcile and cleanup can check
				// it after restarts and chunk reloads.
				markRaidMember(entity, active.raidUuid);
				// Only Mob entities count toward wave progress and advancement. Other entity kinds
				// are members but never counted as living combat mobs.
				if (entity instanceof Mob) {
					active.livingWaveCombatMobs.add(id);
				}
			}
			mergeExecutedPlan(active.executedPlan, instruction.entityId(), accepted);
		}

		if (spawned <= 0) {
			return false;
		}

		active.currentWaveIndex = waveIndex;
		// waveCombatInitialCount is the size of the living set, which holds only this wave's mobs
		// here. It is empty for wave 0, and startWaveInterstitial cleared it before later waves.
		active.waveInitialCount = Math.max(1, spawned);
		active.waveCombatInitialCount = active.livingWaveCombatMobs.size();
		active.initialCount = active.totalSpawnedCount;
		active.waveStartGameTime = active.level.getGameTime();
		active.waveState = WaveState.ACTIVE;
		active.interWaveUntilTick = 0;
		raidSnapshotsDirty = true;
		updateBossBarTitle(active);
		active.bossBar.setProgress(1.0F);
		syncBossBarPlayers(active);
		return true;
	}

	/**
	 * Adds count to the first instruction with the same entity id, or appends a new one. For
	 * example, [zombie 3] plus zombie 2 becomes [zombie 5].
	 */
	private static void mergeExecutedPlan(List<DynamicRaidTypeManager.SpawnInstruction> executedPlan, String entityId,
			int count) {
		for (int i = 0; i < executedPlan.size(); i++) {
			DynamicRaidTypeManager.SpawnInstruction existing = executedPlan.get(i);
			if (existing.entityId().equals(entityId)) {
				executedPlan.set(i, new DynamicRaidTypeManager.SpawnInstruction(entityId, existing.count() + count));
				return;
			}
		}
		executedPlan.add(new DynamicRaidTypeManager.SpawnInstruction(entityId, count));
	}

	private static void updateBossBarTitle(ActiveCustomRaidBar active) {
		String title = DynamicRaidTypeManager.formatRaidTitleWithWave(active.definition, active.raidName,
				active.raidLocationLabel, active.currentWaveIndex, active.totalWaveCount);
		active.bossBar.setName(Component.literal(title));
	}

	/**
	 * Ticks each raid on this server in start order over a copy of the map, since raids are
	 * removed during the loop. For each raid it checks overall expiry, the interstitial countdown,
	 * guidance, viewers, wave advance, the town-hall breach and the bar progress, in that order.
	 */
	private static void tickActiveCustomRaidBars(MinecraftServer server) {
		if (ACTIVE_CUSTOM_RAID_BARS.isEmpty())
			return;

		for (ActiveCustomRaidBar active : List.copyOf(ACTIVE_CUSTOM_RAID_BARS.values())) {

			ServerLevel world = active.level;
			if (world.getServer() != server)
				continue;

			// Expiry is measured from raid start, not wave start. For example, 600 seconds is
			// 12000 ticks, after which every member is discarded without a victory or defeat
			// message.
			long maxDurationTicks = CustomRaidConfig.RAID_BOSS_BAR_MAX_DURATION_SECONDS.get() * 20L;
			if (world.getGameTime() - active.startGameTime > maxDurationTicks) {
				cleanupRaidEntities(active);
				closeBossBar(active);
				ACTIVE_CUSTOM_RAID_BARS.remove(active.id);
				raidSnapshotsDirty = true;
				continue;
			}

			if (active.waveState == WaveState.INTERSTITIAL) {
				long remainingTicks = active.interWaveUntilTick - world.getGameTime();
				if (remainingTicks > 0) {
					// Rounds up. For example, 21 remaining ticks show as 2 seconds.
					int remainingSeconds = (int) Math.ceil(remainingTicks / 20.0);
					active.bossBar.setName(Component.literal(
							DynamicRaidTypeManager.formatRaidTitleWithWave(active.definition, active.raidName,
									active.raidLocationLabel, active.currentWaveIndex, active.totalWaveCount)
									+ " — Next wave in " + remainingSeconds + "s"));
					active.bossBar.setProgress(0.0F);
					syncBossBarPlayers(active);
					continue;
				}

				// If the next wave spawns nothing, the raid ends without a victory message and all
				// members are discarded.
				if (!beginWave(active, active.currentWaveIndex + 1)) {
					cleanupRaidEntities(active);
					closeBossBar(active);
					ACTIVE_CUSTOM_RAID_BARS.remove(active.id);
					raidSnapshotsDirty = true;
				}
				continue;
			}

			int alive = active.livingWaveCombatMobs.size();
			boolean shouldGuide = world.getGameTime() - active.lastGuidanceTick >= CustomRaidConfig.RAID_GUIDANCE_INTERVAL_TICKS
					.get();
			// The colony target is only looked up when guidance runs now or combat mobs are alive;
			// otherwise it stays null.
			LivingEntity preferredTarget = shouldGuide || alive > 0 ? findPreferredColonyTarget(active) : null;
			if (shouldGuide) {
				guideRaidMobsTowardTownHall(active, preferredTarget);
				active.lastGuidanceTick = world.getGameTime();
			}

			syncBossBarPlayers(active);

			AdvanceDecision advance = shouldAdvanceWave(active, alive);
			if (advance != AdvanceDecision.NONE) {
				runWaveEndHooks(active, alive);
				// Reaching the advance condition on the last wave is a victory. Earlier waves move
				// into the interstitial pause instead.
				boolean isLastWave = active.currentWaveIndex >= active.totalWaveCount - 1;
				if (isLastWave) {
					announceCustomRaidVictory(active);
					cleanupRaidEntities(active);
					closeBossBar(active);
					ACTIVE_CUSTOM_RAID_BARS.remove(active.id);
					raidSnapshotsDirty = true;
				} else {
					startWaveInterstitial(active);
				}
				continue;
			}

			// The breach check runs only when the colony offers no target while combat mobs live.
			// Any live member marked for this raid within 16 blocks of the town hall (squared
			// distance below 256) ends the raid as a defeat.
			if (preferredTarget == null && alive > 0) {
				boolean raidFailed = false;
				for (UUID uuid : active.entityUuids) {
					Entity entity = active.level.getEntity(uuid);
					if (!(entity instanceof Mob mob) || !mob.isAlive()
							|| !active.raidUuid.equals(getRaidMemberUuid(mob))) {
						continue;
					}
					double distToTownHall = mob.distanceToSqr(active.targetPos.getX() + 0.5, active.targetPos.getY(),
							active.targetPos.getZ() + 0.5);
					if (distToTownHall < 16.0 * 16.0) {
						announceCustomRaidDefeat(active);
						cleanupRaidEntities(active);
						closeBossBar(active);
						ACTIVE_CUSTOM_RAID_BARS.remove(active.id);
						raidSnapshotsDirty = true;
						raidFailed = true;
						break;
					}
				}
				if (raidFailed)
					continue;
			}

			// Progress is the living fraction of this wave's combat mobs. For example, 3 of 12
			// alive gives 0.25, and a wave with no combat mobs divides by 1.
			float progress = Mth.clamp(
					(float) alive / Math.max(1, active.waveCombatInitialCount),
					0.0F, 1.0F);
			active.bossBar.setProgress(progress);
			updateBossBarTitle(active);
		}
	}

	/**
	 * Reads the wave's advance mode. Percent and timeout modes advance only on their own
	 * condition. The any mode checks all defeated, then percent, then timeout. Any other mode
	 * waits until every combat mob is dead, which is also the rule when the wave cannot be found.
	 */
	private static AdvanceDecision shouldAdvanceWave(ActiveCustomRaidBar active, int alive) {
		DynamicRaidTypeManager.RaidTypeDefinition def = active.definition;
		DynamicRaidTypeManager.RaidWaveDefinition wave = def != null
				? DynamicRaidTypeManager.getWave(def, active.currentWaveIndex)
				: null;
		if (wave == null) {
			return alive <= 0 ? AdvanceDecision.ALL_DEFEATED : AdvanceDecision.NONE;
		}

		String mode = DynamicRaidTypeManager.normalizeAdvanceMode(wave);
		boolean allDefeated = alive <= 0;
		boolean percentReached = false;
		// A killPercent of 0 disables the percent rule. The percentage uses integer division: 9
		// killed of 12 gives 75, which meets a threshold of 70 but not 76.
		if (wave.killPercent > 0 && active.waveCombatInitialCount > 0) {
			int killed = active.waveCombatInitialCount - alive;
			int percent = (killed * 100) / active.waveCombatInitialCount;
			percentReached = percent >= wave.killPercent;
		}
		// A maxDurationSeconds of 0 disables the timeout. Time is measured from the start of the
		// current wave.
		boolean timedOut = wave.maxDurationSeconds > 0
				&& active.level.getGameTime() - active.waveStartGameTime >= wave.maxDurationSeconds * 20L;

		return switch (mode) {
			case DynamicRaidTypeManager.ADVANCE_PERCENT_KILLED -> percentReached ? AdvanceDecision.PERCENT_KILLED : AdvanceDecision.NONE;
			case DynamicRaidTypeManager.ADVANCE_TIMEOUT -> timedOut ? AdvanceDecision.TIMEOUT : AdvanceDecision.NONE;
			case DynamicRaidTypeManager.ADVANCE_ANY -> allDefeated ? AdvanceDecision.ALL_DEFEATED
					: percentReached ? AdvanceDecision.PERCENT_KILLED
							: timedOut ? AdvanceDecision.TIMEOUT : AdvanceDecision.NONE;
			default -> allDefeated ? AdvanceDecision.ALL_DEFEATED : AdvanceDecision.NONE;
		};
	}

	private enum AdvanceDecision {
		NONE, ALL_DEFEATED, PERCENT_KILLED, TIMEOUT
	}

	/**
	 * Either discards the ending wave's members or moves them to the retained set, as the wave
	 * defines. The countdown then starts using the ending wave's delay, or 5 seconds if the wave
	 * cannot be found. Negative delays count as 0.
	 */
	private static void startWaveInterstitial(ActiveCustomRaidBar active) {
		clearWaveMobTracking(active, shouldDespawnRemainingOnNextWave(active));
		DynamicRaidTypeManager.RaidTypeDefinition def = active.definition;
		DynamicRaidTypeManager.RaidWaveDefinition wave = def != null
				? DynamicRaidTypeManager.getWave(def, active.currentWaveIndex)
				: null;
		int delaySeconds = wave != null ? Math.max(0, wave.interWaveDelaySeconds) : 5;
		active.waveState = WaveState.INTERSTITIAL;
		active.interWaveUntilTick = active.level.getGameTime() + delaySeconds * 20L;
		raidSnapshotsDirty = true;
		active.bossBar.setProgress(0.0F);
		syncBossBarPlayers(active);
	}

	/**
	 * Sends the ending wave's message to players in range, then runs its end commands. Both use a
	 * context limited to this wave's plan and alive count.
	 */
	private static void runWaveEndHooks(ActiveCustomRaidBar active, int alive) {
		DynamicRaidTypeManager.RaidTypeDefinition def = active.definition;
		DynamicRaidTypeManager.RaidWaveDefinition wave = def != null
				? DynamicRaidTypeManager.getWave(def, active.currentWaveIndex)
				: null;
		if (wave == null) {
			return;
		}

		RaidCommandExecutor.RaidMessageContext ctx = buildMessageContext(active, alive, true);
		if (wave.endMessage != null && !wave.endMessage.isBlank()) {
			String message = RaidCommandExecutor.substitutePlaceholders(wave.endMessage, ctx);
			Component component = Component.literal(message);
			for (ServerPlayer player : active.level.players()) {
				if (player.blockPosition().distSqr(active.targetPos) <= active.visibilityRadiusSq) {
					player.sendSystemMessage(component);
				}
			}
		}
		RaidCommandExecutor.runCommands(active.level, active.targetPos, active.visibilityRadiusBlocks,
				wave.endCommands, ctx);
	}

	/**
	 * waveScoped picks this wave's spawn plan for placeholders; otherwise the whole raid's merged
	 * plan is used.
	 */
	private static RaidCommandExecutor.RaidMessageContext buildMessageContext(ActiveCustomRaidBar active,
			int waveAliveCount, boolean waveScoped) {
		DynamicRaidTypeManager.RaidTypeDefinition def = active.definition;
		List<DynamicRaidTypeManager.SpawnInstruction> plan = waveScoped ? active.waveExecutedPlan
				: active.executedPlan;
		return new RaidCommandExecutor.RaidMessageContext(
				def,
				active.raidName,
				active.raidLocationLabel,
				active.colonyRaidLevel,
				active.totalSpawnedCount,
				plan,
				active.currentWaveIndex,
				active.totalWaveCount,
				active.waveInitialCount,
				waveAliveCount);
	}

	private static boolean shouldDespawnRemainingOnNextWave(ActiveCustomRaidBar active) {
		DynamicRaidTypeManager.RaidTypeDefinition def = active.definition;
		DynamicRaidTypeManager.RaidWaveDefinition wave = def != null
				? DynamicRaidTypeManager.getWave(def, active.currentWaveIndex)
				: null;
		return wave != null && wave.despawnRemainingOnNextWave;
	}

	/**
	 * Kept mobs move to the retained set. They stay in the member index, so they survive
	 * reconcile, are excluded from colony targets and are discarded when the raid ends. They no
	 * longer count toward progress or receive guidance.
	 */
	private static void clearWaveMobTracking(ActiveCustomRaidBar active, boolean despawn) {
		if (despawn) {
			cleanupCurrentWaveMobs(active);
		} else {
			active.retainedEntityUuids.addAll(active.entityUuids);
			active.livingWaveCombatMobs.clear();
			active.entityUuids.clear();
			active.behaviorCycleStartTime.clear();
		}
	}

	private static void cleanupCurrentWaveMobs(ActiveCustomRaidBar active) {
		// discardRaidMembers also empties entityUuids, so all three per-wave collections end up
		// empty.
		discardRaidMembers(active, active.entityUuids);
		active.livingWaveCombatMobs.clear();
		active.behaviorCycleStartTime.clear();
	}

	/**
	 * Drops each index entry only if it still points to this raid, then searches the raid's level
	 * and then every other level. An entity is discarded only if it is alive and still marked for
	 * this raid. A member in an unloaded chunk is not found here, but with its index entry gone,
	 * reconcile discards it when it loads again.
	 */
	private static void discardRaidMembers(ActiveCustomRaidBar active, Set<UUID> members) {
		for (UUID id : Set.copyOf(members)) {
			RAID_BY_MEMBER.remove(id, active);
			Entity entity = active.level.getEntity(id);
			if (entity == null) {
				for (ServerLevel level : active.level.getServer().getAllLevels()) {
					if (level == active.level)
						continue;
					entity = level.getEntity(id);
					if (entity != null)
						break;
				}
			}
			if (entity != null && entity.isAlive()
					&& active.raidUuid.equals(getRaidMemberUuid(entity)))
				entity.discard();
		}
		members.clear();
	}

	/**
	 * Steers current-wave members either at a colony target or at the town hall. Chasing a target
	 * uses speed 1.25 and sets it as the attack target; walking to the town hall uses 1.15 and
	 * clears any target. Members whose mark no longer names this raid are skipped.
	 */
	private static void guideRaidMobsTowardTownHall(ActiveCustomRaidBar active, LivingEntity preferredTarget) {
		if (active.targetPos == null) {
			return;
		}

		double targetX = preferredTarget != null ? preferredTarget.getX() : active.targetPos.getX() + 0.5;
		double targetY = preferredTarget != null ? preferredTarget.getY() : active.targetPos.getY();
		double targetZ = preferredTarget != null ? preferredTarget.getZ() : active.targetPos.getZ() + 0.5;
		long currentTick = active.level.getGameTime();

		for (UUID uuid : active.entityUuids) {
			Entity entity = active.level.getEntity(uuid);
			if (!(entity instanceof Mob mob) || !mob.isAlive()
					|| !active.raidUuid.equals(getRaidMemberUuid(mob))) {
				continue;
			}

			// Only mobs in the steering half of their behavior cycle are redirected. The rest keep
			// their own AI until their cycle returns.
			if (active.shouldInjectBehavior(uuid, currentTick)) {
				if (preferredTarget != null) {
					mob.setTarget(preferredTarget);
					mob.getNavigation().moveTo(targetX, targetY, targetZ, 1.25);
					mob.getLookControl().setLookAt(preferredTarget, 30.0F, 30.0F);
				} else {
					mob.setTarget(null);
					mob.getNavigation().moveTo(targetX, targetY, targetZ, 1.15);
					mob.getLookControl().setLookAt(targetX, targetY, targetZ, 30.0F, 30.0F);
				}
			}
		}
	}

	/**
	 * The filter keeps the raid's own current and retained members from being chosen as the colony
	 * target.
	 */
	private static LivingEntity findPreferredColonyTarget(ActiveCustomRaidBar active) {
		return MinecoloniesIntegration.findPreferredColonyTarget(
				active.level,
				active.colonyId,
				active.targetPos,
				entity -> !active.entityUuids.contains(entity.getUUID())
						&& !active.retainedEntityUuids.contains(entity.getUUID()));
	}

	/**
	 * Removes viewers who are gone, in another level or outside the radius around the town hall.
	 * It then adds every player in the raid's level who is within that radius.
	 */
	private static void syncBossBarPlayers(ActiveCustomRaidBar active) {
		for (ServerPlayer viewer : List.copyOf(active.bossBar.getPlayers())) {
			if (viewer.isRemoved() || viewer.level() != active.level
					|| viewer.blockPosition().distSqr(active.targetPos) > active.visibilityRadiusSq) {
				active.bossBar.removePlayer(viewer);
			}
		}

		for (ServerPlayer player : active.level.players()) {
			if (player.blockPosition().distSqr(active.targetPos) <= active.visibilityRadiusSq) {
				active.bossBar.addPlayer(player);
			}
		}
	}

	private static void closeBossBar(ActiveCustomRaidBar active) {
		active.bossBar.setVisible(false);
		active.bossBar.removeAllPlayers();
	}

	/**
	 * Current-wave members are discarded first, then members retained from earlier waves.
	 */
	private static void cleanupRaidEntities(ActiveCustomRaidBar active) {

		cleanupCurrentWaveMobs(active);
		discardRaidMembers(active, active.retainedEntityUuids);
	}

	private static void announceCustomRaidVictory(ActiveCustomRaidBar active) {
		DynamicRaidTypeManager.RaidTypeDefinition def = active.definition;
		// Without a definition, a default template is used. Placeholders are filled from the whole
		// raid with zero alive.
		String template = def != null ? def.victoryMessage : "{title} has been defeated!";
		RaidCommandExecutor.RaidMessageContext ctx = buildMessageContext(active, 0, false);
		String message = RaidCommandExecutor.substitutePlaceholders(template, ctx);
		Component victoryMessage = Component.literal(message);

		for (ServerPlayer player : active.level.players()) {
			if (player.blockPosition().distSqr(active.targetPos) <= active.visibilityRadiusSq) {
				player.sendSystemMessage(victoryMessage);
			}
		}
		if (def != null) {
			RaidCommandExecutor.runCommands(active.level, active.targetPos, active.visibilityRadiusBlocks,
					def.victoryCommands, ctx);
		}
		// The victory sound plays at the raid's spawn center; the defeat sound plays at the town
		// hall.
		active.level.playSound(null, active.center, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 1.0F,
				1.0F);
	}

	private static void announceCustomRaidDefeat(ActiveCustomRaidBar active) {
		DynamicRaidTypeManager.RaidTypeDefinition def = active.definition;
		String template = def != null ? def.defeatMessage : "{title} has breached your colony!";
		int alive = active.livingWaveCombatMobs.size();
		RaidCommandExecutor.RaidMessageContext ctx = buildMessageContext(active, alive, false);
		String message = RaidCommandExecutor.substitutePlaceholders(template, ctx);
		Component defeatMessage = Component.literal(message);

		for (ServerPlayer player : active.level.players()) {
			if (player.blockPosition().distSqr(active.targetPos) <= active.visibilityRadiusSq) {
				player.sendSystemMessage(defeatMessage);
			}
		}
		if (def != null) {
			RaidCommandExecutor.runCommands(active.level, active.targetPos, active.visibilityRadiusBlocks,
					def.defeatCommands, ctx);
		}
		// The defeat message reports the current wave's living combat mobs as the alive count.
		active.level.playSound(null, active.targetPos, SoundEvents.WITHER_DEATH, SoundSource.MASTER, 1.0F, 0.5F);
	}

	// ---- Utilities ----

	private static ServerPlayer getRandomPlayer(ServerLevel world, RandomSource random) {
		// Returns null when the level has no players. Otherwise every player has the same chance.
		List<ServerPlayer> players = world.players();
		if (players.isEmpty())
			return null;
		return players.get(random.nextInt(players.size()));
	}

	/**
	 * Collects the colonies that have at least one living, non-spectating player inside them,
	 * keeping each colony once even if several players are there. It then keeps those with a raid
	 * type eligible at this time and picks one uniformly, or returns null.
	 */
	private static MinecoloniesIntegration.RaidColony pickScheduledColony(ServerLevel world, RandomSource random,
			long timeOfDay) {
		Map<Integer, MinecoloniesIntegration.RaidColony> candidates = new LinkedHashMap<>();
		for (ServerPlayer player : world.players()) {
			if (player.isSpectator() || !player.isAlive())
				continue;
			MinecoloniesIntegration.RaidColony colony = MinecoloniesIntegration.resolveRaidColony(world,
					player.blockPosition(), -1);
			if (colony == null || colony.raidLevel() < 0)
				continue;
			candidates.putIfAbsent(colony.id(), colony);
		}
		List<MinecoloniesIntegration.RaidColony> eligible = candidates.values().stream()
				.filter(colony -> DynamicRaidTypeManager.hasEligibleRaidForColony(colony.raidLevel(), timeOfDay))
				.toList();
		return eligible.isEmpty() ? null : eligible.get(random.nextInt(eligible.size()));
	}

	/**
	 * Picks a random surface point within a square of side 2r+1 around the anchor. For example,
	 * r=32 gives x and z offsets from -32 to 32. y is one above the highest motion-blocking
	 * non-leaf block.
	 */
	private static BlockPos findRaidLocationNearPlayer(ServerLevel world, ServerPlayer anchor, RandomSource random) {
		if (anchor == null)
			return null;

		int radius = CustomRaidConfig.RAID_SPAWN_SEARCH_RADIUS_BLOCKS.get();
		int x = anchor.blockPosition().getX() + random.nextInt(radius * 2 + 1) - radius;
		int z = anchor.blockPosition().getZ() + random.nextInt(radius * 2 + 1) - radius;
		int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;

		return new BlockPos(x, y, z);
	}

	/**
	 * Same square search as findRaidLocationNearPlayer, centred on a fixed position. For example,
	 * r=32 around x=100 gives x from 68 to 132.
	 */
	private static BlockPos findRaidLocationNearPosition(ServerLevel world, BlockPos center, RandomSource random) {
		if (center == null)
			return null;

		int radius = CustomRaidConfig.RAID_SPAWN_SEARCH_RADIUS_BLOCKS.get();
		int x = center.getX() + random.nextInt(radius * 2 + 1) - radius;
		int z = center.getZ() + random.nextInt(radius * 2 + 1) - radius;
		int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;

		return new BlockPos(x, y, z);
	}

	/**
	 * Walks the eight compass directions, starting at a random one, from 6 to 14 chunks out: 96 to
	 * 224 blocks along each moving axis. The first point outside the colony wins, placed on the
	 * surface. Diagonal points lie farther away because both axes move. Returns null if all 72
	 * points are inside.
	 */
	private static BlockPos findRaidSpawnOutsideColony(ServerLevel world, BlockPos townHallPos, RandomSource random) {
		if (townHallPos == null)
			return null;

		int[][] directions = {
				{ 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 },
				{ 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 }
		};
		int start = random.nextInt(directions.length);

		for (int i = 0; i < directions.length; i++) {
			int[] direction = directions[(start + i) % directions.length];

			for (int chunkDistance = 6; chunkDistance <= 14; chunkDistance++) {
				int x = townHallPos.getX() + direction[0] * chunkDistance * 16;
				int z = townHallPos.getZ() + direction[1] * chunkDistance * 16;
				BlockPos candidate = new BlockPos(x, townHallPos.getY(), z);

				if (!MinecoloniesIntegration.isPlayerInsideClosestColony(world, candidate)) {
					int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
					return new BlockPos(x, y, z);
				}
			}
		}

		return null;
	}

	/**
	 * Returns the name alone when the label is blank, otherwise "name - label".
	 */
	private static String formatRaidBarTitle(String raidName, String locationLabel) {
		if (locationLabel == null || locationLabel.isBlank()) {
			return raidName;
		}
		return raidName + " - " + locationLabel;
	}

	/**
	 * Names the direction from the town hall to the raid, ignoring axis offsets under 8 blocks;
	 * negative z is North and negative x is West. For example, dx=120, dz=-120 gives "North East",
	 * and dx=5, dz=3 gives "Center".
	 */
	private static String computeRaidLocationLabel(BlockPos townHallPos, BlockPos raidPos) {

		int dx = raidPos.getX() - townHallPos.getX();
		int dz = raidPos.getZ() - townHallPos.getZ();
		String northSouth = Math.abs(dz) < 8 ? "" : (dz < 0 ? "North" : "South");
		String eastWest = Math.abs(dx) < 8 ? "" : (dx < 0 ? "West" : "East");
		if (northSouth.isEmpty() && eastWest.isEmpty()) {
			return "Center";
		}
		if (northSouth.isEmpty()) {
			return eastWest;
		}
		if (eastWest.isEmpty()) {
			return northSouth;
		}
		return northSouth + " " + eastWest;
	}

	/**
	 * Probes the four axis directions chunk by chunk, up to 24 chunks (384 blocks), and keeps the
	 * farthest first point found outside the colony. For example, if east leaves at chunk 5 and
	 * the others earlier, the estimate is 80 blocks plus the margin. The fallback is used only
	 * when every probe in every direction is inside.
	 */
	private static int estimateRaidVisibilityRadius(ServerLevel level, BlockPos townHallPos) {
		int estimatedColonyRadius = 0;
		int step = 16;
		int maxProbeChunks = 24;
		int[][] directions = {
				{ 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }
		};

		for (int[] direction : directions) {
			for (int chunks = 1; chunks <= maxProbeChunks; chunks++) {
				int x = townHallPos.getX() + direction[0] * chunks * step;
				int z = townHallPos.getZ() + direction[1] * chunks * step;
				BlockPos probe = new BlockPos(x, townHallPos.getY(), z);
				if (!MinecoloniesIntegration.isPlayerInsideClosestColony(level, probe)) {
					estimatedColonyRadius = Math.max(estimatedColonyRadius, chunks * step);
					break;
				}
			}
		}

		if (estimatedColonyRadius <= 0) {
			estimatedColonyRadius = CustomRaidConfig.RAID_VISIBILITY_FALLBACK_RADIUS_BLOCKS.get();
		}

		return estimatedColonyRadius + CustomRaidConfig.RAID_VISIBILITY_MARGIN_BLOCKS.get();
	}

	/**
	 * Carries a raid attempt's outcome. A success holds the spawned count, which forceRaid returns
	 * as the command result. A failure always carries 0 and a message for the command source or
	 * the debug log.
	 */
	private static final class RaidExecutionResult {
		final boolean success;
		final int spawned;
		final Component message;

		private RaidExecutionResult(boolean success, int spawned, Component message) {
			this.success = success;
			this.spawned = spawned;
			this.message = message;
		}

		static RaidExecutionResult ok(int spawned, String message) {
			return new RaidExecutionResult(true, spawned, Component.literal(message));
		}

		static RaidExecutionResult fail(String message) {
			return fail(Component.literal(message));
		}

		static RaidExecutionResult fail(Component message) {
			return new RaidExecutionResult(false, 0, message);
		}
	}

	/**
	 * ACTIVE means the current wave's mobs are being fought; INTERSTITIAL means the raid is
	 * counting down to the next wave with no current members.
	 */
	private enum WaveState {
		ACTIVE, INTERSTITIAL
	}

	/**
	 * All state of one running raid. The tick loop mutates it, and the snapshot code saves and
	 * restores it.
	 */
	private static final class ActiveCustomRaidBar {
		/**
		 * In-memory key in ACTIVE_CUSTOM_RAID_BARS. It is not saved and is reassigned on restore.
		 */
		int id;
		/**
		 * Persistent identity of the raid, written into every member's mark and into the snapshot.
		 */
		UUID raidUuid;
		ServerLevel level;
		/**
		 * Spawn point of the waves and the spot where the victory sound plays.
		 */
		BlockPos center;
		/**
		 * Town-hall position. It is the centre for the visibility radius, the breach distance and
		 * fallback guidance.
		 */
		BlockPos targetPos;
		String raidName;
		DynamicRaidTypeManager.RaidTypeDefinition definition;
		String raidLocationLabel;
		/**
		 * Mirrors totalSpawnedCount after each wave and on restore.
		 */
		int initialCount;
		int totalSpawnedCount;
		int colonyRaidLevel;
		int colonyId;
		/**
		 * Accepted spawns merged by entity id over the whole raid, used for raid-wide messages.
		 */
		List<DynamicRaidTypeManager.SpawnInstruction> executedPlan = new ArrayList<>();
		/**
		 * Accepted spawns of the current wave only, used for wave-end placeholders.
		 */
		List<DynamicRaidTypeManager.SpawnInstruction> waveExecutedPlan = new ArrayList<>();
		long startGameTime;
		long lastGuidanceTick;
		long waveStartGameTime;
		/**
		 * Game time at which the interstitial ends and the next wave spawns. It is 0 while a wave
		 * is active.
		 */
		long interWaveUntilTick;
		int visibilityRadiusBlocks;
		/**
		 * Square of the radius, compared directly with squared block distances so no square root
		 * is needed.
		 */
		double visibilityRadiusSq;
		ServerBossEvent bossBar;
		/**
		 * Members of the current wave. It is emptied when the wave ends, whether they are kept or
		 * discarded.
		 */
		final Set<UUID> entityUuids = new HashSet<>();
		/**
		 * Members kept from earlier waves. They are still owned by the raid for reconcile and
		 * final cleanup.
		 */
		final Set<UUID> retainedEntityUuids = new HashSet<>();
		/**
		 * Subset of current members that are Mobs and still alive. Its size is the alive count
		 * that drives progress and advance.
		 */
		final Set<UUID> livingWaveCombatMobs = new HashSet<>();
		/**
		 * Tick at which each mob's steer/free cycle began. Entries are added on first guidance and
		 * cleared with the wave.
		 */
		final Map<UUID, Long> behaviorCycleStartTime = new HashMap<>();

		int currentWaveIndex;
		int waveInitialCount;
		int waveCombatInitialCount;
		int totalWaveCount;
		/**
		 * 0 means wave 0 uses its normal random plan; a positive value forces that total for wave
		 * 0 only.
		 */
		int forcedFirstWaveCount;
		RandomSource raidRandom;
		WaveState waveState = WaveState.ACTIVE;

		private static final int BEHAVIOR_INJECT_TICKS = 100;
		private static final int BEHAVIOR_FREE_TICKS = 100;
		private static final int BEHAVIOR_CYCLE_LENGTH = BEHAVIOR_INJECT_TICKS + BEHAVIOR_FREE_TICKS;

		/**
		 * Records a mob's cycle start on first use, then returns true for the first 100 ticks of
		 * every 200. For example, a start of 1000 steers during 1000–1099, leaves the mob free
		 * during 1100–1199 and steers again from 1200. It is only consulted when guidance runs.
		 */
		boolean shouldInjectBehavior(UUID entityUuid, long currentTick) {
			long startTime = behaviorCycleStartTime.getOrDefault(entityUuid, currentTick);
			if (!behaviorCycleStartTime.containsKey(entityUuid))
				behaviorCycleStartTime.put(entityUuid, startTime);

			long ticksSinceStart = currentTick - startTime;
			long cyclePosition = ticksSinceStart % BEHAVIOR_CYCLE_LENGTH;
			return cyclePosition < BEHAVIOR_INJECT_TICKS;
		}
	}
}
