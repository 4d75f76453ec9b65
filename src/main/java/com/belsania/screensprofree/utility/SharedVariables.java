package com.belsania.screensprofree.utility;

import com.belsania.screensprofree.model.Category;
import com.belsania.screensprofree.model.Pack;
import com.belsania.screensprofree.model.Wallpaper;

import java.util.ArrayList;

/**
 * What one screen hands to the next one it opens: set these before creating the fragment.
 */
public class SharedVariables {
    public static Wallpaper selectedWallpaper;
    public static ArrayList<Wallpaper> wallpapers;
    public static int videoIndex;
    public static Pack selectedPack;
    public static Category selectedCategory;
    public static String currentKeyword;
}
