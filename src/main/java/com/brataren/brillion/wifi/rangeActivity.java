/*
 * Opens the app's bundled index page in the Cordova web view, after the base activity has done its
 * own creation steps.
 */
package com.brataren.brillion.wifi;

import android.os.Bundle;

import org.apache.cordova.DroidGap;

/**
 * Range screen: the Cordova web view with the app's start page.
 */
public class rangeActivity extends DroidGap {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.loadUrl("file:///android_asset/www/index.html");
    }
}
