/*
 * Subclasses Glide's AppGlideModule without overriding anything, so Glide's defaults apply.
 */
package com.dorvirel.cooling.master.device.heat;

import com.bumptech.glide.module.AppGlideModule;

public class CmModule extends AppGlideModule {
}
