// Stand-in for the Microblink SDK (not served here): the licence entry point. No key is ever accepted, so the SDK stays unlicensed.
package com.microblink;

import android.content.Context;

import com.microblink.licence.exception.InvalidLicenceKeyException;

public final class MicroblinkSDK {

    private static boolean showTrialLicenseWarning = true;

    private MicroblinkSDK() {
    }

    public static void setShowTrialLicenseWarning(boolean show) {
        showTrialLicenseWarning = show;
    }

    /**
     * Always refuses: this stand-in has no licence check to pass.
     */
    public static void setLicenseKey(String licenseKey, Context context) throws InvalidLicenceKeyException {
        if (licenseKey == null || licenseKey.isEmpty()) {
            throw new InvalidLicenceKeyException("Licence key is empty");
        }
        throw new InvalidLicenceKeyException("Licence key is not valid for " + context.getPackageName());
    }

    /**
     * True once a key was accepted, which never happens.
     */
    public static boolean isLicensed() {
        return false;
    }
}
