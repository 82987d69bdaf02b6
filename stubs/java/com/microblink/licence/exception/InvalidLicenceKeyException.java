// Stand-in for the Microblink SDK (not served here): thrown when a licence key is refused.
package com.microblink.licence.exception;

public class InvalidLicenceKeyException extends RuntimeException {
    public InvalidLicenceKeyException(String message) {
        super(message);
    }
}
