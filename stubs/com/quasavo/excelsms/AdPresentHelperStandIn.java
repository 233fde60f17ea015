/* Stands in for the ad network behind AdPresentHelper: no ad is ever shown, interstitials are off,
 * and a reward video never loads, so no reward is granted. */
package com.quasavo.excelsms;

import android.app.Activity;
import android.util.Log;

import com.quasavo.excelsms.listener.RewardAdListener;

public class AdPresentHelperStandIn extends AdPresentHelper {
    static final String TAG = "AdPresentHelperStandIn";

    @Override
    public void loadRewardAD(int id, Activity activity, RewardAdListener listener) {
        Log.d(TAG, "loadRewardAD " + id + ": no fill");
        listener.onADRewardFailed();
    }

    @Override
    public void loadInterstitialAD(int id, Activity activity) {
    }

    @Override
    public void showInterstitialAD(int id, Activity activity) {
    }

    @Override
    public boolean InterstitialADEnabled(int id) {
        return false;
    }

    @Override
    public boolean AdEnabled() {
        return false;
    }

    @Override
    public void destroyInterstitialAd() {
    }
}
