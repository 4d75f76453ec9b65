// Stand-in for AdMob's RewardedVideoAd, which can't be had here.
// Only the interface; MobileAds' instance never loads and never rewards.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();
}
