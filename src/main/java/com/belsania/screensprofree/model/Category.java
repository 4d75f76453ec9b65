/*
 * Plain holder for a category's id, title and wallpaper count, plus a wallpaper list that stays
 * null until setWallpapers is called.
 */
package com.belsania.screensprofree.model;

import java.util.ArrayList;

public class Category {
	private long id;
	private String title;
	/**
	 * Set on its own, apart from the wallpapers list, so it need not equal that list's size.
	 */
	private long numWallpapers;
	private ArrayList<Wallpaper> wallpapers;
	
	public Category(long id, String title, long numWallpapers) {
		this.id=id;
		this.title=title;
		this.numWallpapers=numWallpapers;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getNumWallpapers() {
		return numWallpapers;
	}

	public void setNumWallpapers(long numWallpapers) {
		this.numWallpapers = numWallpapers;
	}

	public ArrayList<Wallpaper> getWallpapers() {
		return wallpapers;
	}

	public void setWallpapers(ArrayList<Wallpaper> wallpapers) {
		this.wallpapers = wallpapers;
	}
	
	
}
