package com.quasavo.excelsms.listener;

/**
 * Callbacks of a rewarded-video ad started through AdPresentHelper.loadRewardAD.
 */
public interface RewardAdListener {
    void onADRewardSuccess();

    void onADRewardFailed();

    void onADRewardLoaded();

    void onADRewardClose();
}
