/*
 * Abstract contract for loading, showing and switching on reward and interstitial ads, each keyed
 * by an int id. Four constants name the send and schedule screens, from Excel or from contacts.
 */
package com.quasavo.excelsms;

import android.app.Activity;

import com.quasavo.excelsms.listener.RewardAdListener;

public abstract class AdPresentHelper {
	public static final int VIEW_SEND_FROM_EXCEL = 0;
	public static final int VIEW_SEND_FROM_CONTACTS = 1;
	public static final int VIEW_SCHEDULE_FROM_EXCEL = 2;
	public static final int VIEW_SCHEDULE_FROM_CONTACTS = 3;
	
	public abstract void loadRewardAD(int id, Activity activity, RewardAdListener listener);
	public abstract void loadInterstitialAD(int id, Activity activity);
	public abstract void showInterstitialAD(int id, Activity activity);
	public abstract boolean InterstitialADEnabled(int id);
	public abstract boolean AdEnabled();
	public abstract void destroyInterstitialAd();
}
