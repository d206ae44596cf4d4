// Stand-in for Minecraft's MinecraftServer (stubs/): one overworld in <game dir>/world, players, commands, ticks, start and stop.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Path worldDir;
    private final ServerLevel overworld;
    private final Commands commands = new Commands();

    public MinecraftServer(Path gameDirectory) {
        worldDir = gameDirectory.resolve("world");
        overworld = new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(worldDir.resolve("data")));
    }

    // Commands are registered, the saved clock and entities come back (each posting EntityJoinLevelEvent), then ServerStartedEvent.
    public void start() {
        // Only these two lifecycle events are posted; NeoForge also posts ServerAboutToStartEvent
        // and ServerStartingEvent before ServerStartedEvent.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        loadLevel();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void tickServer() {
        // No ServerTickEvent.Pre is posted here, unlike NeoForge, which posts it before the levels
        // tick.
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        overworld.getDataStorage().save();
        saveLevel();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public ServerPlayer addPlayer(String name, double x, double y, double z, int permissionLevel) {
        ServerPlayer player = new ServerPlayer(this, overworld, name, permissionLevel);
        player.setPos(x, y, z);
        overworld.addNewPlayer(player);
        return player;
    }

    // The console: permission 4, messages printed to stdout.
    public CommandSourceStack createCommandSourceStack() {
        // The position is fixed at 0, 64, 0 here; Minecraft uses the overworld spawn point and the
        // configured operator permission level.
        return new CommandSourceStack(this, null, overworld, new Vec3(0, 64, 0), 4, false);
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return overworld.dimension().equals(dimension) ? overworld : null;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    // <world>/level.dat: the clocks and every entity of a registered type, with its attachments.
    private void saveLevel() {
        // Minecraft stores entities in region files under the world's entities folder; here they
        // all go into level.dat beside the clocks.
        CompoundTag root = new CompoundTag();
        root.putLong("Time", overworld.getGameTime());
        root.putLong("DayTime", overworld.getDayTime());
        ListTag entities = new ListTag();
        for (Entity entity : overworld.getAllEntities()) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (id != null && entity.isAlive()) {
                CompoundTag tag = entity.saveWithoutId(new CompoundTag());
                tag.putString("id", id.toString());
                entities.add(tag);
            }
        }
        root.put("Entities", entities);
        try {
            Files.createDirectories(worldDir);
            NbtIo.writeCompressed(root, worldDir.resolve("level.dat"));
        } catch (IOException e) {
            LOGGER.error("Could not save the level", e);
        }
    }

    private void loadLevel() {
        Path file = worldDir.resolve("level.dat");
        if (!Files.exists(file)) {
            return;
        }
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(file);
        } catch (IOException e) {
            LOGGER.error("Could not read the level", e);
            return;
        }
        overworld.setGameTime(root.getLong("Time"));
        overworld.setDayTime(root.getLong("DayTime"));
        ListTag entities = root.getList("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag tag = entities.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
            if (type == null) {
                LOGGER.warn("Skipping saved entity of unknown type {}", tag.getString("id"));
                continue;
            }
            Entity entity = type.create(overworld);
            entity.load(tag);
            overworld.addFreshEntity(entity);
        }
    }
}
