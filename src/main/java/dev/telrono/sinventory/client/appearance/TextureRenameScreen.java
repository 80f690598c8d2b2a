/*
 * A centered dialog for renaming one texture asset. It has a text field with a character counter,
 * a cancel button and an apply button, and it returns to the parent appearance screen when done.
 * All geometry is recomputed from the current screen size on every setup, render and click. Apply
 * sends the stripped name through the network rename call. While that call is pending, the saving
 * flag disables both buttons and closing. The result either hands the renamed asset to the parent
 * or sets the failed flag, which draws an error label.
 */
package dev.telrono.sinventory.client.appearance;

import dev.telrono.sinventory.client.Sinventory;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.ui.InventoryStyle;
import dev.telrono.sinventory.client.ui.SinventoryUiSounds;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class TextureRenameScreen extends class_437 {

    private static final int PANEL_WIDTH = 210;

    private static final int PANEL_HEIGHT = 96;

    /**
     * The name limit. The field's own length cap and the cut applied to a preloaded name both use
     * it, while canSave counts it in code points.
     */
    private static final int MAX_NAME_LENGTH = 16;

    private final AppearanceScreen parent;

    private final TextureAsset asset;

    private class_342 nameField;

    /**
     * True from sending a rename until its result has been handled on the client. While set, the
     * buttons, closing and a second save are all refused.
     */
    private boolean saving;

    /**
     * Set when a rename throws or yields no asset. It is cleared when a new save starts or when
     * the field reports a new value.
     */
    private boolean failed;

    public TextureRenameScreen(AppearanceScreen parent, TextureAsset asset) {
        super(class_2561.method_43470("Переименование"));
        this.parent = parent;
        this.asset = asset;
    }

    @Override
    protected void method_25426() {
        Rect field = nameFieldRect();

        // The widget sits 4 px inside the framed rectangle, so the 182 by 19 field rect gives a
        // 174 by 15 widget.
        nameField = new class_342(field_22793, field.x() + 4, field.y() + 4, field.width() - 8, field.height() - 4,
                class_2561.method_43470(fieldTitle()));

        nameField.method_1858(false);
        nameField.method_1880(MAX_NAME_LENGTH);

        String currentName = asset.name();

        if (currentName != null) {
            // A stored name is cut to 16 chars so that it fits within the field's cap.
            nameField.method_1852(truncate(currentName, MAX_NAME_LENGTH));
        }

        nameField.method_1863((value) -> failed = false);

        method_37063(nameField);
        method_48265(nameField);
    }

    /**
     * Left empty. The translucent full-screen fill at the start of render is this screen's only
     * backdrop.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_25294(0, 0, field_22789, field_22790, 0x66000000);

        InventoryStyle.drawPanel(context, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT);

        context.method_27534(field_22793, class_2561.method_43470(fieldTitle()), panelX() + PANEL_WIDTH / 2, panelY() + 10, InventoryStyle.TEXT_PRIMARY);

        Rect field = nameFieldRect();

        context.method_25294(field.x(), field.y(), field.right(), field.bottom(), InventoryStyle.SLOT_BACKGROUND);
        InventoryStyle.drawBorder(context, field.x(), field.y(), field.width(), field.height(), InventoryStyle.BORDER_DARK);
        // Draws a one-pixel strip along the inner top edge of the frame.
        context.method_25294(field.x() + 1, field.y() + 1, field.right() - 1, field.y() + 2, InventoryStyle.BORDER_LIGHT);

        // Falls back to an empty string if render runs before setup has created the field. A
        // five-letter name shows "5 / 16".
        String value = nameField != null ? nameField.method_1882() : "";

        context.method_27534(field_22793, class_2561.method_43470(value.length() + " / " + MAX_NAME_LENGTH),
                field.x() + field.width() / 2, field.bottom() + 4, InventoryStyle.TEXT_SECONDARY);

        if (failed) {
            context.method_25303(field_22793, "Ошибка", field.x(), field.bottom() + 3, 0xFFFF5555);
        }

        Rect cancel = cancelButton();
        Rect apply = applyButton();

        drawButton(context, cancel, "Отмена", cancel.contains(mouseX, mouseY), !saving);
        // Apply is enabled only when canSave passes, and it reads "..." while a rename is pending.
        drawButton(context, apply, saving ? "..." : "Применить", apply.contains(mouseX, mouseY), canSave());

        // Called last so that the registered text field draws over the hand-drawn panel and frame.
        super.method_25394(context, mouseX, mouseY, deltaTicks);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();

        // A press inside either button is consumed even when the button is disabled or the press
        // is not button index 0. This way it never reaches the default handling.
        if (cancelButton().contains(mouseX, mouseY)) {
            if (click.method_74245() == 0 && !saving) {
                SinventoryUiSounds.click();
                method_25419();
            }

            return true;
        }

        if (applyButton().contains(mouseX, mouseY)) {
            if (click.method_74245() == 0 && canSave()) {
                SinventoryUiSounds.click();
                save();
            }

            return true;
        }

        return super.method_25402(click, doubled);
    }

    /**
     * Blocks closing mid-request, like the cancel button, so the result never reopens the parent
     * over a screen the user has moved on to.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null && !saving) {
            field_22787.method_1507(parent);
        }
    }

    private void save() {
        if (!canSave()) {
            return;
        }

        String name = nameField.method_1882().strip();

        saving = true;
        failed = false;

        // The completion callback runs on whatever thread finishes the future, so every state
        // change and screen switch is queued through the client's execute.
        Sinventory.network().rename(asset.assetId(), name).whenComplete((renamed, throwable) -> {
            if (field_22787 == null) {
                return;
            }

            field_22787.execute(() -> {
                saving = false;

                // A normal completion with a null asset is handled like an exception: the user
                // stays here and can retry.
                if (throwable == null && renamed != null) {
                    parent.onTextureRenamed(renamed);
                    field_22787.method_1507(parent);

                    return;
                }

                failed = true;
            });
        });
    }

    private boolean canSave() {
        if (saving || nameField == null) {
            return false;
        }

        String value = nameField.method_1882().strip();

        if (value.isEmpty()) {
            return false;
        }

        // Counts code points, so a character outside the basic plane counts once rather than as
        // two chars.
        if (value.codePointCount(0, value.length()) > MAX_NAME_LENGTH) {
            return false;
        }

        // A null old name compares as empty. An old name of " Knight " and input "Knight" match
        // after stripping, so apply stays disabled.
        String oldName = asset.name() == null ? "" : asset.name().strip();

        return !value.equals(oldName);
    }

    private String fieldTitle() {
        return asset.isCape() ? "Название плаща" : "Название скина";
    }

    private void drawButton(class_332 context, Rect rect, String text, boolean hovered, boolean enabled) {
        InventoryStyle.drawButton(context, field_22793, text, rect.x(), rect.y(), rect.width(), rect.height(),
                hovered, enabled);
    }

    private Rect nameFieldRect() {
        return new Rect(panelX() + 14, panelY() + 29, PANEL_WIDTH - 28, 19);
    }

    private Rect cancelButton() {
        // Cancel spans x 14 to 100 inside the panel and apply spans 110 to 196, leaving 14 px
        // margins on a 210 px panel.
        return new Rect(panelX() + 14, panelY() + 67, 86, 16);
    }

    private Rect applyButton() {
        return new Rect(panelX() + 110, panelY() + 67, 86, 16);
    }

    private int panelX() {
        // On a 427 px wide screen this is (427 - 210) / 2 = 108, and integer division drops the
        // half pixel.
        return (field_22789 - PANEL_WIDTH) / 2;
    }

    private int panelY() {
        return (field_22790 - PANEL_HEIGHT) / 2;
    }

    /**
     * Counts UTF-16 chars, unlike the code-point check in canSave.
     */
    private static String truncate(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }

        return value.substring(0, maxLength);
    }

    private record Rect(int x, int y, int width, int height) {

        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double mouseX, double mouseY) {
            // Half-open bounds: with x 122 and width 182, x 122 hits and x 304 misses.
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }
}
