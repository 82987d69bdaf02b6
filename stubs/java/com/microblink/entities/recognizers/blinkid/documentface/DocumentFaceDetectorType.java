// Stand-in for the Microblink SDK (not served here): the document layout a face is looked for on.
package com.microblink.entities.recognizers.blinkid.documentface;

public enum DocumentFaceDetectorType {
    IDENTITY_CARD_TD1,
    IDENTITY_CARD_TD2,
    PASSPORTS_AND_VISAS
}
