// Stand-in for the Microblink SDK (not served here): which document fields are hidden in returned images.
package com.microblink.entities.recognizers.blinkid.generic;

public enum AnonymizationMode {
    None
}
