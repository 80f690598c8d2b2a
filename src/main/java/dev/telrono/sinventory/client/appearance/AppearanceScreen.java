/*
 * Shows the player's skin and cape library in a two-tab panel, with a paged 3×3 grid on the right
 * and a live player-model preview of the selected entry on the left. The texture lists and their
 * loaded state come from AppearanceLibraryCache. Slow work (loading a list, activating a texture)
 * finishes on a future, and every state change it causes is posted back through
 * field_22787.execute. The rename and delete screens report back through onTextureRenamed and
 * onTextureDeleted, which patch both the cache and this screen's lists. Drawing and click handling
 * build the same Rect helpers from the current panel position, so a button is hit exactly where it
 * is drawn.
 */
package dev.telrono.sinventory.client.appearance;

import dev.telrono.sinventory.client.Sinventory;
import dev.telrono.sinventory.client.cape.CapeOverride;
import dev.telrono.sinventory.client.cape.CapeOverrideRegistry;
import dev.telrono.sinventory.client.feedback.SinventoryFeedback;
import dev.telrono.sinventory.client.inventory.InventorySection;
import dev.telrono.sinventory.client.inventory.InventoryUiState;
import dev.telrono.sinventory.client.model.DeleteResult;
import dev.telrono.sinventory.client.model.TextureAsset;
import dev.telrono.sinventory.client.skin.SkinOverride;
import dev.telrono.sinventory.client.skin.SkinOverrideRegistry;
import dev.telrono.sinventory.client.texture.ClientTextureStore;
import dev.telrono.sinventory.client.ui.InventoryStyle;
import dev.telrono.sinventory.client.ui.SinventoryUiSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_7920;

/**
 * The asset lists are only ever replaced with new lists, never changed in place, and selected is
 * matched to list entries by assetId rather than by identity.
 */
public final class AppearanceScreen extends class_437 {
	private static final int PANEL_WIDTH = 292;
	private static final int PANEL_HEIGHT = 218;
	private static final int GRID_COLUMNS = 3;
	private static final int GRID_ROWS = 3;
	/**
	 * Nine cells per page. With a 42 px cell and a 4 px gap the pitch is 46 px, so the grid is
	 * 3*42+2*4 = 134 px wide.
	 */
	private static final int PAGE_SIZE = GRID_COLUMNS * GRID_ROWS;
	private static final int CELL_SIZE = 42;
	private static final int CELL_GAP = 4;

	private AppearanceTab tab = AppearanceTab.SKINS;
	private List<TextureAsset> skinAssets = List.of();
	private List<TextureAsset> capeAssets = List.of();
	/**
	 * May be null. It can be an object that is no longer in the current list, which is why
	 * comparisons use assetId.
	 */
	private TextureAsset selected;
	/**
	 * One loading flag per tab, so a skins request and a capes request can be in flight together
	 * without blocking each other.
	 */
	private boolean skinLoading;
	private boolean capeLoading;
	private boolean applying;
	/**
	 * Zero-based page of the current tab. It is reset on tab switch and clamped after deletes.
	 */
	private int page;

	public AppearanceScreen() {
		super(class_2561.method_43470("Внешность"));
	}

	@Override
	protected void method_25426() {
		// When the network is not ready, the lists stay empty and only error feedback is given.
		// Otherwise only the visible tab is filled, from the cache or by starting a load.
		if (!Sinventory.network().isReady()) {
			SinventoryFeedback.error();
			return;
		}

		if (this.tab == AppearanceTab.SKINS) {
			this.initSkins();
		} else {
			this.initCapes();
		}
	}

	public boolean isCapeTab() {
		return this.tab == AppearanceTab.CAPES;
	}

	/**
	 * Left empty so the inherited implementation does not run; method_25394 draws its own dimming
	 * overlay instead.
	 */
	@Override
	public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		// ARGB colour with alpha 0x66, a translucent black wash over the whole screen behind the
		// panel.
		context.method_25294(0, 0, this.field_22789, this.field_22790, 0x66000000);
		InventoryStyle.drawPanel(context, this.panelX(), this.panelY(), PANEL_WIDTH, PANEL_HEIGHT);
		this.renderDivider(context);
		this.renderClose(context, mouseX, mouseY);
		this.renderTabs(context, mouseX, mouseY);
		this.renderPreview(context, mouseX, mouseY);
		this.renderLibrary(context, mouseX, mouseY);
		// The super call runs last, so whatever it draws sits above the panel parts.
		super.method_25394(context, mouseX, mouseY, deltaTicks);
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		double mouseX = click.comp_4798();
		double mouseY = click.comp_4799();

		if (this.closeButton().contains(mouseX, mouseY)) {
			if (click.method_74245() == 0) {
				SinventoryUiSounds.click();
				this.returnToCharacter();
			}
			return true;
		}

		if (this.skinTab().contains(mouseX, mouseY)) {
			if (click.method_74245() == 0) {
				SinventoryUiSounds.click();
				this.selectTab(AppearanceTab.SKINS);
			}
			return true;
		}

		if (this.capeTab().contains(mouseX, mouseY)) {
			if (click.method_74245() == 0) {
				SinventoryUiSounds.click();
				this.selectTab(AppearanceTab.CAPES);
			}
			return true;
		}

		// Rename and delete are only hit-tested while something is selected, which matches
		// renderPreviewDetails drawing them only in that case.
		if (this.selected != null && this.renameButton().contains(mouseX, mouseY)) {
			if (click.method_74245() == 0) {
				SinventoryUiSounds.click();
				this.openRename(this.selected);
			}
			return true;
		}

		if (this.selected != null && this.deleteButton().contains(mouseX, mouseY)) {
			if (click.method_74245() == 0) {
				SinventoryUiSounds.click();
				this.openDelete(this.selected);
			}
			return true;
		}

		// Skins open SkinUploadScreen with this screen as its parent, while capes go straight to
		// TextureUploadController. Both are gated by canUploadCurrent, the same check that greys
		// out the button.
		if (this.uploadButton().contains(mouseX, mouseY)) {
			if (click.method_74245() == 0
					&& this.canUploadCurrent()
					&& this.field_22787 != null) {
				SinventoryUiSounds.click();
				if (this.tab == AppearanceTab.SKINS) {
					this.field_22787.method_1507(new SkinUploadScreen(this));
				} else {
					TextureUploadController.uploadCape();
				}
			}
			return true;
		}

		if (this.applyButton().contains(mouseX, mouseY)) {
			if (click.method_74245() == 0
					&& this.canApply()) {
				SinventoryUiSounds.click();
				this.applySelected();
			}
			return true;
		}

		if (this.previousPageButton().contains(mouseX, mouseY)) {
			if (click.method_74245() == 0
					&& this.page > 0) {
				SinventoryUiSounds.click();
				this.page--;
				// The selection is cleared on a page change because the selected cell may not be
				// on the new page.
				this.selected = null;
			}
			return true;
		}

		if (this.nextPageButton().contains(mouseX, mouseY)) {
			if (click.method_74245() == 0
					&& this.page < this.pageCount() - 1) {
				SinventoryUiSounds.click();
				this.page++;
				this.selected = null;
			}
			return true;
		}

		List<TextureAsset> assets = this.currentAssets();
		// assetIndexAt returns an absolute list index, so it can be used directly with assets.get.
		int index = this.assetIndexAt(mouseX, mouseY);
		if (index >= 0 && index < assets.size()) {
			if (click.method_74245() == 0) {
				SinventoryUiSounds.click();
				this.selected = assets.get(index);
			}
			return true;
		}

		return super.method_25402(click, doubled);
	}

	@Override
	public void method_25419() {
		if (this.field_22787 != null) {
			this.field_22787.method_1507(null);
		}
	}

	/**
	 * Called with the updated asset after a rename. It routes by asset type, keeps the entry in
	 * its list position (or puts it first if the id is unknown), and re-points selected so the
	 * preview shows the new name.
	 */
	void onTextureRenamed(TextureAsset renamed) {
		if (renamed == null) {
			return;
		}

		if (renamed.isSkin()) {
			this.skinAssets = this.upsertAsset(this.skinAssets, renamed);
		} else if (renamed.isCape()) {
			this.capeAssets = this.upsertAsset(this.capeAssets, renamed);
		}

		AppearanceLibraryCache.upsert(renamed);

		if (this.selected != null && this.selected.assetId().equals(renamed.assetId())) {
			this.selected = renamed;
		}
	}

	/**
	 * Called after a delete. The texture type arrives as the string "SKIN" or "CAPE", and a result
	 * with any other type only updates the cache and the local texture.
	 */
	void onTextureDeleted(DeleteResult result) {
		if (result == null) {
			return;
		}

		AppearanceLibraryCache.remove(result.assetId(), result.textureType());

		if (result.wasActive()) {
			Sinventory.removeLocalTexture(result.textureType());
		}

		if ("SKIN".equals(result.textureType())) {
			this.skinAssets = this.removeAsset(this.skinAssets, result.assetId());
		} else if ("CAPE".equals(result.textureType())) {
			this.capeAssets = this.removeAsset(this.capeAssets, result.assetId());
		}

		if (this.selected != null && this.selected.assetId().equals(result.assetId())) {
			// The fallback uses the current tab, not the deleted asset's type. If the deleted
			// entry was the active one it is already gone from the list, so this can yield null.
			this.selected = this.tab == AppearanceTab.SKINS ? this.activeSkin() : this.activeCape();
		}

		// pageCount is at least 1, so the page never goes negative. For example, 10 skins on page
		// 1 minus one leaves 9 skins, one page, and page 0.
		this.page = Math.min(this.page, this.pageCount() - 1);
	}

	/**
	 * When the cache is loaded, a previous skin selection is kept by id, which matters when this
	 * screen is re-initialised after a sub-screen. Otherwise the active skin is selected.
	 */
	private void initSkins() {
		if (AppearanceLibraryCache.skinsLoaded()) {
			this.skinAssets = AppearanceLibraryCache.cachedSkins();
			String selectedId = this.selected != null && this.selected.isSkin() ? this.selected.assetId() : null;
			this.selected = this.restoreSelection(this.skinAssets, selectedId, this.activeSkin());
			return;
		}
		this.loadSkins();
	}

	private void initCapes() {
		if (AppearanceLibraryCache.capesLoaded()) {
			this.capeAssets = AppearanceLibraryCache.cachedCapes();
			String selectedId = this.selected != null && this.selected.isCape() ? this.selected.assetId() : null;
			this.selected = this.restoreSelection(this.capeAssets, selectedId, this.activeCape());
			return;
		}
		this.loadCapes();
	}

	/**
	 * Returns the first entry with a matching id. If the id is null or not found, the fallback is
	 * returned as is.
	 */
	private TextureAsset restoreSelection(List<TextureAsset> source, String assetId, TextureAsset fallback) {
		if (assetId != null) {
			for (TextureAsset asset : source) {
				if (asset.assetId().equals(assetId)) {
					return asset;
				}
			}
		}
		return fallback;
	}

	/**
	 * Always resets the page, even when the same tab is clicked again. A cached tab selects its
	 * active asset. An uncached tab clears the selection until loadSkins or loadCapes fills it.
	 */
	private void selectTab(AppearanceTab next) {
		this.tab = next;
		this.page = 0;
		if (next == AppearanceTab.SKINS) {
			if (AppearanceLibraryCache.skinsLoaded()) {
				this.skinAssets = AppearanceLibraryCache.cachedSkins();
				this.selected = this.activeSkin();
			} else {
				this.selected = null;
				this.loadSkins();
			}
		} else {
			if (AppearanceLibraryCache.capesLoaded()) {
				this.capeAssets = AppearanceLibraryCache.cachedCapes();
				this.selected = this.activeCape();
			} else {
				this.selected = null;
				this.loadCapes();
			}
		}
	}

	private void renderDivider(class_332 context) {
		// The divider is a dark 1 px column followed by a light one at panelX+130, inset 7 px from
		// the panel's top and bottom.
		int x = this.panelX() + 130;
		context.method_25294(x, this.panelY() + 7, x + 1, this.panelY() + PANEL_HEIGHT - 7, InventoryStyle.BORDER_DARK);
		context.method_25294(x + 1, this.panelY() + 7, x + 2, this.panelY() + PANEL_HEIGHT - 7, InventoryStyle.BORDER_LIGHT);
	}

	private void renderClose(class_332 context, int mouseX, int mouseY) {
		Rect rect = this.closeButton();
		InventoryStyle.drawButton(context, this.field_22793, "", rect.x(), rect.y(), rect.width(), rect.height(), rect.contains(mouseX, mouseY), true);
		// Centres a 5×5 cross. For the 15 px button the offset is (15-5)/2 = 5. Each loop step
		// draws one pixel on the diagonal (i, i) and one on the anti-diagonal (4-i, i).
		int startX = rect.x() + (rect.width() - 5) / 2;
		int startY = rect.y() + (rect.height() - 5) / 2;
		for (int i = 0; i < 5; i++) {
			context.method_25294(startX + i, startY + i, startX + i + 1, startY + i + 1, InventoryStyle.TEXT_PRIMARY);
			context.method_25294(startX + 4 - i, startY + i, startX + 5 - i, startY + i + 1, InventoryStyle.TEXT_PRIMARY);
		}
	}

	private void renderTabs(class_332 context, int mouseX, int mouseY) {
		Rect skins = this.skinTab();
		Rect capes = this.capeTab();
		InventoryStyle.drawTab(context, this.field_22793, AppearanceTab.SKINS.title(), skins.x(), skins.y(), skins.width(), skins.height(), this.tab == AppearanceTab.SKINS, skins.contains(mouseX, mouseY), 1);
		InventoryStyle.drawTab(context, this.field_22793, AppearanceTab.CAPES.title(), capes.x(), capes.y(), capes.width(), capes.height(), this.tab == AppearanceTab.CAPES, capes.contains(mouseX, mouseY), 1);
	}

	private void renderPreview(class_332 context, int mouseX, int mouseY) {
		context.method_27534(this.field_22793, class_2561.method_43470("Предпросмотр"), this.panelX() + 70, this.panelY() + 12, InventoryStyle.TEXT_PRIMARY);
		// The player name and model are drawn only when a player exists, but the details below are
		// always drawn.
		if (this.field_22787 != null && this.field_22787.field_1724 != null) {
			context.method_27534(this.field_22793, class_2561.method_43470(this.field_22787.field_1724.method_5477().getString()), this.panelX() + 66, this.panelY() + 28, InventoryStyle.TEXT_SECONDARY);
			this.renderPlayerModel(context, mouseX, mouseY);
		}
		this.renderPreviewDetails(context, mouseX, mouseY);
	}

	private void renderPlayerModel(class_332 context, int mouseX, int mouseY) {
		if (this.field_22787 == null || this.field_22787.field_1724 == null) {
			return;
		}

		UUID playerUuid = this.field_22787.field_1724.method_5667();
		// Captures the current overrides before anything is put, so the finally block can put them
		// back exactly.
		SkinOverride previousSkin = SkinOverrideRegistry.get(playerUuid);
		CapeOverride previousCape = CapeOverrideRegistry.get(playerUuid);
		boolean skinOverridden = false;
		boolean capeOverridden = false;

		// Swap in the selected texture only for this draw; the previous override is restored afterwards.
		if (this.selected != null) {
			ClientTextureStore.TextureResource resource = AppearanceLibraryCache.preview(this.selected);
			if (resource != null) {
				// The override is installed only when the preview texture is ready and the asset's
				// type matches the tab. Otherwise the model draws with whatever override was
				// already there.
				if (this.tab == AppearanceTab.SKINS && this.selected.isSkin()) {
					// isSlim picks field_41122, otherwise field_41123, so the preview uses the
					// asset's own arm model.
					class_7920 model = this.selected.isSlim() ? class_7920.field_41122 : class_7920.field_41123;
					SkinOverrideRegistry.put(
							playerUuid,
							new SkinOverride(resource.identifier(), this.selected.url(), model)
					);
					skinOverridden = true;
				} else if (this.tab == AppearanceTab.CAPES && this.selected.isCape()) {
					CapeOverrideRegistry.put(playerUuid, new CapeOverride(resource.identifier()));
					capeOverridden = true;
				}
			}
		}

		try {
			// Draws the player inside the box from (panelX+14, panelY+20) to (panelX+118,
			// panelY+164). The finally block restores the overrides even if this call throws.
			class_490.method_2486(
					context,
					this.panelX() + 14,
					this.panelY() + 20,
					this.panelX() + 118,
					this.panelY() + 164,
					50,
					0.0625F,
					mouseX,
					mouseY,
					this.field_22787.field_1724
			);
		} finally {
			if (skinOverridden) {
				this.restoreSkin(playerUuid, previousSkin);
			}
			if (capeOverridden) {
				this.restoreCape(playerUuid, previousCape);
			}
		}
	}

	/**
	 * A null previous value means there was no override, so the entry is removed rather than left
	 * pointing at the preview texture.
	 */
	private void restoreSkin(UUID playerUuid, SkinOverride previous) {
		if (previous == null) {
			SkinOverrideRegistry.remove(playerUuid);
		} else {
			SkinOverrideRegistry.put(playerUuid, previous);
		}
	}

	private void restoreCape(UUID playerUuid, CapeOverride previous) {
		if (previous == null) {
			CapeOverrideRegistry.remove(playerUuid);
		} else {
			CapeOverrideRegistry.put(playerUuid, previous);
		}
	}

	private void renderPreviewDetails(class_332 context, int mouseX, int mouseY) {
		List<TextureAsset> current = this.currentAssets();
		// With nothing selected, the message tells whether the tab's list is empty or simply has
		// nothing chosen yet.
		if (this.selected == null) {
			String text = current.isEmpty()
					? (this.tab == AppearanceTab.SKINS ? "Скинов нет" : "Плащей нет")
					: (this.tab == AppearanceTab.SKINS ? "Выберите скин" : "Выберите плащ");
			context.method_27534(this.field_22793, class_2561.method_43470(text), this.panelX() + 66, this.panelY() + 166, InventoryStyle.TEXT_SECONDARY);
			return;
		}

		// The name is truncated to 108 px, roughly the preview column's width around the centre x
		// of panelX+66.
		context.method_27534(this.field_22793, class_2561.method_43470(this.fit(this.assetName(this.selected), 108)), this.panelX() + 66, this.panelY() + 161, InventoryStyle.TEXT_PRIMARY);
		context.method_27534(this.field_22793, class_2561.method_43470(this.selected.isSkin() ? (this.selected.isSlim() ? "Slim" : "Classic") : "Плащ"), this.panelX() + 66, this.panelY() + 173, InventoryStyle.TEXT_SECONDARY);
		context.method_27534(this.field_22793, class_2561.method_43470(this.selected.active() ? "Активен" : "Предпросмотр"), this.panelX() + 66, this.panelY() + 184, this.selected.active() ? InventoryStyle.SUCCESS : InventoryStyle.TEXT_SECONDARY);
		Rect rename = this.renameButton();
		InventoryStyle.drawButton(context, this.field_22793, "Переименовать", rename.x(), rename.y(), rename.width(), rename.height(), rename.contains(mouseX, mouseY), true, 1);
		this.renderDeleteButton(context, mouseX, mouseY);
	}

	/**
	 * Draws a trash-can icon from rectangles: a 7 px lid bar, a 3 px handle above it, a 5×6 body,
	 * and two button-coloured slits cut into the body.
	 */
	private void renderDeleteButton(class_332 context, int mouseX, int mouseY) {
		Rect rect = this.deleteButton();
		InventoryStyle.drawButton(context, this.field_22793, "", rect.x(), rect.y(), rect.width(), rect.height(), rect.contains(mouseX, mouseY), true);
		int color = InventoryStyle.TEXT_PRIMARY;
		int x = rect.x() + 6;
		int y = rect.y() + 3;
		context.method_25294(x, y, x + 7, y + 1, color);
		context.method_25294(x + 2, y - 1, x + 5, y, color);
		context.method_25294(x + 1, y + 2, x + 6, y + 8, color);
		context.method_25294(x + 2, y + 3, x + 3, y + 7, InventoryStyle.BUTTON_BACKGROUND);
		context.method_25294(x + 4, y + 3, x + 5, y + 7, InventoryStyle.BUTTON_BACKGROUND);
	}

	private void renderLibrary(class_332 context, int mouseX, int mouseY) {
		List<TextureAsset> assets = this.currentAssets();
		this.renderLibraryHeader(context, this.tab.libraryTitle(), assets.size(), this.tab.limit());

		// While the tab is loading, only the loading text is shown, with no grid, page controls or
		// action buttons.
		if (this.currentLoading()) {
			context.method_27534(this.field_22793, class_2561.method_43470("Загрузка..."), this.panelX() + 212, this.panelY() + 105, InventoryStyle.TEXT_SECONDARY);
			return;
		}

		// The empty text is drawn without returning, so the upload button below stays usable on an
		// empty library.
		if (assets.isEmpty()) {
			context.method_27534(this.field_22793, class_2561.method_43470(this.tab.emptyText()), this.panelX() + 212, this.panelY() + 105, InventoryStyle.TEXT_SECONDARY);
		}

		this.renderAssetGrid(context, mouseX, mouseY);
		this.renderPageControls(context, mouseX, mouseY);
		this.renderActions(context, mouseX, mouseY);
	}

	private void renderLibraryHeader(class_332 context, String title, int count, int maximum) {
		int x = this.panelX() + 139;
		int y = this.panelY() + 28;
		context.method_25303(this.field_22793, title, x, y, InventoryStyle.TEXT_PRIMARY);
		String counter = count + " / " + maximum;
		// The counter is right-aligned so it ends at panelX+281. It switches to the success colour
		// once count reaches the limit, the same point where canUploadCurrent turns false.
		context.method_25303(this.field_22793, counter, this.panelX() + 281 - this.field_22793.method_1727(counter), y, count >= maximum ? InventoryStyle.SUCCESS : InventoryStyle.TEXT_SECONDARY);
	}

	private void renderAssetGrid(class_332 context, int mouseX, int mouseY) {
		List<TextureAsset> assets = this.currentAssets();
		// Page p shows indices p*9 to p*9+8. For example, page 2 covers 18 to 26 and stops early
		// at the end of the list.
		int first = this.page * PAGE_SIZE;
		for (int local = 0; local < PAGE_SIZE; local++) {
			int index = first + local;
			if (index >= assets.size()) {
				break;
			}

			TextureAsset asset = assets.get(index);
			Rect rect = this.cellRect(local);
			this.renderCellBackground(context, rect, asset, mouseX, mouseY);
			ClientTextureStore.TextureResource resource = AppearanceLibraryCache.preview(asset);
			// A null preview means the texture is not ready yet, so the cell shows only its
			// background and label.
			if (resource != null) {
				if (asset.isSkin()) {
					this.drawSkinFace(context, resource, rect.x() + 9, rect.y() + 3, 24);
				} else {
					this.drawCapeAtlas(context, resource, rect.x() + 5, rect.y() + 3);
				}
			}
			this.renderCellText(context, rect, asset);
		}
	}

	private void renderCellBackground(class_332 context, Rect rect, TextureAsset asset, int mouseX, int mouseY) {
		boolean selected = this.selected != null && this.selected.assetId().equals(asset.assetId());
		InventoryStyle.drawSlot(context, rect.x(), rect.y(), rect.width(), rect.contains(mouseX, mouseY), selected, asset.active());
	}

	private void renderCellText(class_332 context, Rect rect, TextureAsset asset) {
		// The label is fitted to 38 px (cell width minus 4) and centred under the icon. Active
		// assets also get a check mark in the top-right corner.
		context.method_27534(this.field_22793, class_2561.method_43470(this.fit(this.assetName(asset), rect.width() - 4)), rect.x() + rect.width() / 2, rect.y() + 31, InventoryStyle.TEXT_SECONDARY);
		if (asset.active()) {
			context.method_25303(this.field_22793, "✔", rect.right() - 9, rect.y() + 2, InventoryStyle.SUCCESS);
		}
	}

	private void drawSkinFace(class_332 context, ClientTextureStore.TextureResource resource, int x, int y, int size) {
		int textureSize = resource.width();
		// The scale follows texture width. A 64 px skin uses 8×8 source regions at (8,8) and
		// (40,8), while a 128 px skin uses 16×16 regions at (16,16) and (80,16). Both are
		// stretched to size×size.
		int scale = textureSize / 64;
		int region = 8 * scale;
		// Face layer, then the hat overlay on top of it.
		context.method_25302(class_10799.field_56883, resource.identifier(), x, y, 8.0f * scale, 8.0f * scale, size, size, region, region, textureSize, textureSize);
		context.method_25302(class_10799.field_56883, resource.identifier(), x, y, 40.0f * scale, 8.0f * scale, size, size, region, region, textureSize, textureSize);
	}

	private void drawCapeAtlas(class_332 context, ClientTextureStore.TextureResource resource, int x, int y) {
		// Copies the top-left 22×17 region (times the scale, which is at least 1) into a 32×25
		// icon. For example, a 128 px wide cape samples 44×34 pixels.
		int scale = Math.max(1, resource.width() / 64);
		context.method_25302(
				class_10799.field_56883,
				resource.identifier(),
				x,
				y,
				0.0f,
				0.0f,
				32,
				25,
				22 * scale,
				17 * scale,
				resource.width(),
				resource.height()
		);
	}

	private void renderPageControls(class_332 context, int mouseX, int mouseY) {
		// The page controls appear only when there is more than one page. Each arrow is disabled
		// at its end, and the label shows a one-based page number.
		if (this.pageCount() <= 1) {
			return;
		}

		Rect previous = this.previousPageButton();
		Rect next = this.nextPageButton();
		InventoryStyle.drawButton(context, this.field_22793, "<", previous.x(), previous.y(), previous.width(), previous.height(), previous.contains(mouseX, mouseY), this.page > 0);
		InventoryStyle.drawButton(context, this.field_22793, ">", next.x(), next.y(), next.width(), next.height(), next.contains(mouseX, mouseY), this.page < this.pageCount() - 1);
		context.method_27534(this.field_22793, class_2561.method_43470((this.page + 1) + " / " + this.pageCount()), this.panelX() + 214, this.panelY() + 182, InventoryStyle.TEXT_SECONDARY);
	}

	private void renderActions(class_332 context, int mouseX, int mouseY) {
		Rect upload = this.uploadButton();
		Rect apply = this.applyButton();
		InventoryStyle.drawButton(context, this.field_22793, "Загрузить", upload.x(), upload.y(), upload.width(), upload.height(), upload.contains(mouseX, mouseY), this.canUploadCurrent(), 1);
		// "..." shows while an activation is in flight, and an already active selection shows its
		// status instead of the apply label.
		String text = this.applying ? "..." : (this.selected != null && this.selected.active() ? "Активен" : "Применить");
		InventoryStyle.drawButton(context, this.field_22793, text, apply.x(), apply.y(), apply.width(), apply.height(), apply.contains(mouseX, mouseY), this.canApply(), 1);
	}

	private void loadSkins() {
		// The flag stops a second request from starting while one is pending.
		if (this.skinLoading) {
			return;
		}

		this.skinLoading = true;
		// whenComplete may run off the client thread, so every field write happens inside
		// field_22787.execute.
		AppearanceLibraryCache.skins().whenComplete((result, throwable) -> {
			if (this.field_22787 == null) {
				return;
			}
			this.field_22787.execute(() -> {
				this.skinLoading = false;
				if (throwable != null) {
					SinventoryFeedback.error();
					return;
				}
				// On success a null result becomes an empty list. The page and selection are only
				// reset if the skins tab is still showing, so a late result does not disturb the
				// cape tab.
				this.skinAssets = result == null ? List.of() : List.copyOf(result);
				if (this.tab == AppearanceTab.SKINS) {
					this.page = 0;
					this.selected = this.activeSkin();
				}
			});
		});
	}

	private void loadCapes() {
		if (this.capeLoading) {
			return;
		}

		this.capeLoading = true;
		// This mirrors loadSkins for capes, guarded by capeLoading and resetting page and
		// selection only while the capes tab is showing.
		AppearanceLibraryCache.capes().whenComplete((result, throwable) -> {
			if (this.field_22787 == null) {
				return;
			}
			this.field_22787.execute(() -> {
				this.capeLoading = false;
				if (throwable != null) {
					SinventoryFeedback.error();
					return;
				}
				this.capeAssets = result == null ? List.of() : List.copyOf(result);
				if (this.tab == AppearanceTab.CAPES) {
					this.page = 0;
					this.selected = this.activeCape();
				}
			});
		});
	}

	/**
	 * The activation runs in order: the server activates the asset by id, then the returned asset
	 * is applied locally, and the chain yields that asset rather than the apply result. A null
	 * asset from the server is turned into a failure, so a local apply never runs without one.
	 */
	private void applySelected() {
		if (!this.canApply()) {
			return;
		}

		TextureAsset target = this.selected;
		// While applying is set, canApply and canUploadCurrent return false, and openRename and
		// openDelete return early.
		this.applying = true;

		Sinventory.network().activate(target.assetId())
				.thenCompose(asset -> {
					if (asset == null) {
						return CompletableFuture.failedFuture(new IllegalStateException("Activation returned no asset"));
					}
					return Sinventory.applyLocalTexture(asset).thenApply(applied -> asset);
				})
				.whenComplete((asset, throwable) -> {
					if (this.field_22787 == null) {
						return;
					}
					this.field_22787.execute(() -> {
						this.applying = false;
						if (throwable != null || asset == null) {
							SinventoryFeedback.error();
							return;
						}
						this.activateLocally(asset);
						SinventoryFeedback.success();
					});
				});
	}

	private void activateLocally(TextureAsset asset) {
		// Updates the cache and the matching list, then re-points selected at the list's new
		// instance so its active flag reads true.
		AppearanceLibraryCache.activate(asset);
		if (asset.isSkin()) {
			this.skinAssets = this.markActive(this.skinAssets, asset);
			this.selected = this.findAsset(this.skinAssets, asset.assetId());
		} else if (asset.isCape()) {
			this.capeAssets = this.markActive(this.capeAssets, asset);
			this.selected = this.findAsset(this.capeAssets, asset.assetId());
		}
	}

	private void openRename(TextureAsset asset) {
		// Rename and delete are refused while an activation or a load is in flight, because either
		// one would replace the lists underneath the dialog.
		if (this.field_22787 == null || this.applying || this.currentLoading()) {
			return;
		}
		this.field_22787.method_1507(new TextureRenameScreen(this, asset));
	}

	private void openDelete(TextureAsset asset) {
		if (this.field_22787 == null || this.applying || this.currentLoading()) {
			return;
		}
		this.field_22787.method_1507(new TextureDeleteScreen(this, asset));
	}

	private void returnToCharacter() {
		// With no player this falls back to method_25419. Otherwise it marks the CHARACTER section
		// before opening class_490 for the player.
		if (this.field_22787 == null || this.field_22787.field_1724 == null) {
			this.method_25419();
			return;
		}
		InventoryUiState.setSection(InventorySection.CHARACTER);
		this.field_22787.method_1507(new class_490(this.field_22787.field_1724));
	}

	/**
	 * Returns the first entry flagged active, or null if none is.
	 */
	private TextureAsset activeSkin() {
		return this.skinAssets.stream().filter(TextureAsset::active).findFirst().orElse(null);
	}

	private TextureAsset activeCape() {
		return this.capeAssets.stream().filter(TextureAsset::active).findFirst().orElse(null);
	}

	private TextureAsset findAsset(List<TextureAsset> source, String assetId) {
		for (TextureAsset asset : source) {
			if (asset.assetId().equals(assetId)) {
				return asset;
			}
		}
		return null;
	}

	/**
	 * Afterwards exactly one entry is active. For example, [A active, B] after activating B gives
	 * [A inactive, B active]. An id that is not in the list is put first.
	 */
	private List<TextureAsset> markActive(List<TextureAsset> source, TextureAsset activated) {
		ArrayList<TextureAsset> result = new ArrayList<>(source.size() + 1);
		boolean found = false;
		for (TextureAsset asset : source) {
			if (asset.assetId().equals(activated.assetId())) {
				result.add(activated.withActive(true));
				found = true;
			} else {
				result.add(asset.withActive(false));
			}
		}
		if (!found) {
			result.add(0, activated.withActive(true));
		}
		return List.copyOf(result);
	}

	/**
	 * Replaces an entry with the same id in place, or puts the replacement first if the id is new.
	 * The result is an unmodifiable copy.
	 */
	private List<TextureAsset> upsertAsset(List<TextureAsset> source, TextureAsset replacement) {
		ArrayList<TextureAsset> result = new ArrayList<>(source.size() + 1);
		boolean found = false;
		for (TextureAsset asset : source) {
			if (asset.assetId().equals(replacement.assetId())) {
				result.add(replacement);
				found = true;
			} else {
				result.add(asset);
			}
		}
		if (!found) {
			result.add(0, replacement);
		}
		return List.copyOf(result);
	}

	private List<TextureAsset> removeAsset(List<TextureAsset> source, String assetId) {
		// Drops every entry with the id. The result from toList is unmodifiable, like the other
		// lists.
		return source.stream()
				.filter(asset -> !asset.assetId().equals(assetId))
				.toList();
	}

	private List<TextureAsset> currentAssets() {
		return this.tab == AppearanceTab.SKINS ? this.skinAssets : this.capeAssets;
	}

	private boolean currentLoading() {
		return this.tab == AppearanceTab.SKINS ? this.skinLoading : this.capeLoading;
	}

	/**
	 * Upload needs the tab's cache to be marked loaded and the count to be below the tab's limit.
	 * It is also false while anything is loading or applying.
	 */
	private boolean canUploadCurrent() {
		if (this.applying || this.currentLoading()) {
			return false;
		}
		boolean loaded = this.tab == AppearanceTab.SKINS
				? AppearanceLibraryCache.skinsLoaded()
				: AppearanceLibraryCache.capesLoaded();
		return loaded && this.currentAssets().size() < this.tab.limit();
	}

	private boolean canApply() {
		// Re-applying the already active asset is not allowed.
		return this.selected != null && !this.selected.active() && !this.applying && !this.currentLoading();
	}

	/**
	 * Only cells that hold an asset on the current page are tested. Empty cells return -1, so they
	 * ignore clicks.
	 */
	private int assetIndexAt(double mouseX, double mouseY) {
		List<TextureAsset> assets = this.currentAssets();
		int first = this.page * PAGE_SIZE;
		for (int local = 0; local < PAGE_SIZE; local++) {
			int index = first + local;
			if (index >= assets.size()) {
				break;
			}
			if (this.cellRect(local).contains(mouseX, mouseY)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Index 4 gives column 1 and row 1, so the cell sits at panelX+185, panelY+88.
	 */
	private Rect cellRect(int localIndex) {
		int column = localIndex % GRID_COLUMNS;
		int row = localIndex / GRID_COLUMNS;
		return new Rect(
				this.panelX() + 139 + column * (CELL_SIZE + CELL_GAP),
				this.panelY() + 42 + row * (CELL_SIZE + CELL_GAP),
				CELL_SIZE,
				CELL_SIZE
		);
	}

	private Rect closeButton() {
		return new Rect(this.panelX() + 7, this.panelY() + 7, 15, 15);
	}

	private Rect skinTab() {
		return new Rect(this.panelX() + 151, this.panelY() + 8, 55, 15);
	}

	private Rect capeTab() {
		return new Rect(this.panelX() + 209, this.panelY() + 8, 55, 15);
	}

	private Rect renameButton() {
		return new Rect(this.panelX() + 13, this.panelY() + 198, 82, 14);
	}

	private Rect deleteButton() {
		return new Rect(this.panelX() + 101, this.panelY() + 198, 18, 14);
	}

	private Rect uploadButton() {
		return new Rect(this.panelX() + 139, this.panelY() + 198, 66, 14);
	}

	private Rect applyButton() {
		return new Rect(this.panelX() + 211, this.panelY() + 198, 70, 14);
	}

	private Rect previousPageButton() {
		return new Rect(this.panelX() + 174, this.panelY() + 179, 17, 14);
	}

	private Rect nextPageButton() {
		return new Rect(this.panelX() + 237, this.panelY() + 179, 17, 14);
	}

	/**
	 * Centres the panel. For example, a width of 400 gives (400-292)/2 = 54.
	 */
	private int panelX() {
		return (this.field_22789 - PANEL_WIDTH) / 2;
	}

	private int panelY() {
		return (this.field_22790 - PANEL_HEIGHT) / 2;
	}

	/**
	 * Ceiling division with a floor of one page: 0 or 9 assets give 1 page, and 10 give 2.
	 */
	private int pageCount() {
		return Math.max(1, (this.currentAssets().size() + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	private String assetName(TextureAsset asset) {
		// A blank or null name falls back to a type label chosen by the asset's own type.
		if (asset.name() == null || asset.name().isBlank()) {
			return asset.isCape() ? "Плащ" : "Скин";
		}
		return asset.name();
	}

	private String fit(String value, int maxWidth) {
		// Here the blank fallback follows the current tab rather than an asset's type.
		if (value == null || value.isBlank()) {
			return this.tab == AppearanceTab.CAPES ? "Плащ" : "Скин";
		}
		if (this.field_22793.method_1727(value) <= maxWidth) {
			return value;
		}

		// Trim characters until the text plus the ellipsis fits.
		String suffix = "...";
		int suffixWidth = this.field_22793.method_1727(suffix);
		String result = value;
		// Drops one trailing character at a time until text plus "..." fits. If even "..." alone
		// is too wide, the loop ends on an empty string and returns just "...".
		while (!result.isEmpty() && this.field_22793.method_1727(result) + suffixWidth > maxWidth) {
			result = result.substring(0, result.length() - 1);
		}
		return result + suffix;
	}

	private record Rect(int x, int y, int width, int height) {
		int right() {
			return this.x + this.width;
		}

		int bottom() {
			return this.y + this.height;
		}

		/**
		 * Edges are half-open. A rect at x 10 with width 15 covers 10 up to but not including 25,
		 * so adjacent rects never both match.
		 */
		boolean contains(double mouseX, double mouseY) {
			return mouseX >= this.x
					&& mouseX < this.right()
					&& mouseY >= this.y
					&& mouseY < this.bottom();
		}
	}
}
