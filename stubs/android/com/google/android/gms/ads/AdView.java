// Stand-in for the AdMob banner AdView, which can't be had here.
// An empty FrameLayout for XML layouts: loadAd notes the request (isLoadRequested()) but no ad
// network is here, so nothing ever fills and it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    public boolean isLoadRequested() {
        return lastRequest != null;
    }
}
