// Stand-in for the Microblink SDK's ScanLineAnimator (not served): runs the scan line as scanning starts, pauses and resumes.
package com.microblink.view.animation;

public interface ScanLineAnimator {

    void onScanStart();

    void onScanPause();

    void onScanResume();
}
