// Stand-in for AdMob's RewardedVideoAdListener, which can't be had here.
// Only the interface; the stand-in ad only ever calls onRewardedVideoAdFailedToLoad, and a test
// rewards by calling onRewarded itself.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdClosed();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
