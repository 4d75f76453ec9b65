// Stand-in for the AdMob AdRequest, which can't be had here.
// It carries nothing: there is no ad network to ask.
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
