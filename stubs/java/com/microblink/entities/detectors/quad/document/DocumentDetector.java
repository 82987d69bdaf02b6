// Stand-in for the Microblink SDK (not served here): finds a document of the given specifications in an image.
package com.microblink.entities.detectors.quad.document;

public class DocumentDetector {
    public DocumentDetector(DocumentSpecification... specifications) {
    }
}
