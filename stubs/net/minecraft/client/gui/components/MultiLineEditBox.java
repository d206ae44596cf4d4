// Stand-in for Minecraft's MultiLineEditBox (stubs/): a text area with a character limit, a value listener and a
// placeholder; Enter starts a new line and the wheel scrolls text taller than the box.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * This extends AbstractWidget directly, while Minecraft's MultiLineEditBox is a scrolling text
 * area built on MultilineTextField.
 */
public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    // The text and its editing keys; it stays focused and this box decides when it gets input.
    private final EditBox text;
    private int scroll;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        this.text = new EditBox(font, x, y, width, height, message);
        text.setMaxLength(Integer.MAX_VALUE);
        text.setFocused(true);
    }

    public void setCharacterLimit(int limit) {
        text.setMaxLength(limit);
    }

    public void setValue(String value) {
        text.setValue(value);
    }

    public String getValue() {
        return text.getValue();
    }

    public void setValueListener(Consumer<String> listener) {
        text.setResponder(listener);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return isFocused() && active && text.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !active) {
            return false;
        }
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            text.insertText("\n");
            return true;
        }
        return text.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, lines().length * font.lineHeight + 8 - getHeight());
        if (maxScroll == 0) {
            return false;
        }
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(scrollY) * font.lineHeight));
        return true;
    }

    private String[] lines() {
        // Lines break only at line breaks; Minecraft's text area also wraps long lines to the box
        // width, which this stub never does.
        return getValue().split("\n", -1);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (getValue().isEmpty()) {
            graphics.drawString(font, placeholder, getX() + 4, getY() + 4, 0xFF707070, false);
            return;
        }
        int y = getY() + 4 - scroll;
        for (String line : lines()) {
            if (y >= getY() && y + font.lineHeight <= getY() + getHeight()) {
                graphics.drawString(font, line, getX() + 4, y, 0xFFE0E0E0, false);
            }
            y += font.lineHeight;
        }
    }
}
