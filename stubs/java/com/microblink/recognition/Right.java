// Stand-in for the Microblink SDK's licence rights (not served): the right the overlay asks for.
package com.microblink.recognition;

public enum Right {
    ALLOW_REMOVE_PRODUCTION_OVERLAY
}
