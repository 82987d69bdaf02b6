// Stand-in for the Microblink SDK (not served here): a calendar date read from a document; the stand-in reads none.
package com.microblink.results.date;

public abstract class Date {

    public abstract int getDay();

    public abstract int getMonth();

    public abstract int getYear();
}
