// Stand-in for Minecraft's LocalPlayer (stubs/): the client's own player, mirroring its server player's name,
// position and permission level; hotbar messages also reach the Gui.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientPacketListener connection, ServerPlayer serverPlayer) {
        super(serverPlayer.level(), serverPlayer.getName().getString(), serverPlayer.getPermissionLevel());
        this.connection = connection;
        setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        super.displayClientMessage(message, overlay);
        if (overlay) {
            Minecraft.getInstance().gui.setOverlayMessage(message, false);
        }
    }
}
