// Stand-in for the MobileCore ad SDK, which can't be had here: with no ad network it shows no ad,
// and tells the listener what the SDK tells it then: init succeeded, and a loaded interstitial is ready.
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {

    public enum LOG_TYPE { DEBUG }

    public enum AD_UNITS { INTERSTITIAL }

    public enum AD_UNIT_TRIGGER { APP_START }

    private static AdUnitEventListener listener;

    public static void setAdUnitEventListener(AdUnitEventListener adUnitEventListener) {
        listener = adUnitEventListener;
    }

    public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
        for (AD_UNITS adUnit : adUnits) report(adUnit, AdUnitEventListener.EVENT_TYPE.AD_UNIT_INIT_SUCCEEDED);
    }

    public static void loadAdUnit(AD_UNITS adUnit, AD_UNIT_TRIGGER trigger) {
        report(adUnit, AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY, trigger);
    }

    public static void showInterstitial(Activity activity, Object callback) {
    }

    private static void report(AD_UNITS adUnit, AdUnitEventListener.EVENT_TYPE eventType, AD_UNIT_TRIGGER... triggers) {
        if (listener != null) listener.onAdUnitEvent(adUnit, eventType, triggers);
    }
}
