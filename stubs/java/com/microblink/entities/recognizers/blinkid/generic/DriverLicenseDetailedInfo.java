// Stand-in for the Microblink SDK (not served here): the driving-licence fields of a document; empty when none were read.
package com.microblink.entities.recognizers.blinkid.generic;

public class DriverLicenseDetailedInfo {
    public String getConditions() { return ""; }
    public String getEndorsements() { return ""; }
    public String getRestrictions() { return ""; }
    public String getVehicleClass() { return ""; }
}
