/*
 * Hooks called before and after a fragment is added or removed, each receiving that fragment.
 */
package com.dorvirel.cooling.master.device.heat;

import android.support.v4.app.Fragment;

public interface IOnFragmentTransition {
    void beforeAddFragment(Fragment liveFragment);

    void afterAddFragment(Fragment liveFragment);

    void beforeRemoveFragment(Fragment disAppearingFragment);

    void afterRemoveFragment(Fragment removedFragment);
}
