package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import com.microblink.directApi.DirectApiErrorListener;
import com.microblink.directApi.RecognizerRunner;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.entities.recognizers.blinkbarcode.barcode.BarcodeRecognizer;
import com.microblink.entities.recognizers.blinkbarcode.pdf417.Pdf417Recognizer;
import com.microblink.entities.recognizers.blinkid.documentface.DocumentFaceDetectorType;
import com.microblink.entities.recognizers.blinkid.documentface.DocumentFaceRecognizer;
import com.microblink.entities.recognizers.blinkid.mrtd.MrtdRecognizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph {
    WidgetException lastWidgetError = null;

    //Recognizers
    ArrayList<Recognizer> recognizers = null;
    RecognizerBundle recognizerBundle = null;

    protected WidgetPreviewListener listener;
    private WidgetDocumentManager DM;

    //Preview
    private Camera camera;

    //OCR
    private HashMap<String, Integer> maskedFields;
    private HashMap<String, FPhiSelphIDOCRTextInfo> ocrResultsBB = new HashMap<>();

    private String getCountryFromSpecificData(String specificData) {
        // split() takes a regex and a bare "|" would match the empty string between every
        // character, so the separator is quoted. "ESP|ID" gives "ESP". Only an exact two-part
        // split counts, so "A|B|C" falls through to "/" and then to "".
        String[] fields = specificData.split(Pattern.quote("|"));
        if(fields.length == 2) {
            return fields[0];
        }
        fields = specificData.split(Pattern.quote("/"));
        return (fields.length == 2) ? fields[0] : "";
    }

    /**
     * Any side other than DSFront uses the back image. If one masked key has no bounding box in
     * ocrResultsBB, the whole call returns null and no partly masked image is produced.
     */
    private Bitmap maskImage(WidgetSelphIDResult result, HashMap<String, Integer> maskedFields, WidgetSelphIDDocumentSide side) {
        Bitmap documentImage;
        if(side == WidgetSelphIDDocumentSide.DSFront)
            documentImage = Bitmap.createBitmap(result.documentFrontImage);
        else
            documentImage = Bitmap.createBitmap(result.documentBackImage);

        Canvas documentCanvas = new Canvas(documentImage);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(toPixels(1));

        //Draw fields on the image
        Set<String> keysMaskedFields = maskedFields.keySet();
        for(String fieldKey : keysMaskedFields) {
            FPhiSelphIDOCRTextInfo ocrTextInfo = ocrResultsBB.get(fieldKey);
            if(ocrTextInfo == null)
                return null;
            RectF rectF = getMask(result.ocrResults.get(fieldKey), ocrTextInfo, maskedFields.get(fieldKey));
            if(rectF != null)
                documentCanvas.drawRect((int) (rectF.left * documentImage.getWidth()), (int) (rectF.top * documentImage.getHeight()),
                                        (int) (rectF.right * documentImage.getWidth()), (int) (rectF.bottom * documentImage.getHeight()), paint);
        }

        return documentImage;
    }

    /**
     * The mode gives how much of the field box to black out. Integer.MAX_VALUE covers the whole
     * box. A positive n covers the first n characters from the left and a negative n covers the
     * last n from the right, both assuming equal character widths. Zero masks nothing. A null mode
     * throws when it is unboxed.
     */
    private RectF getMask(String field, FPhiSelphIDOCRTextInfo fieldBB, Integer mode) {
        if(field == null)
            return null;
        RectF fieldBounds = new RectF(fieldBB.left, fieldBB.top, fieldBB.right, fieldBB.bottom);
        if(mode == Integer.MAX_VALUE)
            return fieldBounds;
        int characters = Math.abs(mode);
        int fieldLength = field.length();
        float fieldWidth = fieldBounds.width();

        // Asking for at least as many characters as the text has masks the full box, so the
        // fraction never exceeds 1.
        if(characters >= fieldLength)
            return fieldBounds;

        if(mode > 0) {
            // For example, field "12345678", mode 3 and a box from 0.1 to 0.5 give 0.1 + 3/8 * 0.4
            // = 0.25. Mode -3 instead gives left = 0.5 - 0.15 = 0.35.
            fieldBounds.right = fieldBounds.left + ((float) characters / (float) fieldLength) * fieldWidth;
            return fieldBounds;
        }
        else if(mode < 0) {
            fieldBounds.left = fieldBounds.right - ((float) characters / (float) fieldLength) * fieldWidth;
            return fieldBounds;
        }
        else
            return null;
    }

    private void logVersion() {
        Log.i("<SelphID>", "Widget version: " + WidgetSelphIDConfiguration.getWidgetVersion());
    }

    private void logDocumentType() {
        Log.i("<SelphID>", "DocumentType: " + getConfiguration().getDocumentType().toString());
    }

    private void logDocumentSide() {
        Log.i("<SelphID>", "DocumentSide: " + getConfiguration().getDocumentSide().toString() + " (WizardMode: " + getConfiguration().getWizardMode() + ")");
    }

    private void logScanMode() {
        Log.i("<SelphID>", "ScanMode: " + getConfiguration().getScanMode().toString());
    }

    private void logSpecificData() {
        Log.i("<SelphID>", "SpecificData: " + getConfiguration().getSpecificData());
    }

    void throwError(WidgetExceptionType type, String message) {
        // The error is stored before cleanup so it can still be read afterwards. The listener is
        // cleared after onFinish so a second error in the same run does not finish twice.
        this.lastWidgetError = new WidgetException(type, message);
        cleanup();
        if(listener != null) {
            listener.onFinish();
            listener = null;
        }
    }

    /**
     * Bit per tag: ML=0, ML-90=1, ML-180=2, ML-270=3, ML-KR=4. A success clears the tag's bit in
     * MLSuccessCaptures. An unknown tag throws AssertionError.
     */
    private void setMLSuccessCaptureForTag(String tagML) {
        switch (tagML) {
            case "ML":
                MLSuccessCaptures = clearBit(0, MLSuccessCaptures);
                break;
            case "ML-270":
                MLSuccessCaptures = clearBit(3, MLSuccessCaptures);
                break;
            case "ML-180":
                MLSuccessCaptures = clearBit(2, MLSuccessCaptures);
                break;
            case "ML-90":
                MLSuccessCaptures = clearBit(1, MLSuccessCaptures);
                break;
            case "ML-KR":
                MLSuccessCaptures = clearBit(4, MLSuccessCaptures);
                break;
            default:
                throw new AssertionError(tagML + " is not a valid ML tag");
        }
    }

    volatile int MLSuccessCaptures;
    /**
     * True only once every pending tag bit has been cleared.
     */
    private boolean isAllMLCapturesFinished() {
        return MLSuccessCaptures == 0;
    }

    volatile int MLFailedCaptures;
    /**
     * Uses the same bit layout as setMLSuccessCaptureForTag, but sets the bit on failure.
     */
    private void setMLFailedCaptureForTag(String tagML) {
        switch (tagML) {
            case "ML":
                MLFailedCaptures = setBit(0, MLFailedCaptures);
                break;
            case "ML-270":
                MLFailedCaptures = setBit(3, MLFailedCaptures);
                break;
            case "ML-180":
                MLFailedCaptures = setBit(2, MLFailedCaptures);
                break;
            case "ML-90":
                MLFailedCaptures = setBit(1, MLFailedCaptures);
                break;
            case "ML-KR":
                MLFailedCaptures = setBit(4, MLFailedCaptures);
                break;
            default:
                throw new AssertionError(tagML + " is not a valid ML tag");
        }
    }

    private boolean isAnyMLCapturesFailed() {
        return MLFailedCaptures != 0;
    }

    private void cameraAutoFocus() {
        if(camera == null)
            return;

        Camera.Parameters cameraParameters;
        try {
            // getParameters throws if the camera has been released. The field is then dropped, so
            // later calls return at the null check.
            cameraParameters = camera.getParameters();
        } catch (RuntimeException e) {
            camera = null;
            return;
        }
        String focusMode = cameraParameters.getFocusMode();

        // autoFocus() only runs a focus sweep in AUTO or MACRO mode. Every other mode is left
        // untouched.
        if (!(focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)))
            return;
        if(cameraParameters.getMaxNumFocusAreas() <= 0) {
            sendEvent("FeatureNotSupported", "Autofocus");
            Log.e("<SelphID>", "ERROR: Device does not support focus areas. Autofocus won't work.");
        }
        else {
            Log.d("<SelphID>", "Configuring Autofocus parameters...");
            usingFocusModeAuto = true;
            autoFocusFocused = false;
            // Camera.Area uses -1000..1000 on each axis, so this box is the central 20% of width
            // and height. The weight 1000 is the maximum.
            Camera.Area centralArea = new Camera.Area(new Rect(-200, -200, 200, 200), 1000);
            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            focusAreas.add(centralArea);

            cameraParameters.setFocusAreas(focusAreas);
            camera.setParameters(cameraParameters);
            // The Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The camera field is read when the runnable runs, 50 ms later. Failures,
                        // including a camera that has since been nulled, are caught and only
                        // logged.
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {
                                Log.d("<SelphID>", "Camera focused");
                                // Set whether or not the focus succeeded. It only marks that the
                                // sweep finished.
                                autoFocusFocused = true;
                            }
                        });
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }, 50);
        }
    }

    //Autofocus
    private boolean usingFocusModeAuto = false;
    private volatile boolean autoFocusFocused;

    void loadMLInstructions(final String path) {
        final ArrayList<?> instructions = DM.getDocumentNodes(path);
        if(instructions == null)
            return;
        // Preload the text node of every instruction in the background
        new Thread(new Runnable() {
            @Override
            public void run(){
                for (int i = 0; i < instructions.size(); i++) {
                    // For example, path "ml" and i = 2 request "ml/#2/all_text". The result is
                    // discarded.
                    final String nodePath = path + "/#" + i + "/all_text";
                    DM.getDocumentNode(nodePath);
                }
            }
        }
        ).start();
    }

    //TextureView SurfaceTexture
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.e("FPhiWidget", "onSurfaceTextureAvailable");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e("FPhiWidget", "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.e("FPhiWidget", "onSurfaceTextureDestroyed");
        // Returning false leaves releasing the SurfaceTexture to this class instead of the
        // TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.e("FPhiWidget", "onSurfaceTextureUpdated");
    }

    public Allocation renderScriptNV21ToRGBA8888(Context context, int width, int height, byte[] nv21){
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        // The NV21 buffer is passed as one flat byte array. It should be width * height * 3 / 2
        // bytes, for example 460800 for 640x480. The output is width x height RGBA.
        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        in.copyFrom(nv21);

        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        return out;
    }

    /**
     * disallowedRecs is matched by substring on bracketed names, for example
     * "<MrtdRecognizer><Pdf417Recognizer>". The face recognizer is used only for "Front".
     */
    public RecognizerRunner configureRecognizerRunnerForGenericID(String targetSubdocument, String disallowedRecs) {
        ArrayList<Recognizer> recList = new ArrayList<>();
        if(!disallowedRecs.contains("<DocumentFaceRecognizer>") && targetSubdocument.equals("Front")) {
            DocumentFaceRecognizer faceRecognizer = new DocumentFaceRecognizer();
            faceRecognizer.setReturnFullDocumentImage(true);
            faceRecognizer.setFullDocumentImageDpi(400);
            faceRecognizer.setReturnFaceImage(true);
            faceRecognizer.setFaceImageDpi(400);
            faceRecognizer.setDetectorType(DocumentFaceDetectorType.IDENTITY_CARD_TD1);
            recList.add(faceRecognizer);
        }
        if(!disallowedRecs.contains("<MrtdRecognizer>")) {
            MrtdRecognizer mrtdRecognizer = new MrtdRecognizer();
            mrtdRecognizer.setAllowUnparsedResults(true);
            mrtdRecognizer.setAllowUnverifiedResults(true);
            mrtdRecognizer.setReturnFullDocumentImage(true);
            mrtdRecognizer.setFullDocumentImageDpi(400);
            recList.add(mrtdRecognizer);
        }
        if(!disallowedRecs.contains("<Pdf417Recognizer>")) {
            Pdf417Recognizer pdf417Recognizer = new Pdf417Recognizer();
            pdf417Recognizer.setNullQuietZoneAllowed(true);
            pdf417Recognizer.setScanUncertain(false);
            pdf417Recognizer.setScanInverse(false);
            recList.add(pdf417Recognizer);
        }
        if(!disallowedRecs.contains("<BarcodeRecognizer>")) {
            BarcodeRecognizer barcodeRecognizer = new BarcodeRecognizer();
            barcodeRecognizer.setScanQrCode(true);
            barcodeRecognizer.setScanEan8(true);
            barcodeRecognizer.setScanEan13(true);
            barcodeRecognizer.setScanCode39(true);
            barcodeRecognizer.setScanCode128(true);
            // PDF417 is read only by the Pdf417Recognizer above, not by this one.
            barcodeRecognizer.setScanPdf417(false);
            recList.add(barcodeRecognizer);
        }
        // Covers the full-document image when no face recognizer provides it. A side other than
        // "Front" or "Back" with faces allowed gets neither recognizer.
        if(disallowedRecs.contains("<DocumentFaceRecognizer>") || targetSubdocument.equals("Back"))
            recList.add(fullDocumentImageRecognizer("TD1"));
        RecognizerBundle recognizerBundle;
        // An empty list returns before the fields are replaced, so the previous recognizers and
        // bundle stay in place.
        if(recList.size() == 0)
            return null;
        else {
            recognizerBundle = new RecognizerBundle(recList.toArray(new Recognizer[recList.size()]));
            recognizerBundle.setAllowMultipleScanResultsOnSingleImage(true);
            recognizerBundle.setFrameQualityEstimationMode(RecognizerBundle.FrameQualityEstimationMode.ALWAYS_ON);
        }

        this.recognizers = recList;
        this.recognizerBundle = recognizerBundle;

        RecognizerRunner recognizerRunner;
        try {
            recognizerRunner = RecognizerRunner.getSingletonInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throwError(WidgetExceptionType.UnexpectedCaptureError, e.getMessage());
            return null;
        }
        // The runner is a process-wide singleton, so it is terminated before it is initialized
        // with the new bundle.
        recognizerRunner.terminate();
        // Initialization errors arrive through this listener and end the widget via throwError,
        // while the runner is still returned here.
        recognizerRunner.initialize(this.getContext(), recognizerBundle, new DirectApiErrorListener() {
                    @Override
                    public void onRecognizerError(Throwable throwable) {
                        Log.e("<SelphID>", "ERROR: Failed to initialize recognizer.");
                        throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
                    }
                });

        return recognizerRunner;
    }

    public RecognizerRunner configureRecognizerRunnerForGenericPassport(String targetSubdocument, String disallowedRecs) {
        ArrayList<Recognizer> recList = new ArrayList<>();

        // Passports always use the face and MRTD recognizers with the TD2 detector, so
        // targetSubdocument and disallowedRecs are not consulted.
        DocumentFaceRecognizer faceRecognizer = new DocumentFaceRecognizer();
        faceRecognizer.setReturnFullDocumentImage(true);
        faceRecognizer.setFullDocumentImageDpi(400);
        faceRecognizer.setReturnFaceImage(true);
        faceRecognizer.setFaceImageDpi(400);
        faceRecognizer.setDetectorType(DocumentFaceDetectorType.IDENTITY_CARD_TD2);
        recList.add(faceRecognizer);

        MrtdRecognizer mrtdRecognizer = new MrtdRecognizer();
        mrtdRecognizer.setAllowUnparsedResults(true);
        mrtdRecognizer.setAllowUnverifiedResults(true);
        mrtdRecognizer.setReturnFullDocumentImage(true);
        mrtdRecognizer.setFullDocumentImageDpi(400);
        recList.add(mrtdRecognizer);

        RecognizerBundle recognizerBundle;
        if(recList.size() == 0)
            return null;
        else {
            recognizerBundle = new RecognizerBundle(recList.toArray(new Recognizer[recList.size()]));
            recognizerBundle.setAllowMultipleScanResultsOnSingleImage(true);
            recognizerBundle.setFrameQualityEstimationMode(RecognizerBundle.FrameQualityEstimationMode.ALWAYS_ON);
        }

        this.recognizers = recList;
        this.recognizerBundle = recognizerBundle;

        RecognizerRunner recognizerRunner;
        try {
            recognizerRunner = RecognizerRunner.getSingletonInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throwError(WidgetExceptionType.UnexpectedCaptureError, e.getMessage());
            return null;
        }
        recognizerRunner.terminate();
        recognizerRunner.initialize(this.getContext(), recognizerBundle, new DirectApiErrorListener() {
            @Override
            public void onRecognizerError(Throwable throwable) {
                Log.e("<SelphID>", "ERROR: Failed to initialize recognizer.");
                throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
            }
        });

        return recognizerRunner;
    }
}
