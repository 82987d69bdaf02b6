// Stand-in for the Microblink SDK (not served here): the issuer of a payment card.
package com.microblink.entities.recognizers.blinkcard;

public enum Issuer {
}
