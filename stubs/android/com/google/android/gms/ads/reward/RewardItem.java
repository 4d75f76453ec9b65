// Stand-in for AdMob's RewardItem, which can't be had here.
// Only the interface; nothing here ever makes one (a test may).
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
