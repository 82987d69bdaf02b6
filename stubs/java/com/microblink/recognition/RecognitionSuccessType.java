// Stand-in for the Microblink SDK (not served here): how a recognition of one image ended.
package com.microblink.recognition;

public enum RecognitionSuccessType {
    UNSUCCESSFUL,
    PARTIAL
}
