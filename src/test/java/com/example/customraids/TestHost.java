package com.example.customraids;

import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Does the loader's part once per test JVM, on a client dist so that the client parts register
 * too, in the build's test-game folder, and starts stand-in servers there.
 */
public final class TestHost {
    public static final Path GAME_DIR = Path.of(System.getProperty("test.gameDir", "target/test-game")).toAbsolutePath();
    public static final IEventBus MOD_BUS;
    public static final ModContainer CONTAINER;

    static {
        delete(GAME_DIR);
        FMLPaths.setGameDir(GAME_DIR);
        FMLEnvironment.dist = Dist.CLIENT;
        MOD_BUS = BusBuilder.builder().build();
        CONTAINER = new ModContainer(CustomRaidsMod.MOD_ID, MOD_BUS);
        new CustomRaidsMod(MOD_BUS, CONTAINER);
        MOD_BUS.post(new FMLCommonSetupEvent());
    }

    private TestHost() {}

    /** A started server with colony 1 (centre 0 64 0, radius 64, raid level 100) and no players. */
    public static MinecraftServer startServer() {
        MinecraftServer server = new MinecraftServer(GAME_DIR);
        ColonyManager.INSTANCE.clear();
        ColonyManager.INSTANCE.addColony(server.overworld(), new Colony(1, new BlockPos(0, 64, 0), 64, 100));
        server.start();
        return server;
    }

    /** Steve, with permission level 2, at the colony centre. */
    public static ServerPlayer addSteve(MinecraftServer server) {
        return server.addPlayer("Steve", 0.5, 64, 0.5, 2);
    }

    /** Runs a line as this player, as typed in chat, and answers the messages it got. */
    public static List<String> run(ServerPlayer player, String line) {
        int before = player.getMessages().size();
        player.serverLevel().getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        return player.getMessages().subList(before, player.getMessages().size()).stream()
                .map(Component::getString).toList();
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    /** Stops the server and deletes its world, so the next test starts afresh. */
    public static void stopAndWipe(MinecraftServer server) {
        server.stop();
        delete(GAME_DIR.resolve("world"));
    }

    public static Path configFile(String name) {
        return FMLPaths.CONFIGDIR.get().resolve(name);
    }

    public static void delete(Path path) {
        if (Files.notExists(path)) {
            return;
        }
        try (Stream<Path> files = Files.walk(path)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
