// Stand-in for the Microblink SDK (not served here): the fields printed on one side of a document; empty when none were read.
package com.microblink.entities.recognizers.blinkid.generic.viz;

import com.microblink.entities.recognizers.blinkid.generic.DriverLicenseDetailedInfo;
import com.microblink.results.date.DateResult;

public class VizResult {
    /**
     * Each getter gives a fixed empty value in this stub, unlike the SDK, which returns the fields
     * read from the document side.
     */
    public String getAdditionalAddressInformation() { return ""; }
    public String getAdditionalNameInformation() { return ""; }
    public String getAdditionalPersonalIdNumber() { return ""; }
    public String getAddress() { return ""; }
    public DateResult getDateOfBirth() { return new DateResult(null); }
    public DateResult getDateOfExpiry() { return new DateResult(null); }
    public DateResult getDateOfIssue() { return new DateResult(null); }
    public String getDocumentAdditionalNumber() { return ""; }
    public String getDocumentOptionalAdditionalNumber() { return ""; }
    public String getDocumentNumber() { return ""; }
    public String getPersonalIdNumber() { return ""; }
    public DriverLicenseDetailedInfo getDriverLicenseDetailedInfo() { return new DriverLicenseDetailedInfo(); }
    public String getEmployer() { return ""; }
    public String getFathersName() { return ""; }
    public String getFirstName() { return ""; }
    public String getFullName() { return ""; }
    public String getIssuingAuthority() { return ""; }
    public String getLastName() { return ""; }
    public String getLocalizedName() { return ""; }
    public String getMaritalStatus() { return ""; }
    public String getMothersName() { return ""; }
    public String getNationality() { return ""; }
    public String getPlaceOfBirth() { return ""; }
    public String getProfession() { return ""; }
    public String getRace() { return ""; }
    public String getReligion() { return ""; }
    public String getResidentialStatus() { return ""; }
    public String getSex() { return ""; }
}
