/*
 * A confirmation dialog for deleting one skin or cape from the library. A left click on delete
 * sends a network request and sets a deleting flag that disables both buttons and closing until
 * the reply arrives. The reply is handled on the client thread: on success the parent
 * AppearanceScreen is told through onTextureDeleted and shown again; on failure or a null result
 * the dialog stays open with its buttons enabled. Button and panel positions are derived from the
 * screen size on each call.
 */
package dev.telrono.sinventory.client.appearance;

import dev.telrono.sinventory.client.Sinventory;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.ui.InventoryStyle;
import dev.telrono.sinventory.client.ui.SinventoryUiSounds;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class TextureDeleteScreen
    extends class_437 {
  private static final int PANEL_WIDTH = 210;
  private static final int PANEL_HEIGHT = 86;

  private final AppearanceScreen parent;
  private final TextureAsset asset;

  /**
   * True while the delete request is pending; method_25394, method_25402 and method_25419 all read
   * it to block repeat requests and closing.
   */
  private boolean deleting;

  public TextureDeleteScreen(
      AppearanceScreen parent,
      TextureAsset asset) {
    super(class_2561.method_43470(
        asset.isCape() ? "Удаление плаща" : "Удаление скина"));
    this.parent = parent;
    this.asset = asset;
  }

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
    // The same translucent black overlay as the other dialogs, drawn before the panel.
    context.method_25294(0, 0, field_22789, field_22790, 0x66000000);
    InventoryStyle.drawPanel(
        context,
        panelX(),
        panelY(),
        PANEL_WIDTH,
        PANEL_HEIGHT);

    context.method_27534(
        field_22793,
        class_2561.method_43470(
            asset.isCape()
                ? "Удалить плащ?"
                : "Удалить скин?"),
        panelX() + PANEL_WIDTH / 2,
        panelY() + 11,
        InventoryStyle.TEXT_PRIMARY);

    context.method_27534(
        field_22793,
        class_2561.method_43470(assetName()),
        panelX() + PANEL_WIDTH / 2,
        panelY() + 31,
        InventoryStyle.TEXT_SECONDARY);

    Rect cancel = cancelButton();
    Rect delete = deleteButton();

    InventoryStyle.drawButton(
        context,
        field_22793,
        "Отмена",
        cancel.x(),
        cancel.y(),
        cancel.width(),
        cancel.height(),
        cancel.contains(mouseX, mouseY),
        !deleting,
        1);

    InventoryStyle.drawButton(
        context,
        field_22793,
        deleting ? "..." : "Удалить",
        delete.x(),
        delete.y(),
        delete.width(),
        delete.height(),
        delete.contains(mouseX, mouseY),
        !deleting,
        1);
  }

  @Override
  public boolean method_25402(class_11909 click, boolean doubled) {
    double mouseX = click.comp_4798();
    double mouseY = click.comp_4799();

    // Clicks on a button are consumed even while deleting, so they do nothing and never reach the
    // base class.
    if (cancelButton().contains(mouseX, mouseY)) {
      if (click.method_74245() == 0
          && !deleting) {
        SinventoryUiSounds.click();
        method_25419();
      }

      return true;
    }

    if (deleteButton().contains(mouseX, mouseY)) {
      if (click.method_74245() == 0
          && !deleting) {
        SinventoryUiSounds.click();
        delete();
      }

      return true;
    }

    return super.method_25402(click, doubled);
  }

  @Override
  public void method_25419() {
    // Closing is refused while deleting, so the parent is not shown before the result has been
    // applied to it.
    if (field_22787 != null && !deleting)
      field_22787.method_1507(parent);
  }

  private void delete() {
    deleting = true;

    // The completion callback may run on a network thread, so all screen work is passed to the
    // client through execute.
    Sinventory.network().delete(asset.assetId())
        .whenComplete((result, throwable) -> {
          if (field_22787 == null)
            return;

          field_22787.execute(() -> {
            // Cleared before the result checks, so after a failure the buttons come back and the
            // player can try again; no error text is shown.
            deleting = false;

            if (throwable != null) {
              return;
            }

            if (result == null) {
              return;
            }

            // The parent is updated before it is shown, so it opens with the texture already
            // removed.
            parent.onTextureDeleted(result);
            field_22787.method_1507(parent);
          });
        });
  }

  /**
   * A null or blank name falls back to a generic Russian word for a cape or a skin.
   */
  private String assetName() {
    if (asset.name() != null && !asset.name().isBlank()) {
      return asset.name();
    }

    return asset.isCape() ? "Плащ" : "Скин";
  }

  /**
   * Both buttons are 86 pixels wide; cancel ends at 14 + 86 = 100, delete starts at 110 and ends
   * at 196, leaving matching 14-pixel margins on the 210-pixel panel.
   */
  private Rect cancelButton() {
    return new Rect(
        panelX() + 14,
        panelY() + 57,
        86,
        16);
  }

  private Rect deleteButton() {
    return new Rect(
        panelX() + 110,
        panelY() + 57,
        86,
        16);
  }

  private int panelX() {
    return (field_22789 - PANEL_WIDTH) / 2;
  }

  private int panelY() {
    return (field_22790 - PANEL_HEIGHT) / 2;
  }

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
