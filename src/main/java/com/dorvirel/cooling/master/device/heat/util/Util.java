/*
 * Declares one instance method that takes an Android context; callers need an instance to call it.
 */
package com.dorvirel.cooling.master.device.heat.util;

import android.content.Context;

public class Util {
    public void checkDrawOverlayPermission(Context context) {
    }
}
