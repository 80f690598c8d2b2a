/*
 * Static drawing helpers and a shared color palette for the mod's inventory widgets, all built
 * from filled rectangles passed to method_25294 as two corners with the second exclusive, as
 * drawBorder's one-pixel strips show. Panels, tabs, buttons and slots share one frame: a fill, a
 * dark four-edge border from drawBorder, and where used a light one-pixel bevel along the inner
 * top and left edges. Each widget picks its colors by a fixed priority among the disabled, active
 * or selected, dragging and hovered states. Labels are centered horizontally through method_27534.
 */
package dev.telrono.sinventory.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;

public final class InventoryStyle {
    /**
     * Packed color ints handed straight to method_25294 and method_27534. Some pairs hold equal
     * values, such as SLIDER_FILL and TOGGLE_ON, yet changing one does not change the other.
     */
    public static final int BACKGROUND = -13096411;
    public static final int BACKGROUND_DARK = -13425119;
    public static final int SLOT_BACKGROUND = -14476776;
    public static final int BUTTON_BACKGROUND = -12570582;
    public static final int BUTTON_HOVERED = -11124423;
    public static final int BORDER_DARK = -14148069;
    public static final int BORDER_LIGHT = -11584716;
    public static final int HOVERED = -12176339;
    public static final int ACTIVE = -11978961;
    public static final int TEXT_PRIMARY = -1514785;
    public static final int TEXT_SECONDARY = -5266530;
    public static final int TEXT_DISABLED = -9148061;
    public static final int SUCCESS = -11141291;
    public static final int TOGGLE_ON = -8363437;
    public static final int TOGGLE_ON_HOVERED = -6785691;
    public static final int TOGGLE_OFF = -12175824;
    public static final int TOGGLE_OFF_HOVERED = -11189958;
    public static final int TOGGLE_KNOB = -4609373;
    public static final int TOGGLE_KNOB_HOVERED = -1778987;
    public static final int SLIDER_TRACK = -13819619;
    public static final int SLIDER_TRACK_INNER = -11979217;
    public static final int SLIDER_FILL = -8363437;
    public static final int SLIDER_FILL_HOVERED = -6785691;
    public static final int SLIDER_KNOB = -4609373;
    public static final int SLIDER_KNOB_HOVERED = -1778987;
    public static final int SLIDER_KNOB_DRAGGING = -923163;

    /**
     * Only drawSurface uses these private shades, for its decorative marks.
     */
    private static final int SURFACE_DARK = -13359326;
    private static final int SURFACE_DEEP = -13622241;
    private static final int SURFACE_LIGHT = -12833496;
    private static final int SURFACE_WEAR = -12636118;

    private InventoryStyle() {
    }

    /**
     * The order matters: fill first, then the border over the outer pixels, then the light bevel
     * one pixel inside on the top row and left column.
     */
    public static void drawPanel(class_332 context, int x, int y, int width, int height) {
        context.method_25294(x, y, x + width, y + height, BACKGROUND);
        drawBorder(context, x, y, width, height, BORDER_DARK);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 2, BORDER_LIGHT);
        context.method_25294(x + 1, y + 1, x + 2, y + height - 1, BORDER_LIGHT);
    }

    /**
     * Paints a background with a dark top line and a darker second row, then fixed decorative
     * specks placed relative to the four edges so they move with width and height.
     */
    public static void drawSurface(class_332 context, int x, int y, int width, int height) {
        context.method_25294(x, y, x + width, y + height, BACKGROUND);
        context.method_25294(x, y, x + width, y + 1, BORDER_DARK);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 2, BACKGROUND_DARK);

        // These offsets need a roomy surface: with width under 87 the strip at x + 72 to x + 87
        // reaches past the right edge, and with height under 63 the marks at y + 61 to y + 63 fall
        // below the bottom.
        context.method_25294(x + 12, y + 17, x + 24, y + 18, SURFACE_LIGHT);
        context.method_25294(x + 15, y + 18, x + 21, y + 19, SURFACE_DARK);
        context.method_25294(x + width - 36, y + 15, x + width - 20, y + 16, SURFACE_DARK);
        context.method_25294(x + width - 29, y + 16, x + width - 17, y + 17, SURFACE_LIGHT);

        context.method_25294(x + 20, y + 52, x + 36, y + 53, SURFACE_DARK);
        context.method_25294(x + 24, y + 53, x + 31, y + 54, SURFACE_LIGHT);
        context.method_25294(x + 72, y + 61, x + 87, y + 62, SURFACE_LIGHT);
        context.method_25294(x + 77, y + 62, x + 83, y + 63, SURFACE_DARK);
        context.method_25294(x + width - 52, y + 48, x + width - 37, y + 49, SURFACE_DARK);
        context.method_25294(x + width - 47, y + 49, x + width - 41, y + 50, SURFACE_LIGHT);

        context.method_25294(x + 8, y + height - 12, x + 17, y + height - 11, SURFACE_LIGHT);
        context.method_25294(x + 10, y + height - 11, x + 14, y + height - 10, SURFACE_DEEP);
        context.method_25294(x + width - 26, y + height - 16, x + width - 18, y + height - 15, SURFACE_WEAR);
        context.method_25294(x + width - 23, y + height - 15, x + width - 19, y + height - 14, SURFACE_DARK);
        context.method_25294(x + 48, y + height - 9, x + 49, y + height - 7, SURFACE_DEEP);
        context.method_25294(x + 49, y + height - 7, x + 50, y + height - 6, SURFACE_DEEP);
        context.method_25294(x + width - 62, y + height - 24, x + width - 61, y + height - 22, SURFACE_DARK);
        context.method_25294(x + width - 61, y + height - 22, x + width - 60, y + height - 20, SURFACE_DARK);
        context.method_25294(x + width - 60, y + height - 20, x + width - 59, y + height - 19, SURFACE_DARK);
    }

    public static void drawTab(class_332 context, class_327 textRenderer, String text, int x, int y, int width, int height, boolean active, boolean hovered) {
        drawTab(context, textRenderer, text, x, y, width, height, active, hovered, 0);
    }

    public static void drawTab(class_332 context, class_327 textRenderer, String text, int x, int y, int width, int height, boolean active, boolean hovered, int textOffsetY) {
        // Active wins over hovered, so hovering the open tab keeps BACKGROUND.
        int background = active ? BACKGROUND : hovered ? HOVERED : BACKGROUND_DARK;
        context.method_25294(x, y, x + width, y + height, background);
        drawBorder(context, x, y, width, height, BORDER_DARK);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 2, BORDER_LIGHT);
        context.method_25294(x + 1, y + 1, x + 2, y + height - 1, BORDER_LIGHT);
        // The active tab paints BACKGROUND over its own bottom border row and one row below it, so
        // its bottom edge has no dark line and reaches one pixel lower.
        if (active) {
            context.method_25294(x + 1, y + height - 1, x + width - 1, y + height + 1, BACKGROUND);
        }
        // The label sits a fixed 3 pixels below the top plus textOffsetY; unlike drawButton, it
        // ignores the tab height.
        context.method_27534(textRenderer, class_2561.method_43470(text), x + width / 2, y + 3 + textOffsetY, active ? TEXT_PRIMARY : TEXT_SECONDARY);
    }

    public static void drawButton(class_332 context, class_327 textRenderer, String text, int x, int y, int width, int height, boolean hovered, boolean enabled) {
        drawButton(context, textRenderer, text, x, y, width, height, hovered, enabled, 0);
    }

    public static void drawButton(class_332 context, class_327 textRenderer, String text, int x, int y, int width, int height, boolean hovered, boolean enabled, int textOffsetY) {
        // A disabled button ignores hover and uses BACKGROUND_DARK.
        int background = !enabled ? BACKGROUND_DARK : hovered ? BUTTON_HOVERED : BUTTON_BACKGROUND;
        context.method_25294(x, y, x + width, y + height, background);
        drawBorder(context, x, y, width, height, BORDER_DARK);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 2, BORDER_LIGHT);
        context.method_25294(x + 1, y + 1, x + 2, y + height - 1, BORDER_LIGHT);
        // Empty text draws only the frame.
        if (!text.isEmpty()) {
            class_5250 label = class_2561.method_43470(text);
            // Centers the font height field_2000 vertically but never closer than 2 pixels to the
            // top. With field_2000 9, height 20 gives y + 5, and height 10 gives max(2, 0), which
            // is y + 2.
            context.method_27534(textRenderer, label, x + width / 2, y + Math.max(2, (height - textRenderer.field_2000) / 2) + textOffsetY, enabled ? TEXT_PRIMARY : TEXT_DISABLED);
        }
    }

    public static void drawToggle(class_332 context, int x, int y, int width, int height, boolean active, boolean hovered, boolean enabled) {
        // Disabled overrides everything; otherwise the on or off state picks the color family and
        // hover picks the lighter shade.
        int trackColor = !enabled ? BACKGROUND_DARK : active ? (hovered ? TOGGLE_ON_HOVERED : TOGGLE_ON) : (hovered ? TOGGLE_OFF_HOVERED : TOGGLE_OFF);
        // The whole rectangle is filled dark and the track is drawn one pixel inside it, leaving a
        // one-pixel frame.
        context.method_25294(x, y, x + width, y + height, BORDER_DARK);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, trackColor);

        int knobWidth = 5;
        int knobHeight = height;
        // The 5-pixel knob sits at the right end when on and the left end when off. With x = 0 and
        // width 20, on gives center 16 and columns 14 to 18, and off gives center 3 and columns 1
        // to 5, each leaving the outer frame pixel visible.
        int knobCenterX = active ? x + width - 4 : x + 3;
        int knobX = knobCenterX - knobWidth / 2;
        int knobY = y;
        int knobColor = !enabled ? TEXT_DISABLED : hovered ? TOGGLE_KNOB_HOVERED : TOGGLE_KNOB;

        context.method_25294(knobX, knobY, knobX + knobWidth, knobY + 1, BORDER_DARK);
        context.method_25294(knobX, knobY + knobHeight - 1, knobX + knobWidth, knobY + knobHeight, BORDER_DARK);
        // The knob's dark side edge faces the middle of the track, on its left when on and its
        // right when off, and the fill takes the other four columns.
        if (active) {
            context.method_25294(knobX, knobY, knobX + 1, knobY + knobHeight, BORDER_DARK);
            context.method_25294(knobX + 1, knobY + 1, knobX + knobWidth, knobY + knobHeight - 1, knobColor);
        } else {
            context.method_25294(knobX + knobWidth - 1, knobY, knobX + knobWidth, knobY + knobHeight, BORDER_DARK);
            context.method_25294(knobX, knobY + 1, knobX + knobWidth - 1, knobY + knobHeight - 1, knobColor);
        }
        // More than 3 rows are needed so at least one row of knob color stays below the one-row
        // highlight; the highlight spans the same four columns as the knob fill.
        if (enabled && knobHeight > 3) {
            int highlightStartX = active ? knobX + 1 : knobX;
            int highlightEndX = active ? knobX + knobWidth : knobX + knobWidth - 1;
            context.method_25294(highlightStartX, knobY + 1, highlightEndX, knobY + 2, hovered ? TEXT_PRIMARY : TEXT_SECONDARY);
        }
    }

    public static void drawSlider(class_332 context, int x, int y, int width, int height, int minValue, int maxValue, int value, boolean hovered, boolean dragging, boolean enabled) {
        // The track runs from x + 2 to x + width - 3, leaving room for half the 5-pixel knob at
        // each end.
        int trackStart = x + 2;
        int trackEnd = x + width - 3;
        int trackY = y + height / 2;
        // Out-of-range values are clamped. When maxValue is not above minValue, or the width
        // leaves no track, the knob stays at trackStart and no division happens.
        int clampedValue = Math.max(minValue, Math.min(maxValue, value));
        int knobCenter = trackStart;
        if (maxValue > minValue && trackEnd > trackStart) {
            double progress = (double) (clampedValue - minValue) / (maxValue - minValue);
            // Example: x = 0, width 50, range 0 to 10 and value 5 give a track from 2 to 47,
            // progress 0.5, and knobCenter 2 + round(22.5) = 25.
            knobCenter = trackStart + (int) Math.round(progress * (trackEnd - trackStart));
        }

        // Dark outline rows run from trackY - 2 to trackY + 2, with a three-row inner bar.
        context.method_25294(trackStart, trackY - 2, trackEnd + 1, trackY + 3, BORDER_DARK);
        context.method_25294(trackStart + 1, trackY - 1, trackEnd, trackY + 2, enabled ? SLIDER_TRACK_INNER : BACKGROUND_DARK);
        if (enabled) {
            int fillColor = hovered || dragging ? SLIDER_FILL_HOVERED : SLIDER_FILL;
            // The fill stops at the knob center; the max keeps its right edge from falling left of
            // its start, so at the minimum value the fill is empty.
            context.method_25294(trackStart + 1, trackY - 1, Math.max(trackStart + 1, knobCenter), trackY + 2, fillColor);
        }

        int knobWidth = 5;
        int knobHeight = height;
        int knobX = knobCenter - knobWidth / 2;
        int knobY = y;
        // Disabled beats dragging, which beats hovered.
        int knobColor = !enabled ? TEXT_DISABLED : dragging ? SLIDER_KNOB_DRAGGING : hovered ? SLIDER_KNOB_HOVERED : SLIDER_KNOB;

        // Unlike the toggle knob, this knob has a full dark frame, and it is drawn last, over the
        // track and fill.
        context.method_25294(knobX, knobY, knobX + knobWidth, knobY + knobHeight, BORDER_DARK);
        context.method_25294(knobX + 1, knobY + 1, knobX + knobWidth - 1, knobY + knobHeight - 1, knobColor);
        if (enabled && knobHeight > 3) {
            context.method_25294(knobX + 1, knobY + 1, knobX + knobWidth - 1, knobY + 2, dragging || hovered ? TEXT_PRIMARY : TEXT_SECONDARY);
        }
    }

    public static void drawSlot(class_332 context, int x, int y, int size, boolean hovered, boolean selected, boolean active) {
        // Selected wins over hovered for the fill, while the border prefers active, then selected.
        int background = selected ? ACTIVE : hovered ? HOVERED : SLOT_BACKGROUND;
        context.method_25294(x, y, x + size, y + size, background);
        int border = active ? SUCCESS : selected ? TEXT_PRIMARY : BORDER_DARK;
        drawBorder(context, x, y, size, size, border);
        // The light bevel appears only when the slot is neither active nor selected.
        if (!active && !selected) {
            context.method_25294(x + 1, y + 1, x + size - 1, y + 2, BORDER_LIGHT);
            context.method_25294(x + 1, y + 1, x + 2, y + size - 1, BORDER_LIGHT);
        }
    }

    /**
     * Draws four one-pixel edges inside the given rectangle; each corner pixel is painted by two
     * strips.
     */
    public static void drawBorder(class_332 context, int x, int y, int width, int height, int color) {
        context.method_25294(x, y, x + width, y + 1, color);
        context.method_25294(x, y + height - 1, x + width, y + height, color);
        context.method_25294(x, y, x + 1, y + height, color);
        context.method_25294(x + width - 1, y, x + width, y + height, color);
    }
}
