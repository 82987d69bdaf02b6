// Stand-in for the Microblink SDK (not served here): told when the recognizer runner can't be initialized.
package com.microblink.directApi;

public interface DirectApiErrorListener {
    void onRecognizerError(Throwable t);
}
