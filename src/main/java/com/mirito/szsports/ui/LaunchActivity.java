/*
 * Fills the screen with a HomeAdView for the home ad position and waits for its load-finished
 * callback. Only then does it pick the next screen and finish itself, so the launcher leaves the
 * back stack. onLoadStart does nothing.
 */
package com.mirito.szsports.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.common.core.util.PreferenceUtils;
import com.mirito.szsports.ad.AdPosition;
import com.mirito.szsports.ad.HomeAdView;
import com.mirito.szsports.map.AppConstants;

/**
 * Launcher: shows the cached launch image, then the welcome guide the first time and the main
 * screen once the guide was shown.
 */
public class LaunchActivity extends Activity implements HomeAdView.OnHomeLoadListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeAdView adView = new HomeAdView(this);
        setContentView(adView);
        adView.setAdid(String.valueOf(AdPosition.HOME.getId()));
        adView.setOnHomeLoadListener(this);
        adView.loadAd();
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadFinish() {
        // The welcome flag defaults to false, so a fresh install with no stored preference goes to
        // WelcomeActivity.
        boolean welcomeShown = PreferenceUtils.getBoolean(this, AppConstants.welcomeShownPref, false);
        startActivity(new Intent(this, welcomeShown ? MainActivity.class : WelcomeActivity.class));
        finish();
    }
}
