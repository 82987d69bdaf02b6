// Stand-in for the Microblink SDK's DetectionStatus (not served): what the card detector saw on a frame.
package com.microblink.view.recognition;

public enum DetectionStatus {
    /** A card was found wholly inside the frame. */
    SUCCESS,
    /** No card was found. */
    FAIL,
    /** A card was found, but part of it lies outside the frame. */
    PARTIAL_OBJECT
}
