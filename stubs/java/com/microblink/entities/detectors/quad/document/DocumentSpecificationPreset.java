// Stand-in for the Microblink SDK (not served here): standard document sizes.
package com.microblink.entities.detectors.quad.document;

public enum DocumentSpecificationPreset {
    DOCUMENT_SPECIFICATION_PRESET_ID1_CARD,
    DOCUMENT_SPECIFICATION_PRESET_ID2_CARD
}
