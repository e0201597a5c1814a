/*
 * Lets a host hand a ready ad view to a screen for display.
 */
package com.dorvirel.cooling.master.device.heat;

import android.view.View;

public interface IAttachAd {
    void attachAd(View ad);
}
