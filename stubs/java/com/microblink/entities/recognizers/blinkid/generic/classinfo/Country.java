// Stand-in for the Microblink SDK (not served here): the country of a document class (NONE when none was found).
package com.microblink.entities.recognizers.blinkid.generic.classinfo;

public enum Country {
    NONE
}
