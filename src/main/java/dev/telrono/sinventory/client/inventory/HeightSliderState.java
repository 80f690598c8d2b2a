/*
 * Tracks the settings height slider across press, drag and release. Each new height is previewed
 * through ScharacterHeightBridge while dragging, and the final one is committed on release. After
 * a commit, the committed value is shown until the bridge's state revision changes, so the label
 * does not fall back to the old height first. All state is static and shared by every screen.
 */
package dev.telrono.sinventory.client.inventory;

import dev.telrono.sinventory.client.integration.ScharacterHeightBridge;

public final class HeightSliderState {
    private static boolean dragging;
    private static int dragHeightCm = 180;
    private static int pendingHeightCm = 180;
    /**
     * -1 means no pending commit; otherwise it holds the revision read just before the commit.
     */
    private static long pendingRevision = -1L;

    private HeightSliderState() {
    }

    public static boolean isDragging() {
        return dragging;
    }

    /**
     * Example: a commit of 175 at revision 4 shows 175 while stateRevision() still returns 4. Once
     * it reports any other value, the pending state is cleared and heightCm() is shown.
     */
    public static int displayHeightCm() {
        if (dragging) {
            return dragHeightCm;
        }
        if (pendingRevision >= 0) {
            long currentRevision = ScharacterHeightBridge.stateRevision();
            if (currentRevision == pendingRevision) {
                return pendingHeightCm;
            }
            pendingRevision = -1L;
        }
        return ScharacterHeightBridge.heightCm();
    }

    /**
     * Seeding dragHeightCm from the current height means update() only previews when the mouse
     * maps to a different value.
     */
    public static boolean begin(InventoryLayout.Rect slider, double mouseX) {
        if (!ScharacterHeightBridge.isAvailable()) {
            return false;
        }
        pendingRevision = -1L;
        dragging = true;
        dragHeightCm = ScharacterHeightBridge.heightCm();
        update(slider, mouseX);
        return true;
    }

    public static boolean drag(InventoryLayout.Rect slider, double mouseX) {
        if (!dragging) {
            return false;
        }
        update(slider, mouseX);
        return true;
    }

    /**
     * The revision is read before commitHeight, so if the commit itself advances the revision, the
     * pending display ends at the next read. A failed commit leaves no pending value.
     */
    public static boolean release(InventoryLayout.Rect slider, double mouseX) {
        if (!dragging) {
            return false;
        }
        update(slider, mouseX);
        dragging = false;
        long revision = ScharacterHeightBridge.stateRevision();
        if (ScharacterHeightBridge.commitHeight(dragHeightCm)) {
            pendingHeightCm = dragHeightCm;
            pendingRevision = revision;
        }
        return true;
    }

    /**
     * Does not commit, and does not undo the last previewed height.
     */
    public static void cancelDrag() {
        dragging = false;
    }

    private static void update(InventoryLayout.Rect slider, double mouseX) {
        int heightCm = heightFromMouse(slider, mouseX);
        if (heightCm == dragHeightCm) {
            return;
        }
        dragHeightCm = heightCm;
        ScharacterHeightBridge.previewHeight(heightCm);
    }

    /**
     * The track runs from x+2 to right-3. Example: x=100, width 100 gives startX 102 and endX 197.
     * At mouseX 149.5, normalized is 0.5, and with a range of 108..234 the result is 108 +
     * round(63) = 171. Positions outside the track clamp to the ends.
     */
    private static int heightFromMouse(InventoryLayout.Rect slider, double mouseX) {
        int min = ScharacterHeightBridge.minHeightCm();
        int max = ScharacterHeightBridge.maxHeightCm();
        // An empty or inverted range, or a slider too narrow to have a track, yields min instead
        // of dividing by zero.
        if (max <= min) {
            return min;
        }
        int startX = slider.x() + 2;
        int endX = slider.right() - 3;
        if (endX <= startX) {
            return min;
        }
        double normalized = (mouseX - startX) / (endX - startX);
        normalized = Math.max(0.0, Math.min(1.0, normalized));
        int value = min + (int) Math.round(normalized * (max - min));
        return Math.max(min, Math.min(max, value));
    }
}
