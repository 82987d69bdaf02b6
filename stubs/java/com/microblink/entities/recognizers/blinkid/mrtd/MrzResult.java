// Stand-in for the Microblink SDK (not served here): the fields of a machine-readable zone; empty when no zone was read.
package com.microblink.entities.recognizers.blinkid.mrtd;

import com.microblink.results.date.DateResult;

public class MrzResult {
    public String getMrzText() { return ""; }
    /**
     * Always false in this stub; the SDK reports whether the zone it read was parsed.
     */
    public boolean isMrzParsed() { return false; }
    public boolean isMrzVerified() { return false; }
    public String getDocumentCode() { return ""; }
    public String getDocumentNumber() { return ""; }
    public String getIssuer() { return ""; }
    public String getNationality() { return ""; }
    public String getGender() { return ""; }
    public String getPrimaryId() { return ""; }
    public String getSecondaryId() { return ""; }
    public String getSanitizedDocumentCode() { return ""; }
    public String getSanitizedDocumentNumber() { return ""; }
    public String getSanitizedIssuer() { return ""; }
    public String getSanitizedNationality() { return ""; }
    public String getOpt1() { return ""; }
    public String getOpt2() { return ""; }
    public String getSanitizedOpt1() { return ""; }
    public String getSanitizedOpt2() { return ""; }
    public DateResult getDateOfBirth() { return new DateResult(null); }
    public DateResult getDateOfExpiry() { return new DateResult(null); }
}
