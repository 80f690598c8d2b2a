package dev.telrono.sinventory.client.appearance;

/**
 * Two appearance tabs, each holding its Russian tab title, library heading and empty-list text
 * plus an integer limit: 20 for skins and 5 for capes.
 */
public enum AppearanceTab {
  SKINS("Скины", "Библиотека скинов", "Скинов пока нет", 20),
  CAPES("Плащи", "Библиотека плащей", "Плащей пока нет", 5);

  private final String title;
  private final String libraryTitle;
  private final String emptyText;
  /**
   * A per-tab count exposed through limit(); this enum only stores it.
   */
  private final int limit;

  AppearanceTab(
      String title,
      String libraryTitle,
      String emptyText,
      int limit) {
    this.title = title;
    this.libraryTitle = libraryTitle;
    this.emptyText = emptyText;
    this.limit = limit;
  }

  public String title() {
    return title;
  }

  public String libraryTitle() {
    return libraryTitle;
  }

  public String emptyText() {
    return emptyText;
  }

  public int limit() {
    return limit;
  }
}
