// Stand-in for the Microblink SDK (not served here): the type of a document class (NONE when none was found).
package com.microblink.entities.recognizers.blinkid.generic.classinfo;

public enum Type {
    NONE,
    ID,
    VOTER_ID,
    MyKid,
    DL,
    DL_PUBLIC_SERVICES_CARD,
    PROFESSIONAL_DL,
    DRIVER_CARD,
    PASSPORT,
    PASSPORT_CARD,
    ALIEN_PASSPORT,
    ALIEN_ID,
    BORDER_CROSSING_CARD,
    RESIDENCE_PERMIT,
    TEMPORARY_RESIDENCE_PERMIT,
    REFUGEE_ID,
    GREEN_CARD,
    WORK_PERMIT
}
