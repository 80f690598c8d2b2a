/*
 * A small modal screen where the player picks the arm model for a skin upload. It dims the screen,
 * draws a centered panel with Classic, Slim and back buttons, and on a left click starts the
 * upload through TextureUploadController with a slim flag, or returns to the parent screen. Button
 * rectangles are rebuilt from the current screen size on each frame and each click, so drawing and
 * hit testing stay in step after a resize.
 */
package dev.telrono.sinventory.client.appearance;

import dev.telrono.sinventory.client.ui.InventoryStyle;
import dev.telrono.sinventory.client.ui.SinventoryUiSounds;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class SkinUploadScreen
    extends class_437 {
  private static final int PANEL_WIDTH = 176;
  private static final int PANEL_HEIGHT = 88;

  private final class_437 parent;

  public SkinUploadScreen(class_437 parent) {
    super(class_2561.method_43470("Скин"));
    this.parent = parent;
  }

  /**
   * Left empty, so only the translucent overlay drawn in method_25394 sits behind the panel.
   */
  @Override
  public void method_25420(
      class_332 context,
      int mouseX,
      int mouseY,
      float deltaTicks) {
  }

  @Override
  public void method_25394(
      class_332 context,
      int mouseX,
      int mouseY,
      float deltaTicks) {
    // 0x66000000 is ARGB black with alpha 0x66, so the screen behind stays partly visible.
    context.method_25294(0, 0, field_22789, field_22790, 0x66000000);
    InventoryStyle.drawPanel(
        context,
        panelX(),
        panelY(),
        PANEL_WIDTH,
        PANEL_HEIGHT);

    context.method_27534(
        field_22793,
        class_2561.method_43470("Модель скина"),
        panelX() + PANEL_WIDTH / 2,
        panelY() + 10,
        InventoryStyle.TEXT_PRIMARY);
    context.method_27534(
        field_22793,
        class_2561.method_43470("Выберите тип рук"),
        panelX() + PANEL_WIDTH / 2,
        panelY() + 23,
        InventoryStyle.TEXT_SECONDARY);

    Rect classic = classicButton();
    Rect slim = slimButton();
    Rect back = backButton();

    InventoryStyle.drawButton(
        context,
        field_22793,
        "Classic",
        classic.x(),
        classic.y(),
        classic.width(),
        classic.height(),
        classic.contains(mouseX, mouseY),
        true,
        1);

    InventoryStyle.drawButton(
        context,
        field_22793,
        "Slim",
        slim.x(),
        slim.y(),
        slim.width(),
        slim.height(),
        slim.contains(mouseX, mouseY),
        true,
        1);

    InventoryStyle.drawButton(
        context,
        field_22793,
        "Назад",
        back.x(),
        back.y(),
        back.width(),
        back.height(),
        back.contains(mouseX, mouseY),
        true);

    // Called last, so anything the base class renders is drawn over the panel.
    super.method_25394(context, mouseX, mouseY, deltaTicks);
  }

  @Override
  public boolean method_25402(class_11909 click, boolean doubled) {
    double mouseX = click.comp_4798();
    double mouseY = click.comp_4799();

    // A click of any mouse button inside a button's bounds is consumed, but only button 0 acts;
    // clicks elsewhere go to the base class.
    if (classicButton().contains(mouseX, mouseY)) {
      if (click.method_74245() == 0) {
        SinventoryUiSounds.click();
        // false asks for the classic arm model, and the Slim button passes true.
        TextureUploadController.uploadSkin(false);
      }

      return true;
    }

    if (slimButton().contains(mouseX, mouseY)) {
      if (click.method_74245() == 0) {
        SinventoryUiSounds.click();
        TextureUploadController.uploadSkin(true);
      }

      return true;
    }

    if (backButton().contains(mouseX, mouseY)) {
      if (click.method_74245() == 0) {
        SinventoryUiSounds.click();
        method_25419();
      }

      return true;
    }

    return super.method_25402(click, doubled);
  }

  @Override
  public void method_25419() {
    // Closing returns to the parent screen instead of leaving the UI; with no client set, nothing
    // happens.
    if (field_22787 != null)
      field_22787.method_1507(parent);
  }

  /**
   * The two 73-pixel-wide buttons start at x offsets 11 and 92, leaving an 8-pixel gap (11 + 73 =
   * 84). The back button at 52 with width 72 is centered on the 176-pixel panel (52 + 36 = 88).
   */
  private Rect classicButton() {
    return new Rect(
        panelX() + 11,
        panelY() + 39,
        73,
        16);
  }

  private Rect slimButton() {
    return new Rect(
        panelX() + 92,
        panelY() + 39,
        73,
        16);
  }

  private Rect backButton() {
    return new Rect(
        panelX() + 52,
        panelY() + 63,
        72,
        15);
  }

  /**
   * Integer centering: a 320-pixel-wide screen gives (320 - 176) / 2 = 72.
   */
  private int panelX() {
    return (field_22789 - PANEL_WIDTH) / 2;
  }

  private int panelY() {
    return (field_22790 - PANEL_HEIGHT) / 2;
  }

  /**
   * Bounds are half-open, so a point at x + width or y + height is outside the button.
   */
  private record Rect(
      int x,
      int y,
      int width,
      int height) {
    boolean contains(
        double mouseX,
        double mouseY) {
      return mouseX >= x
          && mouseX < x + width
          && mouseY >= y
          && mouseY < y + height;
    }
  }
}
