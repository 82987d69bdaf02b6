// Stand-in for the VisaNet payment library's Channel (the library and its payment server aren't served).
package lib.visanet.com.pe.visanetlib.data.custom;

public enum Channel {
    MOBILE, WEB, BOTH
}
