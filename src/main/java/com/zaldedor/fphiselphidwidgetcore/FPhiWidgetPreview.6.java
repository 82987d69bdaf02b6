package com.zaldedor.fphiselphidwidgetcore;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import com.microblink.directApi.RecognizerRunner;
import com.microblink.entities.processors.imageReturn.ImageReturnProcessor;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.hardware.orientation.Orientation;
import com.microblink.recognition.RecognitionSuccessType;
import com.microblink.view.recognition.ScanResultListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class FPhiWidgetPreview extends FPhiWidgetBase implements
        SurfaceHolder.Callback,
        View.OnClickListener,
        View.OnTouchListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        TextureView.SurfaceTextureListener,
        FPhiWidgetGraph.IFPhiWidgetGraph {
    private String state = "";
    long stateTime;
    private long actualTime;
    private long actualTimeCamera;

    private int canvasWidth;
    private int canvasHeight;

    private volatile boolean autoFocusFocused;

    WidgetSelphIDScanMode scanMode;
    WidgetSelphIDDocumentType scanType;

    FPhiWidgetGraph graph = null;

    /**
     * Checked on every preview frame; while set, frames are ignored.
     */
    private volatile boolean processing_new_state = false;

    int fpscCount = 0;
    long fpscTime = 0;
    float fpsc = 0;

    private boolean isRecording = false;

    private int numTests = 0;
    private volatile int numTestsDone = 0;

    /**
     * docID/docVer/side
     */
    String documentID;
    String documentVersion;
    String documentSide;

    Semaphore lockProcessing;

    Bitmap cameraImageCropped = null;
    Bitmap cameraImageFull = null;

    private volatile boolean tokenizingFinished = false;

    /**
     * Round-robin position into recognizerRunners for search mode.
     */
    int nextRunnerToProcess = 0;

    RecognizerRunner recognizerRunner = null;
    ArrayList<Recognizer> recognizers = null;

    RecognizerBundle recognizerBundle = null;

    HashMap<String, ImageReturnProcessor> imageProcessors = null;
    HashMap<String, RectF> imageCropsFACE = null;
    HashMap<String, RectF> imageCropsMRZ = null;

    /**
     * All of these dictionaries share the same "docID/docVer/side" keys.
     */
    HashMap<String, RecognizerRunner> recognizerRunners = null;
    HashMap<String, ArrayList<Recognizer>> recognizersDictionary = null;
    HashMap<String, RecognizerBundle> recognizerBundleDictionary = null;
    HashMap<String, HashMap<String, ImageReturnProcessor>> imageProcessorsDictionary = null;
    HashMap<String, HashMap<String, RectF>> imageCropsFACEDictionary = null;
    HashMap<String, HashMap<String, RectF>> imageCropsMRZDictionary = null;

    private volatile boolean processing_image = false;
    private volatile boolean threadExtractingMustFinish = false;
    private boolean usingFocusModeAuto = false;

    boolean cropPreviewImageToSize;
    /**
     * -1 or 0..3, see getMBOrientation.
     */
    int forceInputOrientation;

    private Camera.PreviewCallback SetPreviewCallBack() throws WidgetException {
        return new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] _data, final Camera _camera) {
                // Frames are dropped while a state change is in progress.
                if (processing_new_state) {
                    return;
                }

                int width;
                int height;

                // getParameters() throws RuntimeException once the camera is no longer usable;
                // that frame is skipped.
                try {
                    width = _camera.getParameters().getPreviewSize().width;
                    height = _camera.getParameters().getPreviewSize().height;
                } catch (RuntimeException e) {
                    return;
                }

                actualTimeCamera = System.currentTimeMillis();

                // Seconds spent in the current state. actualTime is not refreshed in this
                // callback, so t only moves when actualTime is updated.
                float t = ((float) (actualTime - stateTime)) / 1000.0f;

                fpscCount++;
                // Frame rate over windows longer than 500 ms. For example, 16 frames counted over
                // 520 ms gives 16 / 0.52 ≈ 30.8 fps.
                if (actualTimeCamera - fpscTime > 500) {
                    fpsc = fpscCount / ((float) (actualTimeCamera - fpscTime) / 1000.0f);
                    fpscCount = 1;
                    fpscTime = actualTimeCamera;
                }

                if (isRecording) {
                    encode(_data);
                }

                /* Get state properly */
                final int stateID;
                // Maps the state name to a numeric id. Unknown names become -1 and fall through to
                // the default branch, which does nothing.
                switch (state) {
                    case "UCNothing":
                        stateID = 0;
                        break;
                    case "UCCapture":
                        stateID = 1;
                        break;
                    case "UCCaptureFront":
                        stateID = 2;
                        break;
                    case "UCCaptureBack":
                        stateID = 3;
                        break;
                    case "UCCaptureSuccessFront":
                        stateID = 4;
                        break;
                    case "UCCaptureSuccessBack":
                        stateID = 5;
                        break;
                    case "UCCaptureErrorFront":
                        stateID = 6;
                        break;
                    case "UCCaptureErrorBack":
                        stateID = 7;
                        break;
                    case "UCCaptureFinish":
                        stateID = 8;
                        break;
                    case "UCCaptureOtherSideTransition":
                        stateID = 9;
                        break;
                    case "UCShow":
                        stateID = 10;
                        break;
                    case "UCShowFinish":
                        stateID = 11;
                        break;
                    case "UCCancelByUserPrev":
                        stateID = 12;
                        break;
                    case "UCCancelByUser":
                        stateID = 13;
                        break;
                    case "UCTimeout":
                        stateID = 14;
                        break;
                    case "UCFinishPrev":
                        stateID = 15;
                        break;
                    case "UCFinish":
                        stateID = 16;
                        break;
                    default:
                        stateID = -1;
                        break;
                }

                switch (stateID) {
                    case 1: {
                        // Doing Nothing
                        break;
                    }
                    case 2:
                    case 3: {
                        // Only one frame is handed to recognition while processing_image is set.
                        // It is set before any work, so later frames leave at once.
                        if (threadExtractingMustFinish || processing_image) {
                            break;
                        }
                        processing_image = true;

                        /* Set camera focus to Autofocus at first */
                        if (usingFocusModeAuto) {
                            // Autofocus is retriggered only during the first 5 seconds of the
                            // state, and only after the previous focus has completed.
                            if (autoFocusFocused && t < 5.0) {
                                cameraAutoFocus();
                            }
                        }

                        /* Check if we need to register the video */
                        if (!isRecording) {
                            // Recording starts with the first capture frame, and only if a
                            // non-empty video filename is configured.
                            String videoPath = getConfiguration().getVideoFilename();
                            if (videoPath != null && !videoPath.equals("")) {
                                startRecording();
                            }
                        }

                        Orientation orientation = Orientation.ORIENTATION_PORTRAIT;
                        // -1 means no override; any other value must be 0..3, see
                        // getMBOrientation.
                        if (forceInputOrientation != -1) {
                            orientation = getMBOrientation(forceInputOrientation);
                        }

                        if (scanMode != WidgetSelphIDScanMode.SMSearch) {
                            if (recognizerRunner != null) {
                                // Frames that arrive while the runner is not READY are dropped
                                // without notice.
                                if (recognizerRunner.getCurrentState() == RecognizerRunner.State.READY) {
                                    Bitmap bitmap;

                                    try {
                                        // ARGB_8888 uses 4 bytes per pixel, so a 1280x720 preview
                                        // needs about 3.7 MB per bitmap.
                                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        break;
                                    }

                                    renderScriptNV21ToRGBA8888(getContext(), width, height, _data).copyTo(bitmap);

                                    cameraImageFull = Bitmap.createBitmap(bitmap);

                                    // The document frame is padded by toPixels(20) on every side
                                    // and then mapped from canvas coordinates into camera-frame
                                    // coordinates.
                                    Rect idRect = getIDRectWithPadding(toPixels(20.0f));
                                    Rect idRectInCam = transformFromScreenToCamera(idRect,
                                            canvasWidth, canvasHeight,
                                            bitmap.getWidth(), bitmap.getHeight());

                                    // idRectInCam has to lie within the frame bitmap, because
                                    // createBitmap rejects a region outside the source.
                                    if (cropPreviewImageToSize) {
                                        try {
                                            /* Here crop is done */
                                            cameraImageCropped = Bitmap.createBitmap(bitmap,
                                                    idRectInCam.left, idRectInCam.top,
                                                    idRectInCam.width(), idRectInCam.height());

                                        } catch (OutOfMemoryError e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    } else {
                                        // Without cropping, both fields refer to the same bitmap.
                                        cameraImageCropped = cameraImageFull;
                                    }

                                    // Credit cards keep recognition state across frames; other
                                    // document types are reset before every frame.
                                    if (scanType != WidgetSelphIDDocumentType.DTCreditCard) {
                                        recognizerRunner.resetRecognitionState();
                                    }

                                    recognizerRunner.recognizeBitmapWithRecognizers(cameraImageCropped, orientation,
                                            new ScanResultListener() {
                                                @Override
                                                public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
                                                    processDocument(null, recognitionSuccessType);
                                                }

                                                @Override
                                                public void onUnrecoverableError(Throwable throwable) {
                                                    throwable.printStackTrace();
                                                    throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
                                                }
                                            }, recognizerBundle);
                                }
                            } else {
                                Log.e("<SelphID>", "ERROR: RecognizerRunner is NULL");
                            }
                        } else {
                            // Search mode tries one runner per frame, cycling through all document
                            // keys.
                            if (recognizerRunners != null) {
                                // Wraps the round-robin index back into range. recognizerRunners
                                // must not be empty, since % 0 throws ArithmeticException.
                                nextRunnerToProcess = nextRunnerToProcess % recognizerRunners.size();

                                // Key order comes from the HashMap and stays stable only while the
                                // map is not modified, which the round robin relies on from frame
                                // to frame.
                                String[] array =
                                        recognizerRunners.keySet().toArray(new String[recognizerRunners.size()]);

                                String key = array[nextRunnerToProcess];
                                // Keys have the form "docID/docVer/side" and must split into
                                // exactly three parts. "a/b/c" works; "a/b" throws AssertionError.
                                String[] keyArray = key.split("/");

                                if (keyArray.length != 3) {
                                    throw new AssertionError();
                                }

                                documentID = keyArray[0];
                                documentVersion = keyArray[1];
                                documentSide = keyArray[2];

                                // Every per-key field is swapped together, because
                                // processDocument(null, ...) reads these fields rather than the
                                // key.
                                recognizers = recognizersDictionary.get(key);
                                recognizerRunner = recognizerRunners.get(key);
                                recognizerBundle = recognizerBundleDictionary.get(key);

                                imageProcessors = imageProcessorsDictionary.get(key);
                                imageCropsFACE = imageCropsFACEDictionary.get(key);
                                imageCropsMRZ = imageCropsMRZDictionary.get(key);

                                // When this runner is not READY, nextRunnerToProcess is left as it
                                // is, so the same key is tried again on the next frame.
                                if (recognizerRunner.getCurrentState() == RecognizerRunner.State.READY) {
                                    Bitmap bitmap;

                                    try {
                                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        break;
                                    }

                                    renderScriptNV21ToRGBA8888(getContext(), width, height, _data).copyTo(bitmap);

                                    cameraImageFull = Bitmap.createBitmap(bitmap);

                                    Rect idRect = getIDRectWithPadding(toPixels(20.0f));
                                    Rect idRectInCam = transformFromScreenToCamera(idRect,
                                            canvasWidth, canvasHeight,
                                            bitmap.getWidth(), bitmap.getHeight());

                                    if (cropPreviewImageToSize) {
                                        try {
                                            /* Here crop is done */
                                            cameraImageCropped = Bitmap.createBitmap(bitmap,
                                                    idRectInCam.left, idRectInCam.top,
                                                    idRectInCam.width(), idRectInCam.height());
                                        } catch (OutOfMemoryError e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    } else {
                                        cameraImageCropped = cameraImageFull;
                                    }

                                    // The permit taken here is released in onScanningDone, so a
                                    // frame reaching this point waits until the previous runner's
                                    // scan has reported back, and only one runner at a time feeds
                                    // processDocument through the shared fields. The wait blocks
                                    // the preview callback thread. If interrupted, execution goes
                                    // on without holding a permit.
                                    try {
                                        lockProcessing.acquire();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    Log.v("<SelphID>", "---------------------------------");
                                    Log.v("<SelphID>", "Processing: " + key);

                                    // "Preset" versions keep their recognition state across
                                    // frames; all others start each frame fresh.
                                    if (!documentVersion.startsWith("Preset")) {
                                        recognizerRunner.resetRecognitionState();
                                    }

                                    recognizerRunner.recognizeBitmapWithRecognizers(cameraImageCropped, orientation,
                                            new ScanResultListener() {
                                                @Override
                                                public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
                                                    processDocument(null, recognitionSuccessType);
                                                    lockProcessing.release();
                                                }

                                                @Override
                                                public void onUnrecoverableError(Throwable throwable) {
                                                    throwable.printStackTrace();
                                                    throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
                                                }
                                            }, recognizerBundle);

                                    // The index advances only after a scan was started, so each
                                    // key gets one attempt before the next is used.
                                    nextRunnerToProcess++;
                                }
                            } else {
                                Log.e("<SelphID>", "ERROR: RecognizerRunners is NULL");
                            }
                        }
                        break;
                    }
                    case 4:
                    case 5: {
                        // Success states move on after 1.5 s, error states after 1.0 s and the
                        // side transition after 0.5 s. "Timer" is sent on every frame past the
                        // threshold until the state changes.
                        if (t > 1.5) graph.sendMessage(getContext(), "Timer");
                        break;
                    }
                    case 6:
                    case 7: {
                        if (t > 1.0) graph.sendMessage(getContext(), "Timer");
                        break;
                    }
                    case 9: {
                        if (t > 0.5) graph.sendMessage(getContext(), "Timer");
                        break;
                    }
                    case 15: {
                        // UCFinishPrev waits here until tokenizing has finished.
                        if (tokenizingFinished) graph.sendMessage(getContext(), "TokenizingFinished");
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Maps 0..3 to portrait, landscape right, portrait upside down and landscape left. Any other
     * value raises BadConfiguration and yields ORIENTATION_UNKNOWN.
     */
    private Orientation getMBOrientation(int forceInputOrientation) {
        switch (forceInputOrientation) {
            case 0:
                return Orientation.ORIENTATION_PORTRAIT;
            case 1:
                return Orientation.ORIENTATION_LANDSCAPE_RIGHT;
            case 2:
                return Orientation.ORIENTATION_PORTRAIT_UPSIDE;
            case 3:
                return Orientation.ORIENTATION_LANDSCAPE_LEFT;
            default:
                throwError(
                        WidgetExceptionType.BadConfiguration,
                        "Invalid orientation (" + forceInputOrientation + ")");
                return Orientation.ORIENTATION_UNKNOWN;
        }

    }

    /**
     * Runs recognition on a still image, always as ORIENTATION_LANDSCAPE_RIGHT regardless of
     * forceInputOrientation. In search mode one call tests only the key at index numTestsDone, and
     * this method does not advance that index.
     */
    private void testImageWithImage(final Bitmap test) {
        if (scanMode != WidgetSelphIDScanMode.SMSearch) {
            if (recognizerRunner != null) {
                numTests = 1;

                if (recognizerRunner.getCurrentState() == RecognizerRunner.State.READY) {
                    recognizerRunner.recognizeBitmapWithRecognizers(test, Orientation.ORIENTATION_LANDSCAPE_RIGHT,
                            new ScanResultListener() {
                                @Override
                                public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
                                    processDocument(null, recognitionSuccessType);
                                }

                                @Override
                                public void onUnrecoverableError(Throwable throwable) {
                                    throwable.printStackTrace();
                                    throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
                                }
                            }, recognizerBundle);
                }
            } else {
                Log.e("<SelphID>", "ERROR: RecognizerRunner is NULL");
            }
        } else {
            if (recognizerRunners != null) {
                numTests = recognizerRunners.size();
                if (numTestsDone < numTests) {
                    final String[] array =
                            recognizerRunners.keySet().toArray(new String[recognizerRunners.size()]);

                    final String key = array[numTestsDone];

                    recognizerRunner = recognizerRunners.get(key);

                    if (recognizerRunner.getCurrentState() == RecognizerRunner.State.READY) {
                        // Pattern.quote gives a literal "/" split, the same result as the plain
                        // split used for preview frames.
                        String[] keyArray = key.split(Pattern.quote("/"));

                        if (keyArray.length != 3) {
                            throw new AssertionError();
                        }

                        documentID = keyArray[0];
                        documentVersion = keyArray[1];
                        documentSide = keyArray[2];

                        recognizers = recognizersDictionary.get(key);
                        recognizerBundle = recognizerBundleDictionary.get(key);

                        imageProcessors = imageProcessorsDictionary.get(key);
                        imageCropsFACE = imageCropsFACEDictionary.get(key);
                        imageCropsMRZ = imageCropsMRZDictionary.get(key);

                        Log.i("<SelphID>", "Testing... " + documentID + "/" + documentVersion + "/" + documentSide);

                        try {
                            lockProcessing.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        recognizerRunner.recognizeBitmapWithRecognizers(test, Orientation.ORIENTATION_LANDSCAPE_RIGHT,
                                new ScanResultListener() {
                                    // Captures the key so the result is attributed to the key
                                    // tested, even if the shared document fields change before the
                                    // callback runs.
                                    final String documentKey = key;

                                    @Override
                                    public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
                                        processDocument(documentKey, recognitionSuccessType);
                                        lockProcessing.release();
                                    }

                                    @Override
                                    public void onUnrecoverableError(Throwable throwable) {
                                        throwable.printStackTrace();
                                        throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
                                    }
                                }, recognizerBundle);
                    }
                }
            } else {
                Log.e("<SelphID>", "ERROR: RecognizerRunners is NULL");
            }
        }
    }

    /**
     * Rotates with filtering. A 90° turn swaps the dimensions, so 640x480 becomes 480x640.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Screen rectangle of the document frame: canvas width minus a toPixels(16) margin on each
     * side, height = width / 1.5857725, centred at 281/667 of the canvas height. For example, with
     * a 375x667 canvas, toPixels(16) = 16 and padding 20: w = 343, h ≈ 216.3, centre (187.5, 281),
     * rect = (-4, 153, 379, 409).
     */
    private Rect getIDRectWithPadding(float padding) {
        final float space = 16.0f;
        final float spacePx = toPixels(space);

        float w = (float) canvasWidth - spacePx * 2.0f;
        float h = w / 1.5857725f;

        float centerX = (float) canvasWidth / 2.0f;
        // canvasHeight * 281 is evaluated in int arithmetic before the float division.
        float centerY = canvasHeight * 281 / 667.0f;

        int l = Math.round(centerX - (w / 2.0f) - padding);
        int t = Math.round(centerY - (h / 2.0f) - padding);
        int r = Math.round(centerX + (w / 2.0f) + padding);
        int b = Math.round(centerY + (h / 2.0f) + padding);

        return new Rect(l, t, r, b);
    }
}
