// Stand-in for the Microblink SDK's RightsManager (a licence check; no licence can be had): it always refuses.
package com.microblink.recognition;

public final class RightsManager {

    private RightsManager() {
    }

    public static boolean isLicenseValid() {
        return false;
    }

    public static boolean hasRight(Right right) {
        return false;
    }
}
