// Stand-in for Minecraft's GuiGraphics (stubs/): draws nothing, but records every string drawn and every
// rectangle filled, in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final List<String> strings = new ArrayList<>();
    private final List<int[]> fills = new ArrayList<>();

    // Host accessor: the strings drawn so far (text, centred text and tooltip lines).
    public List<String> strings() {
        return strings;
    }

    // Host accessor: the rectangles filled so far, each as minX, minY, maxX, maxY and color.
    public List<int[]> fills() {
        return fills;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fills.add(new int[] {minX, minY, maxX, maxY, color});
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        strings.add(text);
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        strings.add(text.getString());
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        strings.add(text.getString());
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        strings.add(text);
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        lines.forEach(line -> strings.add(line.getString()));
    }
}
