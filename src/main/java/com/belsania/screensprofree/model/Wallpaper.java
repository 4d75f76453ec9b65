/*
 * Holds one wallpaper. The constructor fills the catalogue fields, while the pack id starts at 0
 * and the two UI flags start false until their setters change them.
 */
package com.belsania.screensprofree.model;

/**
 * One wallpaper of the catalogue. Gson writes these field names into the saved lists and
 * favourites, and the fragments read "id", "title", "isPromote", "thumbnailUrl" and "packId" back.
 */
public class Wallpaper {
    private long id;
    private String title;
    /**
     * An int, not a boolean; isPromote() returns it unchanged, so callers compare the number.
     */
    private int isPromote;
    private String thumbnailUrl;
    private String videoUrl;
    private String previewUrl;
    private long packId;
    private boolean isFavorite;
    /**
     * Per-wallpaper UI state; as a field, it stays with the object rather than with whichever view
     * shows it.
     */
    private boolean isControlShown;

    public Wallpaper(long id, String title, int isPromote, String thumbnailUrl, String videoUrl, String previewUrl) {
        this.id = id;
        this.title = title;
        this.isPromote = isPromote;
        this.thumbnailUrl = thumbnailUrl;
        this.videoUrl = videoUrl;
        this.previewUrl = previewUrl;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int isPromote() {
        return isPromote;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public long getPackId() {
        return packId;
    }

    public void setPackId(long packId) {
        this.packId = packId;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isControlShown() {
        return isControlShown;
    }

    public void setControlShown(boolean isControlShown) {
        this.isControlShown = isControlShown;
    }
}
