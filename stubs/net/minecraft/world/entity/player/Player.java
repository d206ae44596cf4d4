// Stand-in for Minecraft's Player (stubs/): name, permission level, spectator flag, and the messages the player received.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final String name;
    private final int permissionLevel;
    private final List<Component> messages = new ArrayList<>();
    private boolean spectator;

    public Player(Level level, String name, int permissionLevel) {
        super(null, level);
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    // Chat and hotbar (overlay) messages go to the same list.
    public void displayClientMessage(Component message, boolean overlay) {
        messages.add(message);
    }

    // Every message received so far, oldest first.
    public List<Component> getMessages() {
        return messages;
    }
}
