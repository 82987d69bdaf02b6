// Stand-in for the Microblink SDK's BlinkCardProcessingStatus (not served): how a frame's processing ended.
package com.microblink.entities.recognizers.blinkcard;

public enum BlinkCardProcessingStatus {
    /** The frame was processed. */
    Success,
    /** The card's fields could not be located on the frame. */
    FieldIdentificationFailed
}
