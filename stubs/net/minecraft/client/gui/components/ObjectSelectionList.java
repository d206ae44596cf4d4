// Stand-in for Minecraft's ObjectSelectionList (stubs/): a scrolling list of fixed-height rows with one selected;
// a left click on a row goes to that row, and focusing a row selects it.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    // Rows start this far below the list's top edge.
    private static final int ROW_INSET = 4;
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    /**
     * Unlike Minecraft's list, which keeps the minecraft argument, this stub ignores it.
     */
    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return entries;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    @SuppressWarnings("unchecked")
    public void setFocused(GuiEventListener entry) {
        if (entry != null) {
            setSelected((E) entry);
        }
    }

    protected void replaceEntries(Collection<E> newEntries) {
        entries.clear();
        entries.addAll(newEntries);
    }

    public void setScrollAmount(double amount) {
        int maxScroll = Math.max(0, ROW_INSET + entries.size() * itemHeight - getHeight());
        scrollAmount = Math.max(0, Math.min(maxScroll, amount));
    }

    // Host accessor.
    public double getScrollAmount() {
        return scrollAmount;
    }

    protected void centerScrollOn(E entry) {
        setScrollAmount(ROW_INSET + entries.indexOf(entry) * itemHeight + itemHeight / 2.0 - getHeight() / 2.0);
    }

    protected void ensureVisible(E entry) {
        int top = ROW_INSET + entries.indexOf(entry) * itemHeight;
        if (top < scrollAmount) {
            setScrollAmount(top);
        } else if (top + itemHeight > scrollAmount + getHeight()) {
            setScrollAmount(top + itemHeight - getHeight());
        }
    }

    public int getRowWidth() {
        return 220;
    }

    private int rowLeft() {
        return getX() + getWidth() / 2 - getRowWidth() / 2;
    }

    private int rowTop(int index) {
        return getY() + ROW_INSET + index * itemHeight - (int) scrollAmount;
    }

    protected int getScrollbarPosition() {
        return getX() + getWidth() - 6;
    }

    private E entryAt(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY) || mouseX < rowLeft() || mouseX >= rowLeft() + getRowWidth()) {
            return null;
        }
        int index = (int) Math.floor((mouseY - rowTop(0)) / itemHeight);
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        E entry = entryAt(mouseX, mouseY);
        if (entry == null || !entry.mouseClicked(mouseX, mouseY, button)) {
            return false;
        }
        setFocused(entry);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderListBackground(graphics);
        E hovered = entryAt(mouseX, mouseY);
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            if (top + itemHeight <= getY() || top >= getY() + getHeight()) {
                continue;
            }
            E entry = entries.get(i);
            if (entry == selected) {
                renderSelection(graphics, top, getRowWidth(), itemHeight - 4, 0xFF808080, 0xFF000000);
            }
            entry.render(graphics, i, top, rowLeft(), getRowWidth(), itemHeight - 4, mouseX, mouseY, entry == hovered, partialTick);
        }
        // A plain black strip down the list's full height with no thumb, unlike Minecraft, which
        // draws a scroller sized to the visible part.
        if (ROW_INSET + entries.size() * itemHeight > getHeight()) {
            graphics.fill(getScrollbarPosition(), getY(), getScrollbarPosition() + 6, getY() + getHeight(), 0xFF000000);
        }
        renderListSeparators(graphics);
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, whose list draws its background texture here.
     */
    protected void renderListBackground(GuiGraphics graphics) {
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which draws the top and bottom separators
     * here.
     */
    protected void renderListSeparators(GuiGraphics graphics) {
    }

    protected void renderSelection(GuiGraphics graphics, int y, int width, int height, int outerColor, int innerColor) {
        graphics.fill(rowLeft(), y - 2, rowLeft() + width, y + height + 2, outerColor);
        graphics.fill(rowLeft() + 1, y - 1, rowLeft() + width - 1, y + height + 1, innerColor);
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract Component getNarration();

        public abstract void render(GuiGraphics graphics, int index, int y, int x, int width, int height, int mouseX,
                                    int mouseY, boolean hovered, float partialTick);
    }
}
