package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import com.microblink.directApi.RecognizerRunner;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.image.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FPhiWidgetPreview extends FPhiWidgetBase
        implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph

                   {
    List<HashMap<String, Object>> elements = null;
    List<HashMap<String, Object>> elementsPrev = null;
    
    FPhiWidgetGraph graph = null;

    HashMap<String, Object> attributesLayout = new HashMap<>();
    HashMap<String, Object> attributesDraw = new HashMap<>();

    private HashMap<String, Float> substitutionCosts = null;

    /**
     * volatile so a write on one thread is seen by reads on other threads.
     */
    private volatile int captureProgress = 0;

    Bitmap lastDocumentImage = null;

    private MediaPlayer mediaPlayer;

    private SurfaceView surfaceView;
    private FPhiWidgetOverlay overlayView;

    private WidgetDocumentManager DM;

    FPhiWidgetDrawerC.FPhiWidgetDrawerAbstract drawer;

    Bitmap documentFrontImage = null;
    Bitmap faceImage = null;
    Bitmap documentBackImage = null;
    Bitmap cameraImageCropped = null;
    Bitmap cameraImageFull = null;

    Image imageFromBlinkID = null;
    Image imageFromDocumentFace = null;
    Image imageFromMrtd = null;
    Image imageFromCrop = null;

    WidgetSelphIDResult results = new WidgetSelphIDResult();

    RecognizerRunner recognizerRunner = null;
    ArrayList<Recognizer> recognizers = null;
    RecognizerBundle recognizerBundle = null;
    HashMap<String, RectF> imageCropsFACE = null;
    HashMap<String, RectF> imageCropsMRZ = null;

    HashMap<String, RecognizerRunner> recognizerRunners = null;
    HashMap<String, ArrayList<Recognizer>> recognizersDictionary = null;
    HashMap<String, RecognizerBundle> recognizerBundleDictionary = null;
    HashMap<String, HashMap<String, RectF>> imageCropsFACEDictionary = null;
    HashMap<String, HashMap<String, RectF>> imageCropsMRZDictionary = null;

    private void validateResults(WidgetSelphIDResult results) {

        HashMap<String, Float> bestMatches = new HashMap<String, Float>();
        boolean bHasSides = false;

        // Keys are expected as "Side/Recognizer/Field", e.g. "Front/X/DocumentNumber"; any key
        // without exactly three segments is ignored here and in the inner loop.
        String[] setKeys = results.ocrResults.keySet().toArray(new String[results.ocrResults.size()]);

        for (int i = 0; i < setKeys.length; i++) {

            String currentKey = setKeys[i];
            String[] segmentsCurrentKey = currentKey.split("/");

            if (segmentsCurrentKey.length != 3) {
                continue;
            }

            String currentSide = segmentsCurrentKey[0];
            String currentRecognizer = segmentsCurrentKey[1];
            String currentField = segmentsCurrentKey[2];

            if (currentRecognizer.equals("INPUT")) {
                continue;
            }

            String currentValue = results.ocrResults.get(currentKey);

            if (currentValue == null || currentValue.isEmpty()) {
                continue;
            }

            currentValue = preProcessValue(currentValue, currentRecognizer);

            // Float.MAX_VALUE marks a field with no cross-side pair yet. Such fields are skipped
            // when totals are summed below.
            if (bestMatches.get(currentField) == null) {
                bestMatches.put(currentField, Float.MAX_VALUE);
            }

            // Starting at i+1 compares each pair of keys once. Only pairs from different sides
            // with the same field name are scored, so a single-sided capture leaves bHasSides
            // false.
            for (int x = i+1; x < setKeys.length; x++) {

                String x_currentKey  = setKeys[x];
                String[] x_segmentsCurrentKey = x_currentKey.split("/");

                if (x_segmentsCurrentKey.length != 3) {
                    continue;
                }

                String x_currentSide = x_segmentsCurrentKey[0];
                String x_currentRecognizer = x_segmentsCurrentKey[1];
                String x_currentField = x_segmentsCurrentKey[2];

                if (x_currentRecognizer.equals("INPUT")) {
                    continue;
                }

                String x_currentValue = results.ocrResults.get(x_currentKey);

                if (x_currentValue == null || x_currentValue.isEmpty()) {
                    continue;
                }

                x_currentValue = preProcessValue(x_currentValue, x_currentRecognizer);

                if (currentSide.equals(x_currentSide)) {
                    continue;
                }

                if (!currentField.equals(x_currentField)) {
                    continue;
                }

                float distance = levenshteinDistance01(currentValue, x_currentValue);
                float score = 1.0f - distance;                

                Float curMinDistance = bestMatches.get(currentField);

                if (curMinDistance == null) {
                    continue;
                }

                // The lowest score seen per field is kept, so a field read by several recognizers
                // is rated by its least similar cross-side pair.
                if (score < curMinDistance) {
                    bestMatches.put(currentField, score);
                    bHasSides = true;
                }
            }
        }

        HashSet<String> mandatoryFields = new HashSet<String>();
        mandatoryFields.add("DocumentNumber");
        mandatoryFields.add("DateOfIssue");
        mandatoryFields.add("DateOfExpiry");
        mandatoryFields.add("FirstName");
        mandatoryFields.add("LastName");
        mandatoryFields.add("DateOfBirth");
        mandatoryFields.add("FullName");

        float fTotalPoints = 0.0f;
        float fTotalWeight = 0.0f;

        Set<String> keys = bestMatches.keySet();
        Iterator<String> keyIter = keys.iterator();

        while (keyIter.hasNext()) {
            String key = keyIter.next();

            Float fMinDistance = bestMatches.get(key);

            if (fMinDistance == null || fMinDistance == Float.MAX_VALUE) {
                continue;
            }

            float fPoints = fMinDistance;
            // Weights are 0.1 for optional fields and 1.0 for mandatory ones. DocumentNumber gets
            // 5.0 and the name fields 0.5. For example, DocumentNumber at 1.0 and FirstName at 0.5
            // give (5.0 + 0.25) / 5.5 ≈ 0.955.
            float fWeight = 0.1f;

            if (mandatoryFields.contains(key)) {
                fWeight = 1.0f;
            }

            switch (key) {
                case "DocumentNumber":
                    fWeight *= 5.0f;
                    break;
                case "FirstName":
                case "LastName":
                case "FullName":
                    fWeight *= 0.5f;
                    break;
            }

            fPoints *= fWeight;
            fTotalPoints += fPoints;
            fTotalWeight += fWeight;
        }

        // bHasSides is set only when some field got a real score, so fTotalWeight is above zero
        // here and the division is defined. -1 marks "no sides to compare".
        if (bHasSides) {
            results.matchingSidesScore = fTotalPoints / fTotalWeight;
        }
        else {
            results.matchingSidesScore = -1.0f;
        }

        Log.i("<SelphID>", "Matching Sides score: " + results.matchingSidesScore);
    }

    private String preProcessValue(String value, String field) {
        // Separators and spaces are dropped before comparing, so "12.345-678 A" becomes
        // "12345678A".
        value = value.replace(".", "");
        value = value.replace("-", "");
        value = value.replace(" ", "");

        switch (field) {
            case "FullName":
            case "FirstName":
            case "LastName":
                value = value.toUpperCase();
                break;
        }

        return value;
    }

    void addMetadataToResults(WidgetSelphIDResult results)
    {
        if (results.documentCaptured != null) {
            results.ocrResults.put("DocumentCaptured", results.documentCaptured);
        }
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale, e.g. -1
        // becomes "-1.000".
        results.ocrResults.put("MatchingSidesScore", String.format(Locale.ENGLISH, "%.3f", results.matchingSidesScore));

    }

    void cleanup() {

        elements = null;
        elementsPrev = null;

        faceImage = null;
        documentFrontImage = null;
        documentBackImage = null;
        cameraImageFull = null;
        cameraImageCropped = null;
        imageCropsFACE = null;
        imageCropsFACEDictionary = null;
        imageCropsMRZ = null;
        imageCropsMRZDictionary = null;

        imageFromBlinkID = null;
        imageFromCrop = null;
        imageFromDocumentFace = null;
        imageFromMrtd = null;

        lastDocumentImage = null;

        recognizerBundle = null;
        recognizerBundleDictionary = null;
        recognizerRunner = null;
        recognizerRunners = null;
        recognizers = null;
        recognizersDictionary = null;

        substitutionCosts = null;

        if (mediaPlayer != null) {
            // Listeners and surface are detached before the reference is dropped, so no completion
            // callback reaches this widget after cleanup.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setSurface(null);
            mediaPlayer = null;
        }

        if (overlayView != null) {
            overlayView.cleanup();
        }
        overlayView = null;

        if (graph != null) {
            graph.cleanup();
        }

        // Clear Layouts
        attributesDraw.clear();
        // These maps are cleared without a null check and then nulled, so this method must run at
        // most once per instance.
        attributesDraw = null;
        attributesLayout.clear();
        attributesLayout = null;

        // Clean results
        if (results != null) {
            results.removeAllLocalImages();
            results.removeAllTokens();
        }

		surfaceView = null;

        setOnTouchListener(null);
        setOnClickListener(null);
        removeAllViews();
        removeAllViewsInLayout();

        if (drawer != null) {
            drawer.cleanup();
            drawer = null;
        }                
    }

    private Bitmap preProcessImage(Bitmap bitmap, String sourceImage) {

        float rMin = 0.0f;
        float rMax = 1.0f;
        float gMin = 0.0f;
        float gMax = 1.0f;
        float bMin = 0.0f;
        float bMax = 1.0f;
        // The default weights are the Rec. 601 luma coefficients. They are used only in grayscale
        // mode, and that mode is turned on only when one of the weight nodes is present.
        float rW = 0.299f;
        float gW = 0.587f;
        float bW = 0.114f;
        boolean bAdjustGrayscale = false;
        // Set to false when the "nonLinear" node is anything other than "false"
        boolean bLinear = true;

        String postProcessImage = DM.getDocumentNode(sourceImage + "/" + "postProcessImage" + "/tag", true);
        String preProcessImage = DM.getDocumentNode(sourceImage + "/" + "preProcessImage" + "/tag", true);

        if (postProcessImage == null && preProcessImage == null) { // no tag found
            return bitmap;
        }

        // When both tags exist, the preProcessImage settings win and postProcessImage is ignored.
        // Nodes are then read as e.g. "Front/preProcessImage/rMin".
        if (preProcessImage != null) {
            sourceImage += "/" + "preProcessImage";
        }
        else {
            sourceImage += "/" + "postProcessImage";
        }

        String sValue = DM.getDocumentNode(sourceImage + "/rMin", true);
        if (sValue != null) {
            rMin = Float.parseFloat(sValue);
        }

        sValue = DM.getDocumentNode(sourceImage + "/rMax", true);
        if (sValue != null) {
            rMax = Float.parseFloat(sValue);
        }

        sValue = DM.getDocumentNode(sourceImage + "/gMin", true);
        if (sValue != null) {
            gMin = Float.parseFloat(sValue);
        }

        sValue = DM.getDocumentNode(sourceImage + "/gMax", true);
        if (sValue != null) {
            gMax = Float.parseFloat(sValue);
        }

        sValue = DM.getDocumentNode(sourceImage + "/bMin", true);
        if (sValue != null) {
            bMin = Float.parseFloat(sValue);
        }

        sValue = DM.getDocumentNode(sourceImage + "/bMax", true);
        if (sValue != null) {
            bMax = Float.parseFloat(sValue);
        }

        sValue = DM.getDocumentNode(sourceImage + "/rWeight", true);
        if (sValue != null) {
            rW = Float.parseFloat(sValue);
            bAdjustGrayscale = true;
        }

        sValue = DM.getDocumentNode(sourceImage + "/gWeight", true);
        if (sValue != null) {
            gW = Float.parseFloat(sValue);
            bAdjustGrayscale = true;
        }

        sValue = DM.getDocumentNode(sourceImage + "/bWeight", true);
        if (sValue != null) {
            bW = Float.parseFloat(sValue);
            bAdjustGrayscale = true;
        }

        sValue = DM.getDocumentNode(sourceImage + "/nonLinear", true);
        if (sValue != null) {
            // Linear mode stays on only for the exact value "false". Any other value selects the t
            // * (2 - t) curve.
            bLinear = sValue.equals("false");
        }

        Bitmap result = bitmap.createBitmap(bitmap);
        int pixelsLength = result.getWidth() * result.getHeight();
        int[] pixels = new int[pixelsLength];
        result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());

        // Each channel is first mapped from [min, max] to [0, 1] by STEP, e.g. STEP(0.2, 0.5, 0.8)
        // = 0.5. The result is then either combined into one gray value or kept per channel.
        if (bAdjustGrayscale && bLinear) {
            for (int i = 0; i < pixelsLength; i++) {
                int pixel = pixels[i];
                float r = Color.red(pixel) / 255.0f;
                float g = Color.green(pixel) / 255.0f;
                float b = Color.blue(pixel) / 255.0f;

                float stepR = STEP(rMin, r, rMax) * rW;
                float stepG = STEP(gMin, g, gMax) * gW;
                float stepB = STEP(bMin, b, bMax) * bW;

                float stepGray = CLAMP01(stepR + stepG + stepB);

                // The cast truncates rather than rounds, so 0.999 maps to 254. Alpha is always
                // written as fully opaque.
                int stepGrayInt = (int)(stepGray * 255.0f);

                pixels[i] = Color.argb(255, stepGrayInt, stepGrayInt, stepGrayInt);
            }
        }
        else if (bAdjustGrayscale && bLinear == false) {
            for (int i = 0; i < pixelsLength; i++) {
                int pixel = pixels[i];
                float r = Color.red(pixel) / 255.0f;
                float g = Color.green(pixel) / 255.0f;
                float b = Color.blue(pixel) / 255.0f;

                float stepR = STEP(rMin, r, rMax) * rW;
                float stepG = STEP(gMin, g, gMax) * gW;
                float stepB = STEP(bMin, b, bMax) * bW;

                // The t * (2 - t) curve lifts midtones and keeps 0 and 1 fixed, e.g. 0.5 maps to
                // 0.75.
                float stepGray = CLAMP01(stepR + stepG + stepB) * (2.0f - CLAMP01(stepR + stepG + stepB)) ;

                int stepGrayInt = (int)(stepGray * 255.0f);

                pixels[i] = Color.argb(255, stepGrayInt, stepGrayInt, stepGrayInt);
            }
        }
        else if (bAdjustGrayscale == false && bLinear) {
            for (int i = 0; i < pixelsLength; i++) {
                int pixel = pixels[i];
                float r = Color.red(pixel) / 255.0f;
                float g = Color.green(pixel) / 255.0f;
                float b = Color.blue(pixel) / 255.0f;

                float stepR = STEP(rMin, r, rMax);
                float stepG = STEP(gMin, g, gMax);
                float stepB = STEP(bMin, b, bMax);

                int newR = (int)(stepR * 255);
                int newG = (int)(stepG * 255);
                int newB = (int)(stepB * 255);

                pixels[i] = Color.argb(255, newR, newG, newB);
            }
        }
        else {
            for (int i = 0; i < pixelsLength; i++) {
                int pixel = pixels[i];
                float r = Color.red(pixel) / 255.0f;
                float g = Color.green(pixel) / 255.0f;
                float b = Color.blue(pixel) / 255.0f;

                float stepR = STEP(rMin, r, rMax);
                stepR *= (2.0f - stepR);
                float stepG = STEP(gMin, g, gMax);
                stepG *= (2.0f - stepG);
                float stepB = STEP(bMin, b, bMax);
                stepB *= (2.0f - stepB);

                int newR = (int)(stepR * 255);
                int newG = (int)(stepG * 255);
                int newB = (int)(stepB * 255);

                pixels[i] = Color.argb(255, newR, newG, newB);
            }
        }

        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());

        return result;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    
    protected void stopExtracting() {
    }

    // Back side statuses are offset by 4 from the front side ones
    private void setCaptureStatus(int status, String sourceImage) {

        // Back side statuses run 4 above front ones, so status 2 on "Back" is stored as 6.
        if (sourceImage.equals("Back")) {
            status += 4;
        }

        // Progress only ever rises. A lower status is ignored until resetCaptureStatus lowers the
        // baseline.
        if (status > captureProgress) {
            captureProgress = status;
            Log.v("<SelphID>", "Setting Capture Status to " + captureProgress);
        }
    }

    /**
     * Resets to the start of the given side's range: 0 for the front, 4 for the back.
     */
    private void resetCaptureStatus(String sourceImage) {

        captureProgress = sourceImage.equals("Back") ? 4 : 0;
        Log.v("<SelphID>", "Setting Capture Status to " + captureProgress);
    }

    private static float CLAMP(float min, float t, float max) {
        return Math.min(Math.max(min, t), max);
    }

    private static float CLAMP01(float t) {
        return CLAMP(0.0f, t, 1.0f);
    }

    /**
     * Maps t linearly from [min, max] onto [0, 1] and clamps the result, so values outside the
     * range saturate.
     */
    private static float STEP(float min, float t, float max) {
        return CLAMP01((t - min) / (max - min));
    }

    /**
     * t = 0 gives a and t = 1 gives b. t is not clamped.
     */
    private static float LERP(float a, float b, float t) {
        return (1.0f - t) * a + b * t;
    }

    /**
     * bit is taken modulo 32 by Java's int shift. For example, clearBit(3, 15) = 7 and setBit(3,
     * 0) = 8.
     */
    private int clearBit(int bit, int number) {
        return number & (~(1 << bit));
    }

    private int setBit(int bit, int number) {
        return number | (1 << bit);
    }

    /**
     * The first non-null source wins, in the order BlinkID, document face, MRTD, crop. Returns
     * null only when all four are null.
     */
    Image getBestDocumentImage(Image imageFromBlinkID, Image imageFromDocumentFace, Image imageFromMrtd, Image imageFromCrop) {
        if (imageFromBlinkID != null) {
            return imageFromBlinkID;
        }
        if (imageFromDocumentFace != null) {
            return imageFromDocumentFace;
        }
        if (imageFromMrtd != null) {
            return imageFromMrtd;
        }
        if (imageFromCrop != null) {
            return imageFromCrop;
        }
        return null;
    }
}
