// Stand-in for the Microblink SDK (not served here): the size of document a detector looks for.
package com.microblink.entities.detectors.quad.document;

public class DocumentSpecification {
    public static DocumentSpecification createFromPreset(DocumentSpecificationPreset preset) {
        return new DocumentSpecification();
    }
}
