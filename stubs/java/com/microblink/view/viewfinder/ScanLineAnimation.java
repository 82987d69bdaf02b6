// Stand-in for the Microblink SDK's ScanLineAnimation (not served): moves the scan line from the viewfinder's top to its bottom.
package com.microblink.view.viewfinder;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ScanLineAnimation extends Animation {

    private final ScanLineViewfinder viewfinder;
    private int lineHeight = 0;

    public ScanLineAnimation(ScanLineViewfinder viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        lineHeight = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.getMatrix().setTranslate(0, interpolatedTime * (viewfinder.getHeight() - lineHeight));
    }
}
