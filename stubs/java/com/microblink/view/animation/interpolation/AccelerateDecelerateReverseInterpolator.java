// Stand-in for the Microblink SDK's AccelerateDecelerateReverseInterpolator (not served): there and back, easing in and out each way.
package com.microblink.view.animation.interpolation;

import android.view.animation.Interpolator;

public class AccelerateDecelerateReverseInterpolator implements Interpolator {

    /** 0 → 1 over the first half, 1 → 0 over the second. */
    @Override
    public float getInterpolation(float input) {
        float t = input <= 0.5f ? 2 * input : 2 - 2 * input;
        return (float) (Math.cos((t + 1) * Math.PI) / 2.0) + 0.5f;
    }
}
