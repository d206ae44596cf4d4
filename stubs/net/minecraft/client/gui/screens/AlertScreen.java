// Stand-in for Minecraft's AlertScreen (stubs/): a title, a message and one Back button that runs the callback.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Escape closes this stub through Screen.onClose without running the callback, unlike Minecraft's
 * AlertScreen, which ignores Escape.
 */
public class AlertScreen extends Screen {
    private final Runnable callback;
    private final Component message;

    public AlertScreen(Runnable callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> callback.run())
                .bounds(width / 2 - 100, height / 2 + 40, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTitleAndMessage(this, graphics, message);
    }

    // Shared with ConfirmScreen: the centred title and the wrapped message above the buttons.
    static void renderTitleAndMessage(Screen screen, GuiGraphics graphics, Component message) {
        graphics.drawCenteredString(screen.font, screen.title.getString(), screen.width / 2, screen.height / 2 - 40, 0xFFFFFFFF);
        int y = screen.height / 2 - 20;
        for (FormattedCharSequence line : screen.font.split(message, screen.width - 50)) {
            // Lines start at x 25, not centred as in Minecraft.
            graphics.drawString(screen.font, line, 25, y, 0xFFFFFFFF, false);
            y += screen.font.lineHeight;
        }
    }
}
