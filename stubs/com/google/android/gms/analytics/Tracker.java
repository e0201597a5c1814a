// Stand-in for Google Analytics' Tracker: remembers the screen name and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String name) {
        screenName = name;
    }

    /** Does nothing: hits are dropped. */
    public void send(Map<String, String> hit) {
    }
}
