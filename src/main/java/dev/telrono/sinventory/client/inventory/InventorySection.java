/*
 * Names the three overlay sections that InventoryUiState switches between.
 */
package dev.telrono.sinventory.client.inventory;

public enum InventorySection {
    CRAFTING,
    CHARACTER,
    SETTINGS
}
