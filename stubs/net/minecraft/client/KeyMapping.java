// Stand-in for Minecraft's KeyMapping (stubs/): a named key binding that counts its presses until consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
    }

    public String getName() {
        return name;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    // Called by Minecraft.pressKey for a keyboard key pressed while no screen is open.
    void click(int key) {
        if (type == InputConstants.Type.KEYSYM && keyCode == key) {
            clickCount++;
        }
    }
}
