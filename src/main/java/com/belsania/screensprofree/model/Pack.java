/*
 * Holds one pack as it was built; the constructor fixes every field except the purchase flag,
 * which only setPurchased can change.
 */
package com.belsania.screensprofree.model;

/**
 * A pack ("collection") of wallpapers. Gson writes these field names and the fragments read
 * "id", "title", "sku", "isFree", "price", "numWallpapers" and "isPurchased" back.
 */
public class Pack {
    private long id;
    private String title;
    private String sku;
    private boolean isFree;
    /**
     * Kept as a string exactly as given; nothing here parses it as a number.
     */
    private String price;
    private long numWallpapers;
    private boolean isPurchased;

    public Pack(long id, String title, String sku, boolean isFree, String price, long numWallpapers, boolean isPurchased) {
        this.id = id;
        this.title = title;
        this.sku = sku;
        this.isFree = isFree;
        this.price = price;
        this.numWallpapers = numWallpapers;
        this.isPurchased = isPurchased;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSku() {
        return sku;
    }

    public boolean isFree() {
        return isFree;
    }

    public String getPrice() {
        return price;
    }

    public long getNumWallpapers() {
        return numWallpapers;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    /**
     * Changes this object in place, so every list that holds the same Pack sees the new state.
     */
    public void setPurchased(boolean isPurchased) {
        this.isPurchased = isPurchased;
    }
}
