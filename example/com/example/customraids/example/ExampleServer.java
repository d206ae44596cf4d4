// The example host (not part of the mod): does the loader's and a dedicated server's part on the
// stand-ins in stubs/, with one MineColonies colony and one player, and reads console commands.
package com.example.customraids.example;

import com.example.customraids.CustomRaidsMod;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

public final class ExampleServer {
    /**
     * The reader thread queues this single NUL character once standard input ends or fails, and
     * the loop stops when it takes a line equal to it.
     */
    private static final String END_OF_INPUT = "\0";

    public static void main(String[] args) throws Exception {
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        FMLPaths.setGameDir(gameDir);
        // The game folder and the dist are both set before the mod is constructed, so anything the
        // mod reads from them during construction sees these values.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;

        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(CustomRaidsMod.MOD_ID, modBus);
        new CustomRaidsMod(modBus, container);
        // The constructor runs first, so any listener it registers on the bus receives the common
        // setup event.
        modBus.post(new FMLCommonSetupEvent());

        MinecraftServer server = new MinecraftServer(gameDir);
        ColonyManager.INSTANCE.addColony(server.overworld(), new Colony(1, new BlockPos(0, 64, 0), 64, 100));
        ServerPlayer player = server.addPlayer("Steve", 0.5, 64, 0.5, 2);
        server.start();
        System.out.println("Server started. Type console commands, or stop.");

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // readLine blocks, so input is read on its own thread and handed over through the queue.
        // The main loop only polls, so it keeps ticking while nothing is typed.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // The end of input stops the server below.
            }
            lines.add(END_OF_INPUT);
        });
        // Because this is a daemon thread, it does not keep the JVM running if it is still blocked
        // in readLine after the loop ends.
        reader.setDaemon(true);
        reader.start();

        // Index of the first of Steve's messages not yet echoed, so each message is printed only
        // once.
        int printed = 0;
        while (true) {
            // The deadline is taken before any work, so each pass lasts about 50 ms (20 ticks per
            // second), including the time spent on the command and the tick.
            long next = System.nanoTime() + 50_000_000L;
            // At most one queued line is handled per tick. poll returns null when nothing is
            // waiting.
            String line = lines.poll();
            if (line != null && (line.equals(END_OF_INPUT) || line.strip().equals("stop"))) {
                break;
            }
            if (line != null && !line.isBlank()) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.strip());
            }
            server.tickServer();
            for (; printed < player.getMessages().size(); printed++) {
                System.out.println("[Steve] " + player.getMessages().get(printed).getString());
            }
            // If the pass overran, wait is zero or negative and the next tick starts at once.
            // Otherwise the nanoseconds are split for Thread.sleep, so 12,345,678 ns sleeps 12 ms
            // plus 345,678 ns.
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
        server.stop();
        System.out.println("Server stopped.");
    }
}
