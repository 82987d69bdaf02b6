// Stand-in for the Microblink SDK (not served here): the class (country, region, type) of a document read; empty when none was found.
package com.microblink.entities.recognizers.blinkid.generic.classinfo;

public class ClassInfo {
    private final Country country;
    private final Region region;
    private final Type type;
    private final String isoAlpha2CountryCode;

    public ClassInfo(Country country, Region region, Type type, String isoAlpha2CountryCode) {
        this.country = country;
        this.region = region;
        this.type = type;
        this.isoAlpha2CountryCode = isoAlpha2CountryCode;
    }

    public boolean isEmpty() {
        return country == Country.NONE && region == Region.NONE && type == Type.NONE;
    }

    public Country getCountry() { return country; }
    public Region getRegion() { return region; }
    public Type getType() { return type; }
    public String getIsoAlpha2CountryCode() { return isoAlpha2CountryCode; }
}
