package com.zaldedor.fphiselphidwidgetcore;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import com.microblink.directApi.DirectApiErrorListener;
import com.microblink.directApi.RecognizerRunner;
import com.microblink.entities.detectors.quad.document.DocumentDetector;
import com.microblink.entities.detectors.quad.document.DocumentSpecification;
import com.microblink.entities.detectors.quad.document.DocumentSpecificationPreset;
import com.microblink.entities.processors.imageReturn.ImageReturnProcessor;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.entities.recognizers.blinkbarcode.barcode.BarcodeRecognizer;
import com.microblink.entities.recognizers.blinkbarcode.pdf417.Pdf417Recognizer;
import com.microblink.entities.recognizers.blinkid.documentface.DocumentFaceDetectorType;
import com.microblink.entities.recognizers.blinkid.documentface.DocumentFaceRecognizer;
import com.microblink.entities.recognizers.blinkid.mrtd.MrtdRecognizer;
import com.microblink.entities.recognizers.detector.DetectorRecognizer;
import com.microblink.entities.recognizers.templating.ProcessorGroup;
import com.microblink.entities.recognizers.templating.TemplatingClass;
import com.microblink.entities.recognizers.templating.dewarpPolicies.DPIBasedDewarpPolicy;
import com.microblink.geometry.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph {
    String                                                  documentID;
    String                                                  documentVersion;
    String                                                  documentSide;
    private boolean                                         applyMachineLearningAfterCapture = false;
    private HashMap<String, String>                         optionalRecognizers = new HashMap<String, String>();
    private HashMap<String, String>                         rejectorRecognizers = new HashMap<String, String>();
    private WidgetDocumentManager                           DM;
    ArrayList<Recognizer>                                   recognizers = null;
    RecognizerBundle                                        recognizerBundle = null;
    HashMap<String, ImageReturnProcessor>                   imageProcessors = null;
    HashMap<String, RectF>                                  imageCropsFACE = null;
    HashMap<String, RectF>                                  imageCropsMRZ = null;
    HashMap<String, ArrayList<Recognizer>>                  recognizersDictionary = null;
    HashMap<String, RecognizerBundle>                       recognizerBundleDictionary = null;
    HashMap<String, HashMap<String, ImageReturnProcessor>>  imageProcessorsDictionary = null;
    HashMap<String, HashMap<String, RectF>>                 imageCropsFACEDictionary = null;
    HashMap<String, HashMap<String, RectF>>                 imageCropsMRZDictionary = null;

    /**
     * Builds one recognizer per supported node under the side key. It records per-side processors,
     * crops, recognizers and bundle, and returns the shared runner initialized with that bundle,
     * or null if nothing was configured or the runner could not be obtained.
     */
    public RecognizerRunner configureRecognizerRunner(String documentID, String documentVersion, String documentSide) {
        ArrayList<Recognizer> recognizers = new ArrayList<>();

        // Keys are slash-joined paths into the document description. For example, ID "X", version
        // "2" and side "front" give "X/2/front" and "X/2".
        String documentSideKey = documentID + "/" + documentVersion + "/" + documentSide;
        String documentVersionKey = documentID + "/" + documentVersion;
        // The document type is read at version level, so every side of a version shares it. A
        // missing type node makes the later switch on it throw NullPointerException.
        String documentTypeDocument = DM.getDocumentNode(documentVersionKey + "/type");

        // These fields are set before anything is validated, so they name the last requested side
        // even when this method returns null.
        this.documentID = documentID;
        this.documentVersion = documentVersion;
        this.documentSide = documentSide;

        // Both marker strings for this side are reset on every call, so configuring the same side
        // again does not append its names twice.
        optionalRecognizers.put(documentSideKey, "");
        rejectorRecognizers.put(documentSideKey, "");

        ArrayList<String> recognizerNodes = DM.getDocumentNodes(documentSideKey);
        if (recognizerNodes != null) {
            for (String recognizerNode : recognizerNodes) {
                String nodeOptional = DM.getDocumentNode(documentSideKey + "/" + recognizerNode + "/optional", true);
                boolean optional = (nodeOptional != null && nodeOptional.equals("yes"));
                if (optional) {
                    // Names are wrapped in angle brackets and concatenated. For example, optional
                    // MRZ and FACE nodes give "<MRZ><FACE>".
                    String optionalRecognizersOnDocumentSide = optionalRecognizers.get(documentSideKey) + "<" + recognizerNode + ">";
                    optionalRecognizers.put(documentSideKey, optionalRecognizersOnDocumentSide);
                }
                String nodeRejector = DM.getDocumentNode(documentSideKey + "/" + recognizerNode + "/rejector", true);
                boolean rejector = (nodeRejector != null && nodeRejector.equals("yes"));
                if (rejector) {
                    // The rejector list is built the same way and uses the same bracketed format.
                    String optionalRecognizersOnDocumentSide = rejectorRecognizers.get(documentSideKey) + "<" + recognizerNode + ">";
                    rejectorRecognizers.put(documentSideKey, optionalRecognizersOnDocumentSide);
                }

                // Only UnsatisfiedLinkError is caught here: a recognizer whose native code is
                // unavailable is reported as FeatureNotSupported and skipped. AssertionError,
                // NumberFormatException and NullPointerException from the node data still abort
                // the whole configuration.
                try {
                    switch (recognizerNode) {

                        case "OCR": {
                            HashMap<String, ImageReturnProcessor> processors = new HashMap<>();
                            ArrayList<ProcessorGroup> classificationProcesorGroups = new ArrayList<>();
                            ArrayList<ProcessorGroup> nonClassificationProcesorGroups = new ArrayList<>();

                            ArrayList<String> fieldsOCR = DM.getDocumentNodes(documentSideKey + "/" + "OCR");
                            if (fieldsOCR != null) {
                                for (String fieldOCR : fieldsOCR) {
                                    String fieldOCRKey = documentSideKey + "/OCR/" + fieldOCR;
                                    String tag = DM.getDocumentNode(fieldOCRKey + "/tag");

                                    // Every OCR entry must have a tag. A null tag throws
                                    // NullPointerException in this switch.
                                    switch (tag) {
                                        case "field":
                                            // A "field" entry aborts the whole configuration,
                                            // because AssertionError is not caught below.
                                            throw new AssertionError("fields in OCR Recognizer not supported");

                                        case "region":
                                            // All four coordinates must be present and parse as
                                            // floats. A missing node throws NullPointerException
                                            // and a malformed one throws NumberFormatException,
                                            // and neither is caught.
                                            float x = Float.parseFloat(DM.getDocumentNode(fieldOCRKey + "/x"));
                                            float y = Float.parseFloat(DM.getDocumentNode(fieldOCRKey + "/y"));
                                            float w = Float.parseFloat(DM.getDocumentNode(fieldOCRKey + "/w"));
                                            float h = Float.parseFloat(DM.getDocumentNode(fieldOCRKey + "/h"));

                                            ImageReturnProcessor iOCR = new ImageReturnProcessor();

                                            String rotation = DM.getDocumentNode(fieldOCRKey + "/r", true);

                                            // The processor key is the field name, with "/" and
                                            // the rotation appended when an "r" node exists. For
                                            // example, field "Photo" with rotation "90" gives
                                            // "Photo/90".
                                            String processorsKeyName = fieldOCR + ((rotation != null) ? "/" + rotation : "");
                                            processors.put(processorsKeyName, iOCR);

                                            fieldOCR.equals("Face");
                                            // Every region becomes a classification group, so the
                                            // non-classification array passed below is always
                                            // empty. Rectangle takes width and height directly,
                                            // unlike the RectF crops built for MRZ and FACE.
                                            classificationProcesorGroups
                                                    .add(new ProcessorGroup(
                                                                    new Rectangle(x,y,w,h),
                                                                    new DPIBasedDewarpPolicy(400),
                                                                    iOCR));
                                            break;

                                        default:
                                            Log.e("<SelphID>", "ERROR: Unrecognized TAG '" + tag + "'");
                                    }
                                }
                            }


                            // imageProcessorsDictionary must already exist. Only
                            // recognizersDictionary and recognizerBundleDictionary are created
                            // lazily in this method.
                            imageProcessors = processors;
                            imageProcessorsDictionary.put(documentSideKey, processors);

                            TemplatingClass templatingClass = new TemplatingClass();
                            templatingClass.setClassificationProcessorGroups(classificationProcesorGroups.toArray(new ProcessorGroup[classificationProcesorGroups.size()]));
                            templatingClass.setNonClassificationProcessorGroups(nonClassificationProcesorGroups.toArray(new ProcessorGroup[nonClassificationProcesorGroups.size()]));

                            DocumentDetector documentDetector = null;
                            // Any type other than TD1 or TD2 falls back to the ID1 card preset and
                            // sends an AutoConfigure event naming TD1.
                            switch (documentTypeDocument) {
                                case "TD1":
                                    documentDetector = new DocumentDetector(DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID1_CARD));
                                    break;
                                case "TD2":
                                    documentDetector = new DocumentDetector(DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID2_CARD));
                                    break;
                                default:
                                    sendEvent("AutoConfigure", "TD1");
                                    Log.e("<SelphID>", "ERROR: TypeDocument specification '" + documentTypeDocument + "' not handled (Using default)");
                                    documentDetector = new DocumentDetector(DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID1_CARD));
                                    break;
                            }

                            DetectorRecognizer detectorRecognizer = new DetectorRecognizer(documentDetector);
                            detectorRecognizer.setTemplatingClasses(templatingClass);
                            detectorRecognizer.setAllowFlippedRecognition(true);
                            recognizers.add(detectorRecognizer);
                            Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            break;
                        }

                        case "ML":
                        case "ML-90":
                        case "ML-180":
                        case "ML-270":
                        case "ML-KR": {
                            // ML nodes never add a recognizer to the list. They only load
                            // instructions, and only when applyMachineLearningAfterCapture is set;
                            // otherwise they are reported as FeatureNotSupported.
                            if (applyMachineLearningAfterCapture) {
                                loadMLInstructions(documentSideKey + "/" + recognizerNode);
                                Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            } else {
                                sendEvent("FeatureNotSupported", recognizerNode);
                                Log.w("<SelphID>", documentSideKey + "/" + recognizerNode + " NOT supported");
                            }
                            break;
                        }

                        case "MRZ": {
                            String allowSpecias = DM.getDocumentNode(documentSideKey + "/" + recognizerNode + "/allow_special_chars", true);
                            // Only the exact string "true" enables special characters. A missing
                            // node or any other value disables them.
                            boolean allowSpeciasResult = (allowSpecias != null && allowSpecias.equals("true")) ? true : false;
                            MrtdRecognizer recognizer = new MrtdRecognizer();
                            // Unparsed and unverified MRZ results are still returned rather than
                            // discarded.
                            recognizer.setAllowUnparsedResults(true);
                            recognizer.setAllowUnverifiedResults(true);
                            recognizer.setAllowSpecialCharacters(allowSpeciasResult);
                            recognizer.setReturnFullDocumentImage(true);
                            recognizer.setFullDocumentImageDpi(400);
                            recognizers.add(recognizer);

                            HashMap<String, RectF> sectionsMRZ = new HashMap<String, RectF>();

                            ArrayList<String> fieldsMRZ = DM.getDocumentNodes(documentSideKey + "/" + "MRZ");
                            if (fieldsMRZ != null) {
                                for (String fieldMRZ : fieldsMRZ) {
                                    String fieldMRZKey = documentSideKey + "/MRZ/" + fieldMRZ;

                                    String tag = DM.getDocumentNode(fieldMRZKey + "/tag");
                                    // Entries whose tag is not "region" are ignored here, unlike
                                    // in OCR. A missing tag still throws NullPointerException.
                                    if (tag.equals("region")) {
                                        float x = Float.parseFloat(DM.getDocumentNode(fieldMRZKey + "/x"));
                                        float y = Float.parseFloat(DM.getDocumentNode(fieldMRZKey + "/y"));
                                        float w = Float.parseFloat(DM.getDocumentNode(fieldMRZKey + "/w"));
                                        float h = Float.parseFloat(DM.getDocumentNode(fieldMRZKey + "/h"));

                                        // RectF takes right and bottom, not width and height. For
                                        // example, x=0.1, y=0.6, w=0.8, h=0.3 gives RectF(0.1,
                                        // 0.6, 0.9, 0.9).
                                        sectionsMRZ.put(fieldMRZ, new RectF(x, y, x + w, y + h));
                                    }
                                }
                            }

                            // imageCropsMRZDictionary must already exist when an MRZ node is
                            // configured.
                            imageCropsMRZ = sectionsMRZ;
                            imageCropsMRZDictionary.put(documentSideKey, sectionsMRZ);
                            Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            break;
                        }

                        case "FACE": {
                            DocumentFaceRecognizer recognizer = new DocumentFaceRecognizer();
                            recognizer.setReturnFullDocumentImage(true);
                            recognizer.setFullDocumentImageDpi(400);
                            recognizer.setReturnFaceImage(true);
                            recognizer.setFaceImageDpi(400);

                            switch (documentTypeDocument) {
                                case "TD1":
                                    recognizer.setDetectorType(DocumentFaceDetectorType.IDENTITY_CARD_TD1);
                                    break;
                                case "TD2":
                                    recognizer.setDetectorType(DocumentFaceDetectorType.IDENTITY_CARD_TD2);
                                    break;
                                default:
                                    sendEvent("AutoConfigure", "TD1");
                                    Log.e("<SelphID>", "ERROR: TypeDocument specification '" + documentTypeDocument + "' not handled (Using default)");
                                    recognizer.setDetectorType(DocumentFaceDetectorType.IDENTITY_CARD_TD1);
                                    break;
                            }

                            recognizers.add(recognizer);

                            HashMap<String, RectF> sectionsFACE = new HashMap<String, RectF>();

                            ArrayList<String> fieldsFACE = DM.getDocumentNodes(documentSideKey + "/" + "FACE");
                            if (fieldsFACE != null) {
                                for (String fieldFACE : fieldsFACE) {
                                    String fieldFACEKey = documentSideKey + "/FACE/" + fieldFACE;

                                    String tag = DM.getDocumentNode(fieldFACEKey + "/tag");
                                    if (tag.equals("region")) {
                                        float x = Float.parseFloat(DM.getDocumentNode(fieldFACEKey + "/x"));
                                        float y = Float.parseFloat(DM.getDocumentNode(fieldFACEKey + "/y"));
                                        float w = Float.parseFloat(DM.getDocumentNode(fieldFACEKey + "/w"));
                                        float h = Float.parseFloat(DM.getDocumentNode(fieldFACEKey + "/h"));

                                        sectionsFACE.put(fieldFACE, new RectF(x, y, x + w, y + h));
                                    }
                                }
                            }

                            // imageCropsFACEDictionary must already exist when a FACE node is
                            // configured.
                            imageCropsFACE = sectionsFACE;
                            imageCropsFACEDictionary.put(documentSideKey, sectionsFACE);
                            Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            break;
                        }

                        case "BARCODE": {
                            String types = DM.getDocumentNode(documentSideKey + "/" + recognizerNode + "/types", true);

                            // Without a types node, all five supported symbologies are enabled.
                            if (types == null) {
                                types = "QRCODE,EAN8,EAN13,CODE39,CODE128";
                            }

                            BarcodeRecognizer recognizer = new BarcodeRecognizer();
                            // Each symbology is enabled by substring match, so the separator
                            // between names does not matter. For example, "QRCODE;EAN13" enables
                            // only QR and EAN-13.
                            recognizer.setScanQrCode(types.contains("QRCODE"));
                            recognizer.setScanEan8(types.contains("EAN8"));
                            recognizer.setScanEan13(types.contains("EAN13"));
                            recognizer.setScanCode39(types.contains("CODE39"));
                            recognizer.setScanCode128(types.contains("CODE128"));
                            // PDF417 is left to its own node and recognizer, so it is not scanned
                            // here.
                            recognizer.setScanPdf417(false);
                            recognizers.add(recognizer);
                            Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            break;
                        }

                        case "PDF417": {
                            Pdf417Recognizer recognizer = new Pdf417Recognizer();
                            recognizer.setNullQuietZoneAllowed(true);
                            recognizer.setScanUncertain(false);
                            recognizer.setScanInverse(false);
                            recognizers.add(recognizer);
                            Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            break;
                        }

                        // An unknown node name aborts the whole configuration, because
                        // AssertionError is not caught below.
                        default:
                            Log.e("<SelphID>", documentSideKey + "/" + recognizerNode + " NOT IMPLEMENTED");
                            throw new AssertionError();
                    }
                } catch (UnsatisfiedLinkError e) {
                    sendEvent("FeatureNotSupported", recognizerNode);
                    Log.w("<SelphID>", documentSideKey + "/" + recognizerNode + " NOT supported");
                }
            }
        }

        // A side whose nodes produced no recognizer, for example only ML nodes or only unsupported
        // ones, returns null. The recognizers and recognizerBundle fields and both dictionaries
        // then keep their previous contents.
        if (recognizers.size() == 0) {
            return null;
        }

        RecognizerBundle recognizerBundle = new RecognizerBundle(recognizers.toArray(new Recognizer[recognizers.size()]));
        // This lets several recognizers in the bundle, such as MRZ and FACE, each report a result
        // from the same frame.
        recognizerBundle.setAllowMultipleScanResultsOnSingleImage(true);
        recognizerBundle.setFrameQualityEstimationMode(RecognizerBundle.FrameQualityEstimationMode.ALWAYS_ON);

        this.recognizers = recognizers;
        this.recognizerBundle = recognizerBundle;

        if (recognizersDictionary == null) {
            recognizersDictionary = new HashMap<>();
        }

        if (recognizerBundleDictionary == null) {
            recognizerBundleDictionary = new HashMap<>();
        }

        // The dictionaries keep one entry per side key, so reconfiguring a side replaces its
        // earlier recognizers and bundle.
        recognizersDictionary.put(documentSideKey, recognizers);
        recognizerBundleDictionary.put(documentSideKey, recognizerBundle);

        RecognizerRunner recognizerRunner;
        try {
            // If the singleton cannot be obtained, an error is raised and null is returned. By
            // then the recognizers and bundle for this side are already stored.
            recognizerRunner = RecognizerRunner.getSingletonInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throwError(WidgetExceptionType.UnexpectedCaptureError, e.getMessage());
            return null;
        }

        // The runner is a process-wide singleton that may still hold the bundle of a previously
        // configured side, so it is terminated before being initialized with this side's bundle.
        recognizerRunner.terminate();
        // Initialization errors arrive through this listener, not as exceptions, so the runner is
        // returned even if initialization later reports a failure.
        recognizerRunner.initialize(getContext(), recognizerBundle, new DirectApiErrorListener() {
            @Override
            public void onRecognizerError(Throwable t) {
                Log.e("<SelphID>", "ERROR: Failed to initialize recognizer.");
                throwError(WidgetExceptionType.UnexpectedCaptureError, t.getMessage());
            }
        });

        return recognizerRunner;
    }

}
