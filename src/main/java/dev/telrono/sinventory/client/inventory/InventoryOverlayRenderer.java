/*
 * Draws the inventory overlay for the section chosen in InventoryUiState. That is either the
 * character panel, with profile fields and an appearance button, or the settings panel, with the
 * height slider and the overhead-chat toggle; crafting gets no panel here. Geometry comes from
 * InventoryLayout.of on every call, and height and chat values are read live from the two bridges
 * and HeightSliderState, so each frame shows the latest state.
 */
package dev.telrono.sinventory.client.inventory;

import dev.telrono.sinventory.client.character.CharacterProfile;
import dev.telrono.sinventory.client.character.CharacterProfileProvider;
import dev.telrono.sinventory.client.integration.ScharacterHeightBridge;
import dev.telrono.sinventory.client.integration.SchatOverheadBridge;
import dev.telrono.sinventory.client.ui.InventoryStyle;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_490;

public final class InventoryOverlayRenderer {
    private InventoryOverlayRenderer() {
    }

    public static void render(class_490 screen, class_332 context, int mouseX, int mouseY) {
        InventoryLayout.Layout layout = InventoryLayout.of(screen);
        if (InventoryUiState.isCharacter()) {
            renderCharacterInfo(context, layout, mouseX, mouseY);
        } else if (InventoryUiState.isSettings()) {
            renderSettings(context, layout, mouseX, mouseY);
        }
        // Tabs are drawn after the panel, so they paint over it where the two overlap.
        renderTabs(screen, context, layout, mouseX, mouseY);
    }

    private static void renderTabs(class_490 screen, class_332 context, InventoryLayout.Layout layout, int mouseX, int mouseY) {
        InventoryLayout.Rect crafting = layout.craftingTab();
        InventoryLayout.Rect character = layout.characterTab();
        InventoryLayout.Rect settings = layout.settingsTab();
        InventoryStyle.drawTab(
                context,
                screen.method_64506(),
                "Создание",
                crafting.x(),
                crafting.y(),
                crafting.width(),
                crafting.height(),
                InventoryUiState.isCrafting(),
                crafting.contains(mouseX, mouseY));
        InventoryStyle.drawTab(
                context,
                screen.method_64506(),
                "Персонаж",
                character.x(),
                character.y(),
                character.width(),
                character.height(),
                InventoryUiState.isCharacter(),
                character.contains(mouseX, mouseY));
        InventoryStyle.drawTab(
                context,
                screen.method_64506(),
                "Настройки",
                settings.x(),
                settings.y(),
                settings.width(),
                settings.height(),
                InventoryUiState.isSettings(),
                settings.contains(mouseX, mouseY));
    }

    /**
     * The profile is fetched every frame. The nickname is centered, and the other lines are
     * left-aligned 5 px in and trimmed to the panel width minus 10.
     */
    private static void renderCharacterInfo(class_332 context, InventoryLayout.Layout layout, int mouseX, int mouseY) {
        class_310 client = class_310.method_1551();
        class_327 textRenderer = client.field_1772;
        CharacterProfile profile = CharacterProfileProvider.current(client);

        InventoryLayout.Rect area = layout.characterArea();
        context.method_25294(area.x(), area.y(), area.right(), area.bottom(), InventoryStyle.BACKGROUND);
        int centerX = area.x() + area.width() / 2;
        int textX = area.x() + 5;
        int textMaxWidth = area.width() - 10;
        // The nickname skips valueOrDash because fit already turns null or blank into "-".
        context.method_27534(textRenderer, class_2561.method_43470(fit(textRenderer, profile.nickname(), textMaxWidth)), centerX, area.y() + 3, InventoryStyle.TEXT_PRIMARY);
        draw(context, textRenderer, fit(textRenderer, "Возраст: " + valueOrDash(profile.age()), textMaxWidth), textX, area.y() + 15, InventoryStyle.TEXT_SECONDARY);
        draw(context, textRenderer, fit(textRenderer, "Монеты: " + valueOrDash(profile.coins()), textMaxWidth), textX, area.y() + 26, InventoryStyle.TEXT_SECONDARY);
        draw(context, textRenderer, fit(textRenderer, "Уровень: " + valueOrDash(profile.level()), textMaxWidth), textX, area.y() + 36, InventoryStyle.TEXT_SECONDARY);
        draw(context, textRenderer, fit(textRenderer, "Опыт: " + valueOrDash(profile.classExperience()), textMaxWidth), textX, area.y() + 46, InventoryStyle.TEXT_SECONDARY);

        InventoryLayout.Rect button = layout.appearanceButton();
        // The appearance button is always drawn with its final flag set to true, whatever the
        // profile holds.
        InventoryStyle.drawButton(context, textRenderer, "Внешность", button.x(), button.y(), button.width(), button.height(), button.contains(mouseX, mouseY), true);
    }

    private static void renderSettings(class_332 context, InventoryLayout.Layout layout, int mouseX, int mouseY) {
        class_310 client = class_310.method_1551();
        class_327 textRenderer = client.field_1772;
        InventoryLayout.Rect area = layout.settingsArea();
        InventoryLayout.Rect heightRow = layout.settingsHeightRow();
        InventoryLayout.Rect heightSlider = layout.settingsHeightSlider();
        InventoryLayout.Rect chatRow = layout.settingsChatRow();
        InventoryLayout.Rect toggle = layout.settingsToggle();
        // Without the bridge, the height comes from heightCm(), which yields the default 180, and
        // the slider is drawn disabled with hover forced off.
        boolean heightAvailable = ScharacterHeightBridge.isAvailable();
        int heightCm = heightAvailable ? HeightSliderState.displayHeightCm() : ScharacterHeightBridge.heightCm();
        boolean sliderHovered = heightAvailable && heightSlider.contains(mouseX, mouseY);
        boolean chatAvailable = SchatOverheadBridge.isAvailable();
        // isEnabled is asked only when both chat keys are present; otherwise the toggle shows as
        // off and unhovered.
        boolean chatEnabled = chatAvailable && SchatOverheadBridge.isEnabled();
        boolean toggleHovered = chatAvailable && toggle.contains(mouseX, mouseY);

        InventoryStyle.drawSurface(context, area.x(), area.y(), area.width(), area.height());
        context.method_25303(textRenderer, "Персонаж", area.x() + 6, area.y() + 5, InventoryStyle.TEXT_PRIMARY);
        context.method_25303(textRenderer, "Рост", heightRow.x() + 4, heightRow.y() + 3, heightAvailable ? InventoryStyle.TEXT_SECONDARY : InventoryStyle.TEXT_DISABLED);
        String heightText = heightAvailable ? formatHeight(heightCm) : "Недоступно";
        // Right-aligned: x is the row's right edge minus a 4 px margin minus the text width.
        context.method_25303(textRenderer, heightText, heightRow.right() - 4 - textRenderer.method_1727(heightText), heightRow.y() + 3, heightAvailable ? InventoryStyle.TEXT_PRIMARY : InventoryStyle.TEXT_DISABLED);
        // Slider bounds are read every frame and fall back to 108..234 when the bridge is missing.
        InventoryStyle.drawSlider(context, heightSlider.x(), heightSlider.y(), heightSlider.width(), heightSlider.height(), ScharacterHeightBridge.minHeightCm(), ScharacterHeightBridge.maxHeightCm(), heightCm, sliderHovered, HeightSliderState.isDragging(), heightAvailable);
        context.method_25303(textRenderer, "Чат", area.x() + 6, area.y() + 45, InventoryStyle.TEXT_PRIMARY);
        context.method_25303(textRenderer, "Сообщения над головой", chatRow.x() + 4, chatRow.y() + 5, chatAvailable ? InventoryStyle.TEXT_SECONDARY : InventoryStyle.TEXT_DISABLED);
        InventoryStyle.drawToggle(context, toggle.x(), toggle.y(), toggle.width(), toggle.height(), chatEnabled, toggleHovered, chatAvailable);
    }

    /**
     * Locale.ROOT keeps the decimal point independent of the system locale: 175 becomes "1.75 м".
     */
    private static String formatHeight(int heightCm) {
        return String.format(Locale.ROOT, "%.2f м", heightCm / 100.0);
    }

    private static void draw(class_332 context, class_327 textRenderer, String value, int x, int y, int color) {
        context.method_25303(textRenderer, value, x, y, color);
    }

    /**
     * Null and whitespace-only values both become "-".
     */
    private static String valueOrDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it drops one trailing char at a time until
     * the text plus "..." fits. If even "..." alone is too wide, the loop empties the string and
     * returns just "...".
     */
    private static String fit(class_327 textRenderer, String value, int maxWidth) {
        if (value == null || value.isBlank()) {
            return "-";
        }
        if (textRenderer.method_1727(value) <= maxWidth) {
            return value;
        }

        String suffix = "...";
        int suffixWidth = textRenderer.method_1727(suffix);
        String result = value;
        // Width is measured again on every pass, so cost grows with how much is cut.
        while (!result.isEmpty() && textRenderer.method_1727(result) + suffixWidth > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result + suffix;
    }
}
