package com.dorvirel.cooling.master.device.heat;

/**
 * ANIMATION_DURATION is a short, so it can hold at most 32767 ms.
 */
public interface IAnimationSettings {
    /**
     * Gives the animation duration in millis second
     */
    short ANIMATION_DURATION = 600;

    /**
     * @return true if the concerned fragment has animation enable during transition
     */
    boolean isAnimationEnable();

    /**
     * Enable and disable animation during fragment transitions
     *
     * @param animationEnable true for enable. false for disable.
     */
    void setIsAnimationEnable(boolean animationEnable);
}
