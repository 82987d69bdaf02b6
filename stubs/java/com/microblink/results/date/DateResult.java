// Stand-in for the Microblink SDK (not served here): a date field of a result; getDate() is null when no date was read.
package com.microblink.results.date;

public class DateResult {
    private final Date date;

    public DateResult(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
