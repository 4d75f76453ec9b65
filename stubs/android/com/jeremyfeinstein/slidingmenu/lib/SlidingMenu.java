// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which isn't served by
// any registry. A small working replacement with only what MainActivity and CategoriesFragment
// call: a FrameLayout laid over the activity's content that holds the menu view at its left and
// becomes VISIBLE or GONE on toggle(). No dragging, animation, shadow or behind-offset.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_CONTENT = 1;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(View.GONE);
        // Taps on the uncovered part of the overlay do not reach the content underneath.
        setClickable(true);
    }

    /** Puts the menu view at the left edge, keeping its width (e.g. 300dp), full height. */
    public void setMenu(View menu) {
        removeAllViews();
        ViewGroup.LayoutParams old = menu.getLayoutParams();
        int width = old != null ? old.width : ViewGroup.LayoutParams.MATCH_PARENT;
        addView(menu, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Adds the menu over the activity's content view (android.R.id.content). */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void toggle() {
        setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
    }

    public boolean isMenuShowing() {
        return getVisibility() == View.VISIBLE;
    }
}
