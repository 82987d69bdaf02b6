// Stand-in for the Microblink SDK (not served here): runs a bundle's recognizers on
// bitmaps. It is READY only with an accepted licence key, which the stand-in SDK never has; the
// stand-in reads nothing in an image, so a recognition ends UNSUCCESSFUL with empty results.
package com.microblink.directApi;

import android.content.Context;
import android.graphics.Bitmap;

import com.microblink.MicroblinkSDK;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.hardware.orientation.Orientation;
import com.microblink.licence.exception.InvalidLicenceKeyException;
import com.microblink.recognition.RecognitionSuccessType;
import com.microblink.view.recognition.ScanResultListener;

public final class RecognizerRunner {

    public enum State {
        OFFLINE,
        READY
    }

    private static RecognizerRunner instance;

    private State state = State.OFFLINE;
    private RecognizerBundle bundle;

    private RecognizerRunner() {
    }

    public static synchronized RecognizerRunner getSingletonInstance() {
        if (instance == null) {
            instance = new RecognizerRunner();
        }
        return instance;
    }

    public State getCurrentState() {
        return state;
    }

    public void initialize(Context context, RecognizerBundle recognizerBundle, DirectApiErrorListener errorListener) {
        if (!MicroblinkSDK.isLicensed()) {
            errorListener.onRecognizerError(new InvalidLicenceKeyException("No valid licence key has been set"));
            return;
        }
        this.bundle = recognizerBundle;
        state = State.READY;
    }

    public void terminate() {
        bundle = null;
        state = State.OFFLINE;
    }

    public void resetRecognitionState() {
        // results stay empty: nothing is kept between images
    }

    public void recognizeBitmapWithRecognizers(Bitmap bitmap, Orientation orientation, ScanResultListener listener, RecognizerBundle recognizerBundle) {
        if (state != State.READY) {
            listener.onUnrecoverableError(new IllegalStateException("RecognizerRunner is not ready (" + state + ")"));
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            listener.onUnrecoverableError(new IllegalArgumentException("No image to recognize"));
            return;
        }
        listener.onScanningDone(RecognitionSuccessType.UNSUCCESSFUL);
    }
}
