// Stand-in for Minecraft's Minecraft client (stubs/): the player, open screen, HUD, font, connection and integrated
// server, with host hooks to join a world, size the GUI, register key mappings and press keys.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player;
    public Screen screen;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private int guiWidth = 427;
    private int guiHeight = 240;

    private Minecraft() {}

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    // The new screen is initialised at the GUI size; null closes the open screen.
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }

    // Host hook: play on `server` as `serverPlayer`; integrated true is singleplayer, false a remote server.
    public void joinWorld(MinecraftServer server, ServerPlayer serverPlayer, boolean integrated) {
        connection = new ClientPacketListener(server, serverPlayer);
        player = new LocalPlayer(connection, serverPlayer);
        singleplayerServer = integrated ? server : null;
    }

    // Host hook: back to the title state, no world and no screen.
    public void leaveWorld() {
        connection = null;
        player = null;
        singleplayerServer = null;
        screen = null;
    }

    // Host hook: the scaled GUI size (427x240 at first); the open screen is initialised again at the new size.
    public void setGuiSize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    // Host hook: posts RegisterKeyMappingsEvent on the mod bus; the mappings registered replace the earlier ones.
    public void registerKeyMappings(IEventBus modBus) {
        keyMappings.clear();
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));
    }

    // Host accessor.
    public List<KeyMapping> getKeyMappings() {
        return keyMappings;
    }

    // Host hook: a key press. An open screen gets it through keyPressed; otherwise the registered mappings bound to
    // it count a click. InputEvent.Key is then posted on NeoForge.EVENT_BUS either way.
    public void pressKey(int keyCode) {
        if (screen != null) {
            screen.keyPressed(keyCode, 0, 0);
        } else {
            keyMappings.forEach(mapping -> mapping.click(keyCode));
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(keyCode));
    }
}
