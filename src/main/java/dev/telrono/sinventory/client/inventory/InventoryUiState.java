/*
 * Holds the selected inventory section in one static field that starts at CHARACTER and is shared
 * across screens. It keeps its value between openings, and the renderer reads it through the is*
 * checks to pick the panel and the active tab.
 */
package dev.telrono.sinventory.client.inventory;

public final class InventoryUiState {
    private static InventorySection section = InventorySection.CHARACTER;

    private InventoryUiState() {
    }

    public static InventorySection section() {
        return section;
    }

    /**
     * No null check: a null section makes all three is* checks false, so no panel and no active
     * tab are drawn.
     */
    public static void setSection(InventorySection section) {
        InventoryUiState.section = section;
    }

    public static boolean isCharacter() {
        return section == InventorySection.CHARACTER;
    }

    public static boolean isCrafting() {
        return section == InventorySection.CRAFTING;
    }

    public static boolean isSettings() {
        return section == InventorySection.SETTINGS;
    }
}
