// Stand-in for the Microblink SDK (not served here): the fields read from a document's barcode; empty when none were read.
package com.microblink.entities.recognizers.blinkid.generic.barcode;

import com.microblink.entities.recognizers.blinkbarcode.BarcodeType;
import com.microblink.entities.recognizers.blinkid.generic.DriverLicenseDetailedInfo;
import com.microblink.results.date.DateResult;

public class BarcodeResult {
    /**
     * Every getter returns a fixed empty value here (None, empty strings, dates built from null),
     * whereas the SDK returns what it read from the barcode.
     */
    public BarcodeType getBarcodeType() { return BarcodeType.None; }
    public String getStringData() { return ""; }
    public String getAdditionalNameInformation() { return ""; }
    public String getAddress() { return ""; }
    public String getCity() { return ""; }
    public DateResult getDateOfBirth() { return new DateResult(null); }
    public DateResult getDateOfExpiry() { return new DateResult(null); }
    public DateResult getDateOfIssue() { return new DateResult(null); }
    public String getDocumentAdditionalNumber() { return ""; }
    public String getDocumentNumber() { return ""; }
    public String getPersonalIdNumber() { return ""; }
    public DriverLicenseDetailedInfo getDriverLicenseDetailedInfo() { return new DriverLicenseDetailedInfo(); }
    public String getEmployer() { return ""; }
    public String getFirstName() { return ""; }
    public String getFullName() { return ""; }
    public String getIssuingAuthority() { return ""; }
    public String getJurisdiction() { return ""; }
    public String getLastName() { return ""; }
    public String getMaritalStatus() { return ""; }
    public String getNationality() { return ""; }
    public String getPlaceOfBirth() { return ""; }
    public String getPostalCode() { return ""; }
    public String getProfession() { return ""; }
    public String getRace() { return ""; }
    public String getReligion() { return ""; }
    public String getResidentialStatus() { return ""; }
    public String getSex() { return ""; }
    public String getStreet() { return ""; }
}
