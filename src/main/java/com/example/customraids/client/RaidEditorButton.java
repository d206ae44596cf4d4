/*
 * Draws a flat button from two filled rectangles and a centred label, with the colours picked by
 * whether the button is active and primary. Callers pass a plain Runnable as the press action, and
 * the Button callback wraps it.
 */
package com.example.customraids.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The editor screens' flat button. Primary buttons draw in the accent colour, the others in the
 * panel colours, and inactive ones are dimmed.
 */
public class RaidEditorButton extends Button {
    private static final int ACCENT = 0xFF91C9EF;
    private static final int PANEL = 0xFF203245;
    private static final int BORDER = 0xFF354556;
    private static final int TEXT = 0xFFEAF0F6;
    private static final int DARK_TEXT = 0xFF141E2A;
    private static final int INACTIVE = 0xFF1B2835;
    private static final int INACTIVE_TEXT = 0xFF6B7C8C;

    private final boolean primary;

    public RaidEditorButton(Component label, int x, int y, int width, int height, boolean primary, Runnable onPress) {
        super(x, y, width, height, label, button -> onPress.run(), DEFAULT_NARRATION);
        this.primary = primary;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = getX();
        int top = getY();
        int right = left + getWidth();
        int bottom = top + getHeight();
        // Inactive takes precedence over primary: an inactive primary button gets the same dim
        // fill and text as any other inactive button.
        int fill = !active ? INACTIVE : primary ? ACCENT : PANEL;
        int text = !active ? INACTIVE_TEXT : primary ? DARK_TEXT : TEXT;
        // The frame covers the whole rectangle and the fill covers it inset by one pixel, which
        // leaves a one-pixel border. An active primary button uses the accent for both, so it
        // shows no separate border.
        graphics.fill(left, top, right, bottom, active && primary ? ACCENT : BORDER);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, fill);
        // For a 20-high button, the top of the label sits at top + 6.
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage().getString(), left + getWidth() / 2,
                top + (getHeight() - 8) / 2, text);
    }
}
