// Stand-in for Minecraft's Gui (stubs/): the in-game HUD; only keeps the last message shown above the hotbar.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    private Component overlayMessage;

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
    }

    // Host accessor: the last overlay message, or null.
    public Component getOverlayMessage() {
        return overlayMessage;
    }
}
