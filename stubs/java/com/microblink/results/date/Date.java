// Stand-in for the Microblink SDK (not served here): a calendar date read from a document; the stand-in reads none.
package com.microblink.results.date;

public class Date {

    public int getDay() {
        return 0;
    }

    public int getMonth() {
        return 0;
    }

    public int getYear() {
        return 0;
    }
}
