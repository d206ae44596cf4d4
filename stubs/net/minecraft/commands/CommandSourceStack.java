// Stand-in for Minecraft's CommandSourceStack (stubs/): who runs a command (the console or a player), where, and with what permission.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permission;
    private final boolean silent;

    // player null means the console: its messages are printed to stdout.
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, ServerLevel level, Vec3 position,
            int permission, boolean silent) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.position = position;
        this.permission = permission;
        this.silent = silent;
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(server, player, level, position, permission, silent);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, player, level, position, permission, silent);
    }

    public CommandSourceStack withPermission(int permission) {
        return new CommandSourceStack(server, player, level, position, permission, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, player, level, position, permission, true);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /**
     * Always the player here, null for the console; Minecraft's stack can carry any entity.
     */
    public Entity getEntity() {
        return player;
    }

    public String getTextName() {
        return player != null ? player.getName().getString() : "Server";
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    /**
     * allowLogging is ignored; Minecraft also relays logged results to other operators and the
     * server log.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (!silent) {
            deliver(message.get());
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            deliver(message);
        }
    }

    private void deliver(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            // Printed to stdout, where Minecraft's console source writes to the server log.
            System.out.println(message.getString());
        }
    }
}
