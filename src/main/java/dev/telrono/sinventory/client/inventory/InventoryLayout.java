/*
 * Computes screen rectangles for the custom inventory overlay from the handled screen's position
 * and background size, read through HandledScreenAccessor. Three tabs sit side by side just above
 * the background. Fixed offsets place the character panel with its appearance button, and the
 * settings panel with its height row, slider, chat row and toggle. Each call builds a fresh
 * record, so rendering and click handling get matching geometry by calling of with the same
 * screen.
 */
package dev.telrono.sinventory.client.inventory;

import dev.telrono.sinventory.client.mixin.HandledScreenAccessor;

import net.minecraft.class_490;

public final class InventoryLayout {
    private static final int TAB_HEIGHT = 14;
    private static final int TAB_GAP = 1;
    private static final int TAB_SIDE_MARGIN = 6;

    private InventoryLayout() {
    }

    public static Layout of(class_490 screen) {
        HandledScreenAccessor accessor = (HandledScreenAccessor) screen;
        int guiX = accessor.sinventory$getX();
        int guiY = accessor.sinventory$getY();
        int guiWidth = accessor.sinventory$getBackgroundWidth();
        int guiHeight = accessor.sinventory$getBackgroundHeight();

        // Example: guiWidth 176 leaves 176 - 12 - 2 = 162, split into tabs of 54, 54 and 54. Any
        // remainder goes to the settings tab, so 163 gives 54, 54 and 55.
        int availableTabsWidth = guiWidth - TAB_SIDE_MARGIN * 2 - TAB_GAP * 2;
        int craftingTabWidth = availableTabsWidth / 3;
        int characterTabWidth = availableTabsWidth / 3;
        int settingsTabWidth = availableTabsWidth - craftingTabWidth - characterTabWidth;
        int tabsX = guiX + TAB_SIDE_MARGIN;
        // Tabs end at guiY+1, overlapping the top edge of the background by one pixel.
        int tabsY = guiY - TAB_HEIGHT + 1;
        Rect craftingTab = new Rect(tabsX, tabsY, craftingTabWidth, TAB_HEIGHT);
        Rect characterTab = new Rect(craftingTab.right() + TAB_GAP, tabsY, characterTabWidth, TAB_HEIGHT);
        Rect settingsTab = new Rect(characterTab.right() + TAB_GAP, tabsY, settingsTabWidth, TAB_HEIGHT);

        // Fixed offsets assume a background large enough to hold these panels; only the settings
        // panel width follows guiWidth.
        Rect characterArea = new Rect(guiX + 94, guiY + 5, 77, 76);
        Rect appearanceButton = new Rect(characterArea.x() + 5, characterArea.y() + 61, characterArea.width() - 10, 12);
        Rect settingsArea = new Rect(guiX + 4, guiY + 4, guiWidth - 8, 78);
        Rect settingsHeightRow = new Rect(settingsArea.x() + 5, settingsArea.y() + 16, settingsArea.width() - 10, 27);
        Rect settingsHeightSlider = new Rect(settingsHeightRow.x() + 4, settingsHeightRow.y() + 16, settingsHeightRow.width() - 8, 9);
        Rect settingsChatRow = new Rect(settingsArea.x() + 5, settingsArea.y() + 55, settingsArea.width() - 10, 19);
        // Right-aligned: starts 26 px left of the chat row's right edge and is 22 px wide, leaving
        // a 4 px margin.
        Rect settingsToggle = new Rect(settingsChatRow.right() - 26, settingsChatRow.y() + 5, 22, 9);

        return new Layout(
                guiX,
                guiY,
                guiWidth,
                guiHeight,
                craftingTab,
                characterTab,
                settingsTab,
                characterArea,
                appearanceButton,
                settingsArea,
                settingsHeightRow,
                settingsHeightSlider,
                settingsChatRow,
                settingsToggle);
    }

    public record Layout(
            int guiX,
            int guiY,
            int guiWidth,
            int guiHeight,
            Rect craftingTab,
            Rect characterTab,
            Rect settingsTab,
            Rect characterArea,
            Rect appearanceButton,
            Rect settingsArea,
            Rect settingsHeightRow,
            Rect settingsHeightSlider,
            Rect settingsChatRow,
            Rect settingsToggle) {
    }

    /**
     * right and bottom are exclusive, and contains is half-open, so two touching rects never both
     * claim the same point.
     */
    public record Rect(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }
}
