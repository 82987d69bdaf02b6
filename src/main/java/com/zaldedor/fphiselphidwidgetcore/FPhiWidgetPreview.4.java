package com.zaldedor.fphiselphidwidgetcore;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import com.microblink.entities.Entity;
import com.microblink.entities.processors.Processor;
import com.microblink.entities.processors.imageReturn.ImageReturnProcessor;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.blinkbarcode.barcode.BarcodeRecognizer;
import com.microblink.entities.recognizers.blinkbarcode.pdf417.Pdf417Recognizer;
import com.microblink.entities.recognizers.blinkid.documentface.DocumentFaceRecognizer;
import com.microblink.entities.recognizers.blinkid.mrtd.MrtdRecognizer;
import com.microblink.entities.recognizers.blinkid.mrtd.MrzResult;
import com.microblink.entities.recognizers.detector.DetectorRecognizer;
import com.microblink.image.Image;
import com.microblink.recognition.RecognitionSuccessType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Camera preview widget. processDocument checks each frame's recognizer results for a document
 * pack, collects OCR data and images into results, and tells the graph when the document is
 * captured or the timeout is reached.
 */
public class FPhiWidgetPreview extends FPhiWidgetBase
        implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph {

    WidgetSelphIDScanMode scanMode;
    WidgetSelphIDDocumentType scanType;

    FPhiWidgetGraph graph = null;
    private boolean testing = false;
    // Parameters
    float captureTimeout = 15.f;

    private WidgetDocumentManager DM;
    private boolean applyMachineLearningAfterCapture = false;


    private long firstCaptureTime = 0;
    private long firstValidCaptureTime = 0;
    private long startCapture = 0;
    private int numCaptures = 0;

    Bitmap faceImage = null;
    // Result
    String documentID;
    String documentVersion;
    String documentSide;

    Image imageFromBlinkID = null;
    Image imageFromDocumentFace = null;
    Image imageFromMrtd = null;
    Image imageFromCrop = null;

    WidgetSelphIDResult results = new WidgetSelphIDResult();
    /**
     * Holds tags such as "<MrtdRecognizer>" for each recognizer that returned data.
     */
    private String recognizersWithResult = "";

    private HashMap<String,String> optionalRecognizers = new HashMap<>();
    private HashMap<String,String> rejectorRecognizers = new HashMap<>();

    ArrayList<Recognizer> recognizers= null;
    HashMap<String, ImageReturnProcessor> imageProcessors = null;
    /**
     * Fractional crop rectangles, each 0..1 of the full document image, keyed by "Signature" and
     * "Fingerprint".
     */
    HashMap<String, RectF> imageCropsFACE = null;
    HashMap<String, RectF> imageCropsMRZ = null;
    HashMap<String, ArrayList<Recognizer>> recognizersDictionary = null;

    /**
     * These flags are read and written from different threads, hence volatile. Once
     * document_processed is true it is never cleared here.
     */
    private volatile boolean processing_image = false;
    private volatile boolean document_processed = false;

    /********************************************************************************************************************
     *  B_PROVIDE RESULT
     */
    private void processDocument(String kPack, RecognitionSuccessType successtype) {
        // Once a document has been captured, later frames are dropped. processing_image is still
        // cleared so the flag does not stay set.
        if (document_processed) {
            Log.d("<SelphID>", "-- Scanning REJECTED --");
            this.processing_image = false;
            return;
        }

        // The timeout is configured in seconds and converted to milliseconds here; 15 becomes
        // 15000 ms.
        int fTime = (int)(captureTimeout * 1000);
        long elapsed = System.currentTimeMillis() - startCapture;
        // This is an absolute timestamp, not an elapsed time. It is only meaningful when
        // subtracted from firstCaptureTime below.
        long elapsedTotal = System.currentTimeMillis();

        // If this is the first capture is more than the timeout
        if ((firstCaptureTime == 0) && (elapsed > (fTime))){
            document_processed = true;
            graph.sendMessage(this.getContext(), "Timeout");

            this.exitProcessingImage();
            return;
        }
        else
        if ((firstCaptureTime != 0) && (elapsedTotal - firstCaptureTime > (fTime))){
            document_processed = true;
            graph.sendMessage(this.getContext(), "Timeout");

            this.exitProcessingImage();
            return;
        }

        // These locals shadow the fields and are replaced by the parts of kPack when one is given.
        String documentID = this.documentID;
        String documentVersion = this.documentVersion;
        String documentSide = this.documentSide;
        if (kPack != null) {
            // kPack must have at least three "/"-separated parts, ID/version/side; any extra parts
            // are ignored. The separator is quoted so it is matched literally, not as a regex.
            String[] parts = kPack.split(Pattern.quote("/"));

            documentID = parts[0];
            documentVersion = parts[1];
            documentSide = parts[2];
        }
        else
        {
            // Without a kPack, the lookup key is rebuilt from the fields in the same
            // ID/version/side form.
            kPack = this.documentID + "/" + this.documentVersion + "/" + this.documentSide;
        }

        Log.v("<SelphID>", "Reading: " + kPack);

        // Optional and rejector recognizers for a pack are tag strings such as "<FACE>", matched
        // with contains(). A pack with no entry has none.
        String oRecognizers = this.optionalRecognizers.get(kPack);
        if (oRecognizers == null)
            oRecognizers = "";

        String rRecognizers = this.rejectorRecognizers.get(kPack);
        if (rRecognizers == null)
            rRecognizers = "";

        // A recognizer list registered for this pack replaces the default list.
        ArrayList<Recognizer> recognizers = this.recognizers;
        ArrayList<Recognizer> tempRecognizers = null;
        if (this.recognizersDictionary != null) tempRecognizers = this.recognizersDictionary.get(kPack);
        if (tempRecognizers != null) {
            recognizers = tempRecognizers;
        }

        // With no recognizer list, the frame ends without any result.
        if (recognizers == null) {
            Log.d("<SelphID>","Document UNSUCCESSFUL");
            this.exitProcessingImage();
            return;
        }

        Log.d("<SelphID>","RecognizerBundle with " + recognizers.size() + " recognizer"  + (recognizers.size() == 1 ? "" : "s"));
        Log.v("<SelphID>", "--- Recognizers: " + recognizers.hashCode() + " ---");

        // An unsuccessful frame returns before the capture timers start, so only the first frame
        // that reaches the checks sets firstCaptureTime.
        if (successtype == RecognitionSuccessType.UNSUCCESSFUL) {
            Log.d("<SelphID>","Document UNSUCCESSFUL");
            this.exitProcessingImage();
            return;
        }

        // A partial read reports status 1 for the side held in the field, not for the side parsed
        // from kPack.
        if (successtype == RecognitionSuccessType.PARTIAL) {
            this.setCaptureStatus(1, this.documentSide);
        }

        // Neither timestamp is reset here. Both are set on the same frame, and the second timeout
        // window starts from then.
        if (this.firstCaptureTime == 0)
            this.firstCaptureTime = System.currentTimeMillis();
        long tryCaptureTime = System.currentTimeMillis() - this.firstCaptureTime;

        if (this.firstValidCaptureTime == 0)
            this.firstValidCaptureTime = System.currentTimeMillis();
        long tryValidCaptureTime = System.currentTimeMillis() - this.firstValidCaptureTime;

        // Images are cleared on every frame so that getBestDocumentImage only sees images from
        // this frame.
        imageFromBlinkID = null;
        imageFromDocumentFace = null;
        imageFromMrtd = null;
        imageFromCrop = null;
        // check the results of individual recognizers
        int resultsNumber          = 0;
        int mandatoryNumber        = 0;
        int mandatoryResultsNumber = 0;
        int detectorFound = 0;
        boolean detectorOk = false;
        int documentFound = 0;
        for (int i = 0; i < recognizers.size(); ++i) {
            // first, get the result
            Entity.Result baseResult = recognizers.get(i).getResult();
            boolean isO = false;
            boolean isR = false;
            if (baseResult instanceof DocumentFaceRecognizer.Result) {
                DocumentFaceRecognizer.Result documentFaceResult = (DocumentFaceRecognizer.Result) baseResult;
                isO = oRecognizers.contains("<FACE>");
                isR = rRecognizers.contains("<FACE>");
                // Rejector recognizers never count as mandatory. Optional ones count toward
                // results but not toward the mandatory total.
                if ((!isO)&&(!isR)) mandatoryNumber++;
                if (documentFaceResult.getResultState() == Recognizer.Result.State.Valid) {
                    // A rejector recognizer that gets a valid result ends the frame at once, with
                    // no capture and no counters updated.
                    if (isR)
                    {
                        this.exitProcessingImage();
                        return;
                    }
                    // increase it only if the result is valid
                    Bitmap original = documentFaceResult.getFullDocumentImage().convertToBitmap();
                    // Only a landscape image is accepted, meaning width strictly greater than
                    // height. A null, portrait or square image gives no face, no crops and no
                    // result count for this recognizer.
                    if ((original == null)||(original.getWidth() <= original.getHeight()))
                        Log.d("<SelphID>", "Wrong dimensions in Document Image");
                    else
                    {
                        this.imageFromDocumentFace = documentFaceResult.getFullDocumentImage();
                        faceImage = documentFaceResult.getFaceImage().convertToBitmap();
                        results.setFaceImage(faceImage);
                        results.tokenFaceImage = null;
                        Log.d("<SelphID>", "Face Image (" + faceImage.getWidth() + "x" + faceImage.getHeight() + ")");
                        documentFound = 1;

                        // Crop rectangles hold fractions of the image size and are scaled to
                        // pixels here. For example, 0.5/0.6/0.9/0.8 on a 1000x600 image becomes
                        // left 500, top 360, width 400, height 120.
                        if (this.imageCropsFACE != null) {
                            RectF signatureRect = this.imageCropsFACE.get("Signature");
                            if (signatureRect != null) {
                                // The copy keeps the configured fractional rectangle from being
                                // scaled in place again on every frame.
                                signatureRect = new RectF(signatureRect);
                                signatureRect.left *= (float)original.getWidth();
                                signatureRect.top *= (float)original.getHeight();
                                signatureRect.right *= (float)original.getWidth();
                                signatureRect.bottom *= (float)original.getHeight();
                                Bitmap signatureBitmap = Bitmap.createBitmap(original, (int)signatureRect.left, (int)signatureRect.top, (int)signatureRect.width(), (int)signatureRect.height());

                                results.setSignatureImage(signatureBitmap);
                                results.tokenSignatureImage = null;

                            }
                            RectF fingerprintRect = this.imageCropsFACE.get("Fingerprint");
                            if (fingerprintRect != null) {
                                fingerprintRect = new RectF(fingerprintRect);
                                fingerprintRect.left *= (float) original.getWidth();
                                fingerprintRect.top *= (float) original.getHeight();
                                fingerprintRect.right *= (float) original.getWidth();
                                fingerprintRect.bottom *= (float) original.getHeight();
                                Bitmap fingerprintBitmap = Bitmap.createBitmap(original, (int) fingerprintRect.left, (int) fingerprintRect.top, (int) fingerprintRect.width(), (int) fingerprintRect.height());

                                results.setFingerprintImage(fingerprintBitmap);
                                results.tokenFingerprintImage = null;

                            }
                        }

                        ++resultsNumber;
                        if (!isO)
                            mandatoryResultsNumber++;
                        // The tag is removed before it is appended, so each recognizer appears at
                        // most once, at the end of the string.
                        recognizersWithResult = recognizersWithResult.replace("<DocumentFaceRecognizer>", "");
                        recognizersWithResult += "<DocumentFaceRecognizer>";
                        Log.d("<SelphID>", "- DocumentFaceRecognizer");
                    }
                }
            }
            if (baseResult instanceof MrtdRecognizer.Result) {
                MrtdRecognizer.Result mrzResult = (MrtdRecognizer.Result) baseResult;
                isO = oRecognizers.contains("<MRZ>");
                isR = rRecognizers.contains("<MRZ>");
                if ((!isO)&&(!isR)) mandatoryNumber++;
                if (mrzResult.getResultState() == Recognizer.Result.State.Valid) {
                    if (isR)
                    {
                        this.exitProcessingImage();
                        return;
                    }

                    // The MRZ counts as a result only when the library parsed it and
                    // parseMRZWithResult also accepts it.
                    if (mrzResult.getMrzResult().isMrzParsed()) {

                        MrzResult mrz = mrzResult.getMrzResult();

                        String mrzPack;
                        // The pack key includes ID and version only when both are non-empty. With
                        // "A", "2" and side "B" it is "A/2/B/MRZ", otherwise "B/MRZ".
                        if ((documentID != null)&&(!documentID.equals(""))&&(documentVersion != null)&&(!documentVersion.equals(""))) {
                            mrzPack = documentID + "/" + documentVersion + "/" + documentSide + "/MRZ";
                        }
                        else
                        {
                            mrzPack = documentSide + "/MRZ";
                        }

                        if (this.parseMRZWithResult(mrz, mrzPack, results)) {
                            ++resultsNumber;
                            if (!isO)
                                mandatoryResultsNumber++;

                            recognizersWithResult = recognizersWithResult.replace("<MrtdRecognizer>", "");
                            recognizersWithResult += "<MrtdRecognizer>";
                            Log.d("<SelphID>", "- MrtdRecognizer");
                        }
                        else
                        {
                            Log.i("<SelphID>", "MRZ Not parsed (Custom)");
                        }

                    }
                    else {
                        Log.i("<SelphID>", "MRZ Not parsed");
                    }
                    // The MRTD document image is taken even when the MRZ failed to parse, and
                    // without the landscape check used for the face path. It still sets
                    // documentFound.
                    if (mrzResult.getFullDocumentImage() != null) {
                        Bitmap original = mrzResult.getFullDocumentImage().convertToBitmap();
                        this.imageFromMrtd = mrzResult.getFullDocumentImage();
                        documentFound = 1;

                        if (this.imageCropsMRZ != null) {
                            RectF signatureRect = this.imageCropsMRZ.get("Signature");
                            if (signatureRect != null) {
                                signatureRect = new RectF(signatureRect);
                                signatureRect.left *= (float)original.getWidth();
                                signatureRect.top *= (float)original.getHeight();
                                signatureRect.right *= (float)original.getWidth();
                                signatureRect.bottom *= (float)original.getHeight();

                                Bitmap signatureBitmap = Bitmap.createBitmap(original, (int)signatureRect.left, (int)signatureRect.top, (int)signatureRect.width(), (int)signatureRect.height());

                                results.setSignatureImage(signatureBitmap);
                                results.tokenSignatureImage = null;
                            }
                            RectF fingerprintRect = this.imageCropsMRZ.get("Fingerprint");
                            if (fingerprintRect != null) {
                                fingerprintRect = new RectF(fingerprintRect);
                                fingerprintRect.left *= (float) original.getWidth();
                                fingerprintRect.top *= (float) original.getHeight();
                                fingerprintRect.right *= (float) original.getWidth();
                                fingerprintRect.bottom *= (float) original.getHeight();
                                Bitmap fingerprintBitmap = Bitmap.createBitmap(original, (int) fingerprintRect.left, (int) fingerprintRect.top, (int) fingerprintRect.width(), (int) fingerprintRect.height());

                                results.setFingerprintImage(fingerprintBitmap);
                                results.tokenFingerprintImage = null;
                            }
                        }
                    }
                }
                else if (mrzResult.getResultState() == Recognizer.Result.State.Uncertain) {
                    Log.i("<SelphID>", "MRZ not valid - Status: " + mrzResult.getResultState());
                }
            }
            if (baseResult instanceof Pdf417Recognizer.Result) {
                Pdf417Recognizer.Result pdf417Result = (Pdf417Recognizer.Result) baseResult;
                isO = oRecognizers.contains("<PDF417>");
                isR = rRecognizers.contains("<PDF417>");
                if ((!isO)&&(!isR)) mandatoryNumber++;
                if (pdf417Result.getResultState() == Recognizer.Result.State.Valid) {
                    if (isR)
                    {
                        this.exitProcessingImage();
                        return;
                    }
                    // Each array has room for ten parts, and the switch fills only the first few.
                    // The null slots that follow stop the joining loops below.
                    String[] address = new String[10];
                    String[] firstName = new String[10];
                    String[] lastName = new String[10];

                    Calendar rightNow = Calendar.getInstance();
                    // The current year is passed to parseDateWithDate as the reference year.
                    // Expiry dates get currentYear + 50 instead.
                    int currentYear = rightNow.get(Calendar.YEAR);

                    String pack;
                    if ((documentID != null)&&(!documentID.equals(""))&&(documentVersion != null)&&(!documentVersion.equals(""))) {
                        pack = documentID + "/" + documentVersion + "/" + documentSide + "/PDF417";
                    }
                    else
                    {
                        pack = documentSide + "/PDF417";
                    }

                    String pdfData = pdf417Result.getStringData();

                    // The raw PDF417 text is stored before decoding, so it is present even when
                    // decoding reports errors.
                    results.ocrResults.put(pack + "/PdfData", pdfData);


                    String allowOutOfBoundsStr = this.DM.getDocumentNode(pack + "/allow_out_of_bounds", true);
                    // Only the exact text "yes" turns this on. A null or any other value means
                    // off.
                    boolean allowOutOfBounds = (allowOutOfBoundsStr != null) && allowOutOfBoundsStr.equals("yes") ? true : false;

                    int Errors = 0;
                    String decode = this.DM.getDocumentNode(pack + "/decode", true);
                    // With no decode node, no fields are extracted. The read still counts as a
                    // result because Errors stays 0.
                    if (decode != null)
                    if (decode.startsWith("splitBy:")) {
                        String splitBy = decode.replace("splitBy:", "");
                        // The configuration writes a newline as the two characters backslash and
                        // n, so that text is turned into a real newline before splitting.
                        if (splitBy.equals("\\n"))
                            splitBy = "\n";

                        String[] codes = pdfData.split(Pattern.quote(splitBy));

                        // Data that splits into fewer than two parts counts as an error, so this
                        // PDF417 read does not count as a result.
                        if (codes.length < 2) {
                            Errors++;
                        }


                        ArrayList<String> infoFields = this.DM.getDocumentNodes(pack);
                        if (infoFields != null) {
                            for (String f : infoFields) {
                                String optionalStr = this.DM.getDocumentNode(pack + "/" + f + "/optional", true);
                                boolean optional = (optionalStr != null) && optionalStr.equals("yes") ? true : false;

                                String dataStr = this.DM.getDocumentNode(pack + "/" + f + "/data");
                                int data = this.getPDFDataPosition(dataStr, codes);

                                if ((codes.length > data)&&(data >= 0))
                                {
                                    String fData = codes[data];

                                    /* Operation */
                                    String op = this.DM.getDocumentNode(pack + "/" + f + "/op", true);
                                    if (op != null && op.contains("substring:")) {

                                        // "substring:N" keeps the text from index N onward. A
                                        // negative N counts back from the end, so "ABCDEF" with -2
                                        // starts at 4 and gives "EF". A value after the colon that
                                        // is not a number throws NumberFormatException.
                                        int substring = Integer.parseInt(op.replace("substring:", ""));

                                        if (substring < 0) substring = fData.length() + substring;

                                        fData = fData.substring(substring);

                                    }

                                    String[] parts;
                                    // Only the text before the first "|" in the field name selects
                                    // the case and the output key, so "Address1|x" is handled and
                                    // stored as "Address1".
                                    parts = f.split(Pattern.quote("|"));

                                    switch (parts[0]) {
                                        case "LastName1":
                                            lastName[0] = fData;
                                            break;
                                        case "LastName2":
                                            lastName[1] = fData;
                                            break;
                                        case "LastName3":
                                            lastName[2] = fData;
                                            break;
                                        case "FirstName1":
                                            firstName[0] = fData;
                                            break;
                                        case "FirstName2":
                                            firstName[1] = fData;
                                            break;
                                        case "FirstName3":
                                            firstName[2] = fData;
                                            break;
                                        case "Address1":
                                            address[0] = fData.trim();
                                            break;
                                        case "Address2":
                                            address[1] = fData.trim();
                                            break;
                                        case "Address3":
                                            address[2] = fData.trim();
                                            break;
                                        case "Address4":
                                            address[3] = fData.trim();
                                            break;
                                        case "Address5":
                                            address[4] = fData.trim();
                                            break;
                                        case "Gender":
                                            // Codes 1 and 2 become M and F. Any other value is
                                            // kept as read.
                                            if (fData.equals("1")) fData = "M";
                                            else if (fData.equals("2")) fData = "F";
                                            break;
                                        case "CuilCode":
                                            // CuilCode reads the DocumentNumber already stored
                                            // under this pack, so DocumentNumber must come earlier
                                            // in the field list. With fData "207" and
                                            // DocumentNumber "12345678" this stores
                                            // "20-12345678-7" under the plain key "Cuil", with no
                                            // pack prefix.
                                            String DocumentNumber = results.ocrResults.get(pack + "/DocumentNumber");
                                            if (fData.length() == 3) {
                                                String fDatacuil = fData.substring(0, 2) + "-" + DocumentNumber + "-" + fData.charAt(2);
                                                results.ocrResults.put("Cuil", fDatacuil);
                                            }
                                            break;
                                        case "DateOfBirth":
                                            fData = this.parseDateWithDate(fData, currentYear, documentID);

                                            break;
                                        case "DateOfExpiry":
                                            fData = this.parseDateWithDate(fData, currentYear + 50, documentID);
                                            break;
                                        case "DateOfIssue":
                                            fData = this.parseDateWithDate(fData, currentYear, documentID);
                                            break;
                                    }

                                    // Empty values are not stored. An existing value for the same
                                    // key is kept, so the first field that writes a key wins.
                                    fData = fData.trim();

                                    String nodePack = pack + "/" + parts[0];
                                    if (!fData.equals("")) {
                                        if (results.ocrResults.get(nodePack) == null)
                                            results.ocrResults.put(nodePack, fData.trim());
                                    }

                                }
                                else
                                {
                                    // An index outside the split parts counts as an error only for
                                    // a mandatory field when allow_out_of_bounds is off. Otherwise
                                    // it is just logged.
                                    if ((!allowOutOfBounds) && (!optional))
                                    {
                                        Log.e("<SelphID>", "Data for field '" + f + "' out of bounds. String split into " + codes.length + " parts. Indexing part " + data);
                                        Errors++;
                                    }
                                    else
                                        Log.v("<SelphID>", "Data for field '" + f + "' out of bounds. String split into " + codes.length + " parts. Indexing part " + data);
                                }
                            }
                        }
                    } else if (decode.equals("substring")) {
                        // Locate every value in the PdfData with the coords it has been told to find

                        ArrayList<String> infoFields = this.DM.getDocumentNodes(pack);
                        if (infoFields != null) {
                            for (String f : infoFields) {
                                int starts = Integer.parseInt(this.DM.getDocumentNode(pack + "/" + f + "/starts"));
                                int ends = Integer.parseInt(this.DM.getDocumentNode(pack + "/" + f + "/ends"));
                                starts = starts - 1;    // Arrays start in 0, but this app's configuration expects the string to start on 1
                                ends = ends - 1;        // Arrays start in 0, but this app's configuration expects the string to start on 1

                                // Positions are 1-based in the configuration, and substring()
                                // excludes the end index. So starts 3 and ends 6 become
                                // substring(2, 5), which picks the 3rd to 5th characters; the
                                // character at ends itself is not taken.
                                if (((starts >= 0) && (starts < pdfData.length())) &&
                                        ((ends >= 0) && (ends < pdfData.length()))) {
                                    String fData = pdfData.substring(starts, ends);

                                    String nodePack = pack + "/" + f;
                                    // In substring mode an existing value is overwritten, unlike
                                    // split mode where the first value is kept.
                                    results.ocrResults.put(nodePack, fData.trim());
                                }
                                else
                                {
                                    if (allowOutOfBounds) {
                                        Log.v("<SelphID>", "Indices out of bounds. Data length is " + pdfData.length() + ". Starts is " + starts + " and ends is " + ends);
                                    }
                                    else {
                                        Errors++;
                                        Log.e("<SelphID>", "Indices out of bounds. Data length is " + pdfData.length() + ". Starts is " + starts + " and ends is " + ends);
                                    }
                                }

                            }
                        }
                    }

                    // Address parts are joined with " - ", and empty parts are skipped. Joining
                    // stops at the first null, so if Address2 is missing, Address3 and later are
                    // dropped. For example, ["Main St", "", "Town", null] becomes "Main St -
                    // Town".
                    if (address[0] != null) {
                        String fdir = address[0];
                        int tot = 1;
                        while (address[tot] != null) {
                            if (!address[tot].equals("")) fdir = fdir + " - " + address[tot];
                            tot++;
                        }

                        results.ocrResults.put(pack + "/Address", fdir);
                    }

                    // First-name parts are joined with single spaces. Empty parts are skipped, and
                    // joining stops at the first null.
                    if (firstName[0] != null) {
                        String fflName = firstName[0];
                        String fSec = " ";
                        int tot = 1;
                        while (firstName[tot] != null) {
                            if (!firstName[tot].equals("")) fflName += fSec + firstName[tot];
                            tot++;
                        }

                        results.ocrResults.put(pack + "/FirstName", fflName.trim());
                    }

                    // Last-name parts are joined the same way as first names.
                    if (lastName[0] != null) {
                        String flName = lastName[0];
                        String fSecond = " ";
                        int total = 1;
                        while (lastName[total] != null) {
                            if (!lastName[total].equals("")) flName += fSecond + lastName[total];
                            total++;
                        }

                        results.ocrResults.put(pack + "/LastName", flName.trim());
                    }

                    if (Errors == 0) {
                        ++resultsNumber;
                        if (!isO)
                            mandatoryResultsNumber++;
                        recognizersWithResult = recognizersWithResult.replace("<Pdf417Recognizer>", "");
                        recognizersWithResult += "<Pdf417Recognizer>";
                        Log.d("<SelphID>", "- Pdf417Recognizer");
                    }
                }
            }
            if (baseResult instanceof BarcodeRecognizer.Result) {
                BarcodeRecognizer.Result barcodeResult = (BarcodeRecognizer.Result) baseResult;

                isO = oRecognizers.contains("<BARCODE>");
                isR = rRecognizers.contains("<BARCODE>");
                if ((!isO)&&(!isR)) mandatoryNumber++;

                if (barcodeResult.getResultState() == Recognizer.Result.State.Valid) {
                    if (isR)
                    {
                        this.exitProcessingImage();
                        return;
                    }

                    String pack;
                    if ((documentID != null)&&(!documentID.equals(""))&&(documentVersion != null)&&(!documentVersion.equals(""))) {
                        pack = documentID + "/" + documentVersion + "/" + documentSide + "/BARCODE";
                    }
                    else
                    {
                        pack = documentSide + "/BARCODE";
                    }

                    String BarcodeData = barcodeResult.getStringData();

                    results.ocrResults.put(pack + "/BarcodeData", BarcodeData);
                    results.ocrResults.put(pack + "/BarcodeType", barcodeResult.getBarcodeType().toString());

                    int Errors = 0;
                    String decode = this.DM.getDocumentNode(pack + "/decode", true);
                    if (decode != null)
                    if (decode.startsWith("splitBy:")) {
                        String splitBy = decode.replace("splitBy:", "");

                        // Barcode separators are used as written, with no newline translation as
                        // in the PDF417 path.
                        String[] codes = BarcodeData.split(Pattern.quote(splitBy));

                        ArrayList<String> infoFields = this.DM.getDocumentNodes(pack);
                        if (infoFields != null) {
                            for (String f : infoFields) {
                                // The barcode index is the configured number itself. Any index
                                // outside the parts is an error, because there is no optional or
                                // allow_out_of_bounds handling here.
                                int data = Integer.parseInt(this.DM.getDocumentNode(pack + "/" + f + "/data"));
                                if ((codes.length > data) && (data >= 0)) {
                                    String fData = codes[data];

                                    String nodePack = pack + "/" + f;
                                    results.ocrResults.put(nodePack, fData.trim());
                                } else {
                                    Errors++;
                                    Log.e("<SelphID>", "ERROR: Data of field '" + f + "' out of bounds. String split into " + codes.length + " parts. Indexing part " + data);
                                }
                            }
                        }
                    } else if (decode.equals("substring")) {
                        // Locate every value in the BarcodeData with the coords it has been told to find

                        ArrayList<String> infoFields = this.DM.getDocumentNodes(pack);
                        if (infoFields != null) {
                            for (String f : infoFields) {
                                int starts = Integer.parseInt(this.DM.getDocumentNode(pack + "/" + f + "/starts"));
                                int ends = Integer.parseInt(this.DM.getDocumentNode(pack + "/" + f + "/ends"));
                                starts = starts - 1;    // Arrays start in 0, but this app's configuration expects the string to start on 1
                                ends = ends - 1;        // Arrays start in 0, but this app's configuration expects the string to start on 1
                                String fData = BarcodeData.substring(starts, ends);

                                String nodePack = pack + "/" + f;
                                results.ocrResults.put(nodePack, fData.trim());
                            }
                        }
                    }

                    if (Errors == 0) {
                        ++resultsNumber;
                        if (!isO)
                            mandatoryResultsNumber++;
                        recognizersWithResult = recognizersWithResult.replace("<BarcodeRecognizer>", "");
                        recognizersWithResult += "<BarcodeRecognizer>";
                        Log.d("<SelphID>", "- BarcodeRecognizer");
                    }
                }
            }
            if (baseResult instanceof DetectorRecognizer.Result) {
                DetectorRecognizer.Result obtainedResult = (DetectorRecognizer.Result) baseResult;

                isO = oRecognizers.contains("<OCR>");
                isR = rRecognizers.contains("<OCR>");
                if ((!isO)&&(!isR)) mandatoryNumber++;
                // Unlike the other recognizers, the detector accepts any state except Empty,
                // including Uncertain.
                if (obtainedResult.getResultState() != Recognizer.Result.State.Empty) {
                    if (isR)
                    {
                        this.exitProcessingImage();
                        return;
                    }

                    ImageReturnProcessor fullDocumentProcessor = this.imageProcessors.get("FullDocument");
                    if (fullDocumentProcessor != null && fullDocumentProcessor.getResult().getResultState() == Processor.Result.State.Valid) {
                        Bitmap original = fullDocumentProcessor.getResult().getRawImage().convertToBitmap();
                        if ((original == null)||(original.getWidth() <= original.getHeight()))
                            Log.d("<SelphID>", "Wrong dimensions in Document Image");
                        else
                        {
                            this.imageFromCrop = fullDocumentProcessor.getResult().getRawImage();
                            documentFound = 1;
                        }
                    }

                    // Accepted when a document image was found or no full document crop is configured
                    boolean tmp = (documentFound == 0 && fullDocumentProcessor != null) ? false : true;

                    {
                        // The face processor is looked up in the order Face/0, Face/90, Face/180,
                        // Face/270, then plain Face. depth records the angle of the key that
                        // matched, and it is undone by rotating by -depth.
                        float depth = 0;
                        ImageReturnProcessor imageProcessor = this.imageProcessors.get("Face/0");
                        if (imageProcessor == null) {
                            imageProcessor = this.imageProcessors.get("Face/90");
                            depth = 90;
                        }

                        if (imageProcessor == null) {
                            imageProcessor = this.imageProcessors.get("Face/180");
                            depth = 180;
                        }

                        if (imageProcessor == null) {
                            imageProcessor = this.imageProcessors.get("Face/270");
                            depth = 270;
                        }

                        if (imageProcessor == null) {
                            imageProcessor = this.imageProcessors.get("Face");
                            depth = 0;
                        }

                        if (imageProcessor != null && imageProcessor.getResult().getResultState() == Processor.Result.State.Valid) {
                            Bitmap original = imageProcessor.getResult().getRawImage().convertToBitmap();
                            if (depth > 0) original = rotateBitmap(original, -depth);

                            // The face crop is doubled in size, so 150x200 becomes 300x400.
                            Bitmap croppedImage = Bitmap.createScaledBitmap(original, original.getWidth() * 2, original.getHeight() * 2, true);

                            results.setFaceImage(croppedImage);
                            results.tokenFaceImage = null;
                            Log.d("<SelphID>", "Face Image (" + croppedImage.getWidth() + "x" + croppedImage.getHeight() + ")");
                        }
                    }
                    {
                        ImageReturnProcessor imageProcessor = this.imageProcessors.get("Signature");
                        if (imageProcessor != null && imageProcessor.getResult().getResultState() == Processor.Result.State.Valid) {
                            Bitmap original = imageProcessor.getResult().getRawImage().convertToBitmap();

                            results.setSignatureImage(original);
                            results.tokenSignatureImage = null;
                        }
                    }
                    {
                        ImageReturnProcessor imageProcessor = this.imageProcessors.get("Fingerprint");
                        if (imageProcessor != null && imageProcessor.getResult().getResultState() == Processor.Result.State.Valid) {
                            Bitmap original = imageProcessor.getResult().getRawImage().convertToBitmap();

                            results.setFingerprintImage(original);
                            results.tokenFingerprintImage = null;
                        }
                    }

                    // The detector counts as a result only when a document image was found or no
                    // FullDocument processor is configured.
                    if (tmp) {
                        ++resultsNumber;
                        if (!isO)
                            mandatoryResultsNumber++;
                        recognizersWithResult = recognizersWithResult.replace("<DetectorRecognizer>", "");
                        recognizersWithResult += "<DetectorRecognizer>";
                        Log.d("<SelphID>", "- DetectorRecognizer");
                        detectorOk = true;
                    }
                }
                // Any detector result, whatever its state, sends the final decision to the
                // detector branch instead of the document branch.
                detectorFound = 1;
            }
            // Custom Recognizers

            int c = checkCustomRecognizers(baseResult, results);
            resultsNumber += c;
            mandatoryResultsNumber += c;
        }
        boolean resultsParsedEnough = resultsNumber >= recognizers.size();
        boolean resultsMandatoriesParsedEnough = mandatoryResultsNumber >= mandatoryNumber;
        String output = tryCaptureTime + "ms: " + resultsNumber + "/" + recognizers.size() + " recognizers returned data" + ((resultsNumber > 0 && resultsMandatoriesParsedEnough) ? " (All mandatory)" : "");

        Log.d("<SelphID>", output);

        // When numCaptures is 1, at least 2000 ms must pass since the first capture before any
        // decision, unless testing is set.
        long minMsTime = 0;
        if (numCaptures == 1)
            minMsTime = 2000;

        // Once any recognizer returned data, only the mandatory ones have to succeed. For example,
        // with 3 recognizers where one is optional, 2 mandatory results are enough even though 2 <
        // 3.
        if (resultsNumber > 0 && tryValidCaptureTime >= 0)
                resultsParsedEnough = resultsMandatoriesParsedEnough;

        if ((tryCaptureTime >= minMsTime)||this.testing)
        {
            //   DETECTOR
            if (detectorFound != 0) {
                // The detector succeeds when enough results are in. In SMGeneric mode it also
                // succeeds once 1000 ms have passed since the first valid capture, if the detector
                // itself returned data.
                if ((detectorOk && resultsParsedEnough) || (detectorOk && (this.scanMode == WidgetSelphIDScanMode.SMGeneric) && tryValidCaptureTime >= 1000)) {
                    Log.d("<SelphID>", "DETECTED: " + documentID + "/" + documentVersion + "/" + documentSide);
                    // The captured document type is resolved only once, except in testing mode
                    // where it is refreshed on every success.
                    if ((this.results.documentCaptured == null)||(this.testing))
                        this.results.documentCaptured = this.getDocumentCaptured(documentID, documentVersion);
                    updateFullDocumentImage(getBestDocumentImage(this.imageFromBlinkID, this.imageFromDocumentFace,this.imageFromCrop, this.imageFromMrtd), documentSide, results, true);

                    // document_processed is set before the message is sent, so any later frame is
                    // rejected at the top of this method.
                    this.document_processed = true;
                    this.setCaptureStatus(2, documentSide);
                    graph.sendMessage(this.getContext(), "DocumentCaptured" + (this.applyMachineLearningAfterCapture ? "ForML" : ""));
                    this.exitProcessingImageSuccessfully();
                    return;
                }
                else {
                    // Tags are cleared on a failed decision so they do not carry over into the
                    // next frame.
                    recognizersWithResult = "";
                }
            }
            else
            //   DOCUMENT
            {
                // documentDetected is false only in SMGeneric mode for types other than passport
                // and credit card. Those scans fall back to the image-only paths below after 1000
                // ms.
                boolean documentDetected = !((this.scanMode == WidgetSelphIDScanMode.SMGeneric)&&(this.scanType != WidgetSelphIDDocumentType.DTPassport)&&(this.scanType != WidgetSelphIDDocumentType.DTCreditCard));
                if (documentDetected && resultsParsedEnough) {
                    Log.d("<SelphID>", "DETECTED: " + documentID + "/" + documentVersion + "/" + documentSide);
                    if ((this.results.documentCaptured == null)||(this.testing))
                        this.results.documentCaptured = this.getDocumentCaptured(documentID, documentVersion);
                    updateFullDocumentImage(getBestDocumentImage(this.imageFromBlinkID, this.imageFromDocumentFace,this.imageFromCrop, this.imageFromMrtd), documentSide, results, true);

                    this.document_processed = true;
                    this.setCaptureStatus(2, documentSide);
                    graph.sendMessage(this.getContext(), "DocumentCaptured" + (this.applyMachineLearningAfterCapture ? "ForML" : ""));
                    this.exitProcessingImageSuccessfully();
                    return;
                }
                else
                if (!documentDetected && tryValidCaptureTime >= 1000) {
                    if (documentFound != 0) {
                        Log.d("<SelphID>", "DETECTED: " + documentID + "/" + documentVersion + "/" + documentSide);
                        if ((this.results.documentCaptured == null)||(this.testing))
                            this.results.documentCaptured = this.getDocumentCaptured(documentID, documentVersion);
                        updateFullDocumentImage(getBestDocumentImage(this.imageFromBlinkID, this.imageFromDocumentFace,this.imageFromCrop, this.imageFromMrtd), documentSide, results, true);

                        this.document_processed = true;
                        this.setCaptureStatus(2, documentSide);
                        graph.sendMessage(this.getContext(), "DocumentCaptured" + (this.applyMachineLearningAfterCapture ? "ForML" : ""));
                        this.exitProcessingImageSuccessfully();
                        return;
                    }
                    if (this.imageProcessors != null) {
                        ImageReturnProcessor fullImageRecognizer = this.imageProcessors.get("FullDocument");
                        if (fullImageRecognizer != null && fullImageRecognizer.getResult().getResultState() == Processor.Result.State.Valid) {
                            Log.d("<SelphID>", "DETECTED: " + documentID + "/" + documentVersion + "/" + documentSide);
                            if ((this.results.documentCaptured == null)||(this.testing))
                                this.results.documentCaptured = this.getDocumentCaptured(documentID, documentVersion);
                            updateFullDocumentImage(getBestDocumentImage(this.imageFromBlinkID, this.imageFromDocumentFace,this.imageFromCrop, this.imageFromMrtd), documentSide, results, true);

                            this.document_processed = true;
                            this.setCaptureStatus(2, documentSide);
                            graph.sendMessage(this.getContext(), "DocumentCaptured" + (this.applyMachineLearningAfterCapture ? "ForML" : ""));
                            this.exitProcessingImageSuccessfully();
                            return;
                        }
                    }
                }
                else {
                    recognizersWithResult = "";
                }
            }
        }

        // Every path that ends without a capture, including frames still waiting for minMsTime,
        // releases processing here.
        this.exitProcessingImage();
    }

}
