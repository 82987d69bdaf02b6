// Stand-in for the Microblink SDK's ScanLineOverlayStrings (not served): the texts the scan-line overlay shows.
package com.microblink.fragment.overlay.blinkcard.scanlineui;

import android.content.Context;

public class ScanLineOverlayStrings {

    public final String manualEntryText;
    public final String snackbarText;
    public final String flipAnimationText;
    public final String scanningText;

    ScanLineOverlayStrings(String manualEntryText, String snackbarText, String flipAnimationText, String scanningText) {
        this.manualEntryText = manualEntryText;
        this.snackbarText = snackbarText;
        this.flipAnimationText = flipAnimationText;
        this.scanningText = scanningText;
    }

    /** Builds the default texts. */
    public static class Builder {

        /**
         * The context is ignored and build gives fixed English texts, where the SDK's builder
         * draws on string resources.
         */
        public Builder(Context context) {
        }

        public ScanLineOverlayStrings build() {
            return new ScanLineOverlayStrings(
                    "Enter card details manually",
                    "Torch is on: glare can hide the card's digits. Tap to close.",
                    "Flip the card",
                    "Scan the front side of the card");
        }
    }
}
