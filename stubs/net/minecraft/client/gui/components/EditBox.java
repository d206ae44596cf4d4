// Stand-in for Minecraft's EditBox (stubs/): a one-line text field with a cursor, max length, filter, responder,
// hint and suggestion; a focused box takes typed characters and Backspace, Delete, Left, Right, Home, End.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private String suggestion;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value.substring(0, maxLength));
        }
    }

    // Refused when the filter rejects the text; cut to the max length; the responder always hears it.
    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) {
            responder.accept(value);
        }
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    // Host accessor: the greyed completion shown after the text, or null.
    public String getSuggestion() {
        return suggestion;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void insertText(String text) {
        // The text is inserted as given, line breaks included; Minecraft's EditBox first strips
        // characters not allowed in chat.
        replace(cursor, cursor, text);
    }

    // Replaces value[from, to) with text, cut to fit the max length; skipped when the filter refuses the result.
    private void replace(int from, int to, String text) {
        int room = Math.max(0, maxLength - (value.length() - (to - from)));
        String inserted = text.length() > room ? text.substring(0, room) : text;
        String next = value.substring(0, from) + inserted + value.substring(to);
        if (next.equals(value) || !filter.test(next)) {
            return;
        }
        value = next;
        cursor = from + inserted.length();
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canConsumeInput() {
        return isFocused() && active && visible;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // The section sign is accepted here; Minecraft refuses it along with control characters.
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127) {
            return false;
        }
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Only these six keys are handled, with none of Minecraft's selection, word jumps or
        // clipboard shortcuts.
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE -> replace(Math.max(0, cursor - 1), cursor, "");
            case InputConstants.KEY_DELETE -> replace(cursor, Math.min(value.length(), cursor + 1), "");
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case InputConstants.KEY_HOME -> cursor = 0;
            case InputConstants.KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textY = getY() + (getHeight() - 8) / 2;
        if (value.isEmpty() && hint != null) {
            graphics.drawString(font, hint, getX() + 4, textY, 0xFF707070, false);
        } else if (!value.isEmpty()) {
            graphics.drawString(font, value, getX() + 4, textY, 0xFFE0E0E0, false);
        }
        // This is drawn wherever the cursor is and even when the box is full; Minecraft shows it
        // only with the cursor at the end of text shorter than the max length.
        if (suggestion != null && !suggestion.isEmpty()) {
            graphics.drawString(font, suggestion, getX() + 4 + font.width(value), textY, 0xFF808080, false);
        }
    }
}
