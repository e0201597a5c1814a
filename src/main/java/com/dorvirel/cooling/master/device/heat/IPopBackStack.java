package com.dorvirel.cooling.master.device.heat;

/**
 * Pops the back stack, taking a back stack name and an int flag.
 */
public interface IPopBackStack {

    /**
     * For pop the fragment manager back stack
     */

    void popBackStack(String name, int flags);
}
