// Stand-in for the Microblink SDK's DefaultScanLineAnimator (not served): the scan line runs while scanning and stops while paused.
package com.microblink.view.animation;

import com.microblink.view.viewfinder.ScanLineViewfinder;

public class DefaultScanLineAnimator implements ScanLineAnimator {

    private final ScanLineViewfinder viewfinder;

    public DefaultScanLineAnimator(ScanLineViewfinder viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void onScanStart() {
        viewfinder.startScanning();
    }

    @Override
    public void onScanPause() {
        viewfinder.stopScanning();
    }

    @Override
    public void onScanResume() {
        viewfinder.startScanning();
    }
}
