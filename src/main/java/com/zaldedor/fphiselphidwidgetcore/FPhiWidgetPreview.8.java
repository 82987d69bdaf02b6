package com.zaldedor.fphiselphidwidgetcore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.zaldedor.fphiselphidandroidlib.FPBSelphIDDocumentRawData;
import com.microblink.MicroblinkSDK;
import com.microblink.directApi.RecognizerRunner;
import com.microblink.entities.processors.imageReturn.ImageReturnProcessor;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.licence.exception.InvalidLicenceKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener,
        FPhiWidgetGraph.IFPhiWidgetGraph {
    
    protected WidgetPreviewListener listener = null;

    private WidgetDocumentManager DM;

    private Camera camera;
    private MediaPlayer mediaPlayer;
    private FPhiSurface fphiSurface;
    private String state = "";
    private String statePrev = "";
    private boolean stateChanging = false;

    private WidgetResourceManager RM;

    List<HashMap<String, Object>> elements = null;

    private String resourceParent;
    FPhiWidgetDrawerC.FPhiWidgetDrawerAbstract drawer;
    FPhiWidgetGraph graph = null;
    private volatile boolean processing_new_state = false;
    private int cameraId;
    private boolean cameraPreviewing = false;
    private boolean cameraReleased = false;

    private long actualTime;
    int stateFrameCounter;
    long stateTime;

    // Test
    private HashMap<String, Float> substitutionCosts = null;
    private boolean testing = false;
    private int numTests = 0;
    private volatile int numTestsDone = 0;
    private Bitmap testImage;
    private boolean debug = false;

    // Tutorial
    boolean tutorialOnly = false;
    boolean infoTutorial = false;
    String tokenPreviousCaptureData = "";
    boolean bypass = false;

    // Capture
    boolean wizardMode = true;
    boolean showAfterCapture = false;
    float captureTimeout = 15.0f; // Timeout for capturing document
    boolean oneSideCaptured = false;
    int nextRunnerToProcess = 0;

    private boolean applyMachineLearningAfterCapture = false;
    private long firstCaptureTime = 0;
    private long firstValidCaptureTime = 0;
    private long startCapture = 0;
    private int numCaptures = 0;

    private volatile int captureProgress = 0;
    private String captureError = "";

    Bitmap lastDocumentImage = null;
    Bitmap documentFrontImage = null;
    Bitmap faceImage = null;
    Bitmap documentBackImage = null;

    String[] tagsCustom = null;

    // Tokenizing
    FPBSelphIDDocumentRawData tokenizer = new FPBSelphIDDocumentRawData();
    private volatile boolean tokenizingFinished = false;

    private long lastErrorShownTime = 0;

    // Scanner
    WidgetSelphIDScanMode scanMode;//SMGeneric or SMSpecific or SMSearch.
    WidgetSelphIDDocumentType scanType;//DTIDCard or DTDriversLicense or DTPassport or DTForeignCard or DTCreditCard or DTCustom
    WidgetSelphIDDocumentSide scanSide;//DSFront or DSBack
    String specificData;//value if is specified
    String documentID;//if doc is detected
    String documentVersion;//if doc is detected
    String documentSide;

    String license;

    WidgetSelphIDResult results = new WidgetSelphIDResult();

    private String recognizersWithResult = "";
    private String disallowedRecognizers = "";

    private HashMap<String, FPhiSelphIDOCRTextInfo> ocrResultsBB = new HashMap<>();
    private HashMap<String, Integer> maskedFields;

    Semaphore lockProcessing;
    Semaphore lockML;

    private volatile boolean processing_image = false;
    private volatile boolean document_processed = false;
    private volatile boolean threadExtractingMustFinish = false;

    volatile int MLSuccessCaptures;
    volatile int MLFailedCaptures;

    public boolean cameraPermissionAccepted = false;

    RecognizerRunner recognizerRunner = null;
    HashMap<String, RecognizerRunner> recognizerRunners = null;
    HashMap<String, ArrayList<Recognizer>> recognizersDictionary = null;
    HashMap<String, RecognizerBundle> recognizerBundleDictionary = null;

    // OCR
    HashMap<String, HashMap<String, ImageReturnProcessor>> imageProcessorsDictionary = null;
    HashMap<String, HashMap<String, RectF>> imageCropsFACEDictionary = null;
    HashMap<String, HashMap<String, RectF>> imageCropsMRZDictionary = null;
    private FPhiSelphIDOCRVM vm;

    @Override
    public void newState(String newState) {
        processing_new_state = true;

        actualTime = System.currentTimeMillis();
        stateFrameCounter = 0;
        statePrev = state;
        state = newState;
        stateChanging = true;
        stateTime = System.currentTimeMillis();
        resourceParent = null;
        if (drawer != null) {
            resourceParent = drawer.getViewNameFromState(newState);
        }
        elements = null;
        if (resourceParent != null) {
            elements = RM.getElements(resourceParent);
            startVideos(getContext());
        }
        switch (newState) {
            case "UCNothing": {
                sendEvent("StateChange", newState);
                lockProcessing = new Semaphore(1);
                lockML = new Semaphore(1);
                MLSuccessCaptures = 0;
                MLFailedCaptures = 0;

                // TEST CONFIGURATION -----------------------------
                if ((testImage = WidgetPersistentData.getInstance().getTestingImage()) != 
                        null) {
                    testing =  true;
                    numTestsDone = 0;
                }
                ((Activity)getContext()).getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
                String country = getCountryFromSpecificData(specificData);
                initializeSubstitutionCosts(country);

                recognizersDictionary = new HashMap<>();
                recognizerBundleDictionary = new HashMap<>();
                imageProcessorsDictionary = new HashMap<>();
                imageCropsFACEDictionary = new HashMap<>();
                imageCropsMRZDictionary = new HashMap<>();

                String applicationId = getContext().getApplicationContext().getPackageName();
                
                // Tokenize license
                license = getConfiguration().getLicense();
                if (license == null)
                {
                    String message = "License content not found";
                    sendEvent("LicenseError", "License content not found");
                    Log.e("<SelphID>", "ERROR: " + message);
                    throwError(WidgetExceptionType.ExtractionLicenseError, message);
                    return;
                }

                if(license.startsWith(applicationId))
                {
                    license = license.substring(applicationId.length(), license.length());
                    bypass = true;
                }

                int resultCode = tokenizer.setLicense(license, getContext());
                if (resultCode != 0)
                {
                    String message;
                    switch (resultCode) {
                        case 1:
                            message = "License not parsed properly";
                            break;
                        case 2:
                            message = "License package name mismatch (" + getContext().getPackageName() + ")";
                            break;
                        case 3:
                            message = "License expired";
                            break;
                        case -1:
                            message = "License content not valid";
                            break;
                        default:
                            message = "Unknown";
                            break;
                    }
                    sendEvent("LicenseError", message);
                    Log.e("<SelphID>", "ERROR: (" + resultCode + ") - " + message);
                    throwError(WidgetExceptionType.ExtractionLicenseError, message);
                    return;
                }

                String licenseString = tokenizer.getLicenseDocument();
                MicroblinkSDK.setShowTrialLicenseWarning(false);
                try {
                    MicroblinkSDK.setLicenseKey(licenseString, getContext());
                } catch (InvalidLicenceKeyException e) {
                    sendEvent("LicenseError", e.getMessage());
                    Log.e("<SelphID>", "ERROR: " + e.getMessage());
                    throwError(WidgetExceptionType.ExtractionLicenseError, e.getMessage());
                    return;
                }

                oneSideCaptured = false;
                nextRunnerToProcess = 0;
                numCaptures = 0;
                applyMachineLearningAfterCapture = FPhiWidgetML.isSupported(getContext());

                // Autoconfiguration
                String modelsDir = getConfiguration().getDocumentModels();
                if(modelsDir != null && !modelsDir.equals("") && !DM.isInitedByString()) {
                    Log.w("<SelphID>", "Warning: Models from string not loaded. " +
                            "Using models from bundle!");
                    sendEvent("AutoConfigure", "ModelsFromBundle");
                }
                
                captureTimeout = 15.0f;
                WidgetTimeout timeout = getConfiguration().getTimeout();

                switch (timeout) {
                    case Short:
                        captureTimeout = 15.0f;
                        break;
                    case Medium:
                        captureTimeout = 20.0f;
                        break;
                    case Long:
                        captureTimeout = 25.0f;
                        break;
                    default:
                        throwError(WidgetExceptionType.BadConfiguration, "Invalid timeout");
                        return;
                }

                lastErrorShownTime = 0;

                // Manager PXM
                String pxml = getConfiguration().getViewsContent();
                if (pxml != null && !pxml.isEmpty()) {
                    RM.readWidgetXMLinDOM(pxml);
                }
                String xmlTranslations =  getConfiguration().getTranslationsContent();
                if (xmlTranslations != null && !xmlTranslations.isEmpty()) {
                    RM.readLocalizedStringsInDOM(xmlTranslations);
                }

                ocrResultsBB = new HashMap<>();

                RM.setWidgetInfoParam("DocumentType", getPresetType(scanType).toUpperCase());

                sendEvent("System", getDeviceInfo());
                sendEvent("Version", WidgetSelphIDConfiguration.getWidgetVersion());

                logVersion();
                logDocumentType();
                logDocumentSide();
                logScanMode();
                logSpecificData();
            }
                break;
            case "UCCapture": {
                if (tutorialOnly) {
                    graph.sendMessage(getContext(), "FinishAfterTutorial");
                    return;
                } else if (infoTutorial) {
                    graph.sendMessage(getContext(), "InfoTutorial");
                    return;
                }

                if (oneSideCaptured) {
                    numCaptures = 0;
                }

                String captureSide;

                if (scanSide == WidgetSelphIDDocumentSide.DSFront) {
                    captureSide = oneSideCaptured ? "Back" : "Front";
                }
                else if (scanSide == WidgetSelphIDDocumentSide.DSBack)
                {
                    captureSide = oneSideCaptured ? "Front" : "Back";
                }
                else
                {
                    Log.e("<SelphID>", "ERROR: Unknown scanSide value");
                    throw new AssertionError();
                }

                setCaptureStatus(0, captureSide);

                // Reset capture data
                if (captureSide.equals("Front") && !oneSideCaptured) {
                    WidgetPersistentData.Reset();

                    WidgetPersistentData.getInstance().setFrontBlinkIdRecognizersDictionary(null);
                    WidgetPersistentData.getInstance().setFrontBlinkIdRecognizerBundles(null);
                    WidgetPersistentData.getInstance().setFrontBlinkIdRecognizerRunners(null);
                }

                // Restore previous capture data
                if (tokenPreviousCaptureData == null) {
                    tokenPreviousCaptureData = "";
                }

                tokenizer.deFormatRawDataBase64(tokenPreviousCaptureData);
                tokenizer.removeDocumentDataWithKeyStartedByKey(captureSide + "/");
                HashMap<String, String> documentData = tokenizer.getDocumentData();

                if (documentData != null) {
                    for (String key : documentData.keySet()) {
                        results.ocrResults.put(key, documentData.get(key));
                    }
                }

                // Reset capture error
                if (captureError != null && !captureError.equals("")) {
                    captureError = "";
                } else {
                    startCapture = System.currentTimeMillis();
                }
                
                // Change RecognizerRunner
                if (scanMode == WidgetSelphIDScanMode.SMSearch && wizardMode) {
                    if (results.documentCaptured != null && 
                        !results.documentCaptured.contains("/Preset"))
                    {
                        scanMode = WidgetSelphIDScanMode.SMSpecific;
                        specificData = results.documentCaptured;
                    }
                }

                processing_image = false;
                threadExtractingMustFinish = false;
                document_processed = false;
                tokenizingFinished = false;

                numCaptures++;
                maskedFields = new HashMap<>();
                graph.sendMessage(getContext(), "Capture" + captureSide);
            }
            return;
            case "UCCaptureFront":
            case "UCCaptureBack": {
                sendEvent("StateChange", newState);
                // Start camera
                if (cameraPermissionAccepted) {
                    cameraPermissionAccepted = false;
                    cameraReleased = false;
                    camera = Camera.open(cameraId);
                    setCamera(camera, cameraId);
                    setCameraFocus();
                }

                cameraAutoFocus();

                if (scanSide == WidgetSelphIDDocumentSide.DSFront) {
                    documentSide = oneSideCaptured ? "Back" : "Front";
                } else if (scanSide == WidgetSelphIDDocumentSide.DSBack) {
                    documentSide = oneSideCaptured ? "Front" : "Back";
                } else {
                    Log.e("<SelphID>", "ERROR: scanSide '" + scanSide + "' unrecognized");
                    throw new AssertionError();
                }

                if (documentSide.equals("Front")) {
                    documentFrontImage = null;
                    results.documentFrontImage = null;
                    results.rawDocumentFrontImage = null;
                    results.tokenFrontDocument = null;
                    results.tokenRawFrontDocument = null;
                } else {
                    documentBackImage = null;
                    results.documentBackImage = null;
                    results.rawDocumentBackImage = null;
                    results.tokenBackDocument = null;
                    results.tokenRawBackDocument = null;
                }

                String icao = "";
                switch (scanType) {
                    case DTIDCard:
                    case DTDriversLicense:
                    case DTForeignCard:
                    case DTCreditCard:
                    case DTCustom:
                        icao = "TD1";
                        break;
                    case DTPassport:
                        icao = "TD2";
                        break;
                    default:
                        throw new AssertionError("ERROR: Invalid scanType");
                }

                switch (scanMode) {
                    case SMGeneric:
                        switch (scanType) {
                            case DTIDCard:
                            case DTDriversLicense:
                            case DTForeignCard:
                            case DTCustom:
                                recognizerRunner = configureRecognizerRunnerForGenericID(documentSide, disallowedRecognizers);
                                break;
                            case DTCreditCard:
                                recognizerRunner = configureBlinkCardRecognizerRunner(documentSide);
                                break;
                            case DTPassport:
                                recognizerRunner = configureRecognizerRunnerForGenericPassport(documentSide, disallowedRecognizers);
                                break;
                            default:
                                throw new AssertionError("ERROR: Invalid scanType");
                        }
                        break;
                    case SMSpecific:
                        String[] specificData2 = specificData.split("/");
                        if (specificData2.length >= 2) {
                            recognizerRunner = configureRecognizerRunner(specificData2[0], specificData2[1], documentSide);
                        } else {
                            String message = "Invalid specific data '" + specificData + "'";
                            Log.e("<SelphID>", message);
                            throwError(WidgetExceptionType.BadConfiguration, message);
                            return;
                        }
                        break;
                    case SMSearch:
                        String[] modelsDir_list = specificData.split(Pattern.quote("|"));
                        String modelsDir_specific = modelsDir_list[0];
                        String modelsDir_generic = (modelsDir_list.length > 1) ?
                                modelsDir_list[1] : "";

                        recognizerRunners = configureAllRecognizerRunners(
                                                icao, documentSide,
                                                modelsDir_specific, modelsDir_generic);
                        if (recognizerRunners.isEmpty()) {
                            sendEvent("AutoConfigure", "SMGeneric");
                            scanMode = WidgetSelphIDScanMode.SMGeneric;
                            switch (scanType) {
                                case DTIDCard:
                                case DTDriversLicense:
                                case DTForeignCard:
                                case DTCustom:
                                    recognizerRunner = configureRecognizerRunnerForGenericID(documentSide, disallowedRecognizers);
                                    break;
                                case DTCreditCard:
                                    recognizerRunner = configureBlinkCardRecognizerRunner(documentSide);
                                    break;
                                case DTPassport:
                                    recognizerRunner = configureRecognizerRunnerForGenericPassport(documentSide, disallowedRecognizers);
                                    break;
                                default:
                                    throw new AssertionError("ERROR: Invalid scanType");
                            }
                            Log.i("<SelphID>", "Changing scanMode to SMGeneric");
                        }
                        break;
                    default:
                        throw new AssertionError();
                }

                firstCaptureTime = 0;
                firstValidCaptureTime = 0;

                if (testing) {
                    testImageWithImage(testImage);
                    return;
                }
            }
            break;
            case "UCAnalyzeFrontImageDocument":
            case "UCAnalyzeBackImageDocument": {
                sendEvent("StateChange", newState);

                if (lastDocumentImage == null) {
                    captureError = "InvalidDocument";
                    graph.sendMessage(getContext(), "Error//" + captureError);
                    return;
                }

                Log.v("<SelphID>", "Analyzing " + results.documentCaptured);

                String newState_;

                String tag = results.documentCaptured + "/" + documentSide + "/ML";
                String tag90 = results.documentCaptured + "/" + documentSide + "/ML-90";
                String tag180 = results.documentCaptured + "/" + documentSide + "/ML-180";
                String tag270 = results.documentCaptured + "/" + documentSide + "/ML-270";
                String tagKR = results.documentCaptured + "/" + documentSide + "/ML-KR";

                String pathPreview = tag + "/tag";
                String tagMasks = DM.getDocumentNode(pathPreview, true);

                String pathPreview90 = tag90 + "/tag";
                String tagMasks90 = DM.getDocumentNode(pathPreview90, true);

                String pathPreview180 = tag180 + "/tag";
                String tagMasks180 = DM.getDocumentNode(pathPreview180, true);

                String pathPreview270 = tag270 + "/tag";
                String tagMasks270 = DM.getDocumentNode(pathPreview270, true);

                String pathPreviewKR = tagKR + "/tag";
                String tagMasksKR = DM.getDocumentNode(pathPreviewKR, true);

                MLSuccessCaptures = 0;
                MLFailedCaptures = 0;

                if(tagMasks != null)
                    MLSuccessCaptures = setBit(0, MLSuccessCaptures);
                if(tagMasks90 != null)
                    MLSuccessCaptures = setBit(1, MLSuccessCaptures);
                if(tagMasks180 != null)
                    MLSuccessCaptures = setBit(2, MLSuccessCaptures);
                if(tagMasks270 != null)
                    MLSuccessCaptures = setBit(3, MLSuccessCaptures);
                if(tagMasksKR != null)
                    MLSuccessCaptures = setBit(4, MLSuccessCaptures);
                
                if (isAllMLCapturesFinished()) {
                    setCaptureStatus(3, documentSide);
                    newState_ = documentSide + "ImageDocumentAnalyzed";
                    graph.sendMessage(getContext(), newState_);
                    return;
                }

                Bitmap bitmap_src = Bitmap.createBitmap(lastDocumentImage);
                Bitmap bitmap = preProcessImage(bitmap_src, tag);
                if (debug) {
                        lastDocumentImage = bitmap;
                }

                FPhiWidgetML ml = new FPhiWidgetML(null);
                vm = new FPhiSelphIDOCRVM(DM, substitutionCosts);

                FPhiWidgetMLCallback ml_callback = new FPhiWidgetMLCallback() {
                    @Override
                    public void onSuccessResult(String tag, FPhiSelphIDOCRInfo result) {
                        if (result == null) {
                            applyMachineLearningAfterCapture = false;
                            captureError = "InvalidDocument";
                            graph.sendMessage(getContext(), "Error//MLException");
                            return;
                        }
                        String countryNewSide = vm.extractOCRFromResult(result, results.documentCaptured, documentSide, tag, results.ocrResults, ocrResultsBB, maskedFields);
                        try {
                            lockML.acquire();
                        } catch (InterruptedException e) { }

                            if (countryNewSide != null) {
                                setMLFailedCaptureForTag(tag);
                            }

                            setMLSuccessCaptureForTag(tag);

                        lockML.release();

                        if(isAllMLCapturesFinished()) {
                            if(isAnyMLCapturesFailed()){
                                captureError = "InvalidDocument";
                                graph.sendMessage(getContext(), "Error//" + captureError);
                            }
                            else {
                                setCaptureStatus(3, documentSide);
                                graph.sendMessage(getContext(), documentSide + "ImageDocumentAnalyzed");
                            }
                        }
                    }

                    @Override
                    public void onException(String tag, Exception e) {
                        sendEvent("WidgetException", e.getMessage());
                        e.printStackTrace();
                    }
                };

                if(tagMasks != null) {
                    ml.extractOCRFromDocument(bitmap, 0, "ML", ml_callback);
                }

                if(tagMasks90 != null) {
                    Bitmap bitmap90 = rotateBitmap(bitmap, 90.0f);
                    ml.extractOCRFromDocument(bitmap90, 90, "ML-90", ml_callback);
                }

                if(tagMasks180 != null) {
                    Bitmap bitmap180 = rotateBitmap(bitmap, 180.0f);
                    ml.extractOCRFromDocument(bitmap180, 180, "ML-180", ml_callback);
                }

                if(tagMasks270 != null) {
                    Bitmap bitmap270 = rotateBitmap(bitmap, 270.0f);
                    ml.extractOCRFromDocument(bitmap270, 270, "ML-270", ml_callback);
                }

                if(tagMasksKR != null) {
                    ml.extractOCRFromDocument(bitmap, 0, "ML-KR", ml_callback);
                }
            }
            break;
            case "UCCaptureMaskFront": {
                sendEvent("StateChange", newState);

                Bitmap bitmap = maskImage(results, maskedFields, WidgetSelphIDDocumentSide.DSFront);

                results.setFrontDocumentImage(bitmap);
                if (bitmap == null) {
                    captureError = "InvalidMasking";
                    graph.sendMessage(getContext(), "Error//" + captureError);
                    return;
                }

                graph.sendMessage(getContext(), documentSide + "ImageDocumentMasked");
                
            }
            break;
            case "UCCaptureMaskBack": {
                sendEvent("StateChange", newState);

                Bitmap bitmap = maskImage(results, maskedFields, WidgetSelphIDDocumentSide.DSBack);

                results.setBackDocumentImage(bitmap);
                if (bitmap == null) {
                    captureError = "InvalidMasking";
                    graph.sendMessage(getContext(), "Error//" + captureError);
                    return;
                }

                graph.sendMessage(getContext(), documentSide + "ImageDocumentMasked");
            }
            break;
            case "UCCaptureSuccessFront":
                sendEvent("StateChange", newState);
                tokenizeFrontImages();
                if (testing) {
                    graph.sendMessage(getContext(), "Timer");
                    return;
                }
                break;
            case "UCCaptureSuccessBack":
                sendEvent("StateChange", newState);
                tokenizeBackImages();
                if (testing) {
                    graph.sendMessage(getContext(), "Timer");
                    return;
                }
                break;
            case "UCCaptureErrorFront":
            case "UCCaptureErrorBack":
                sendEvent("StateChange", newState);

                results.documentCaptured = null;
                if (testing) {
                    numTestsDone++;
                    Log.v("<SelphID>", "-------- TEST " + numTestsDone + "/" + numTests + " DONE --- ML --");
                    if (numTestsDone == numTests) {
                        graph.sendMessage(getContext(), "Timeout");
                    } else {
                        graph.sendMessage(getContext(), "Timer");
                    }
                    return;
                }
                if (lastErrorShownTime == 0) {
                    lastErrorShownTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - lastErrorShownTime < 5000) {
                    graph.sendMessage(getContext(), "Timer");
                    return;
                }

                lastErrorShownTime = 0;
            break;
            case "UCCaptureFinish":
                if (wizardMode && results.documentCaptured != null) {
                    String documentCaptured = results.documentCaptured.split("/")[0];
                    if (scanType != WidgetSelphIDDocumentType.DTCreditCard &&
                            !isSideModeledForDocument(documentCaptured, "Back"))
                    {
                        wizardMode = false;
                    }
                }

                if (showAfterCapture) {
                    graph.sendMessage(getContext(), "CaptureShow");
                } else if (wizardMode && !oneSideCaptured) {
                        disallowedRecognizers = recognizersWithResult;
                        oneSideCaptured = true;
                        graph.sendMessage(getContext(), "CaptureOtherSide");
                } else {
                    graph.sendMessage(getContext(), "CaptureEnd");
                }
                return;
            case "UCCaptureOtherSideTransition":
                numCaptures = 0;
                if (testing) {
                    graph.sendMessage(getContext(), "Timer");
                    return;
                }
                break;
            case "UCShow":
                sendEvent("StateChange", newState);
                numCaptures = 0;

                if (testing) {
                    graph.sendMessage(getContext(), "Click//buttonAccept");
                    return;
                }
                break;
            case "UCShowFinish":
                if (wizardMode && !oneSideCaptured) {
                    disallowedRecognizers = recognizersWithResult;
                    oneSideCaptured = true;
                    graph.sendMessage(getContext(), "CaptureOtherSide");
                } else {
                    graph.sendMessage(getContext(), "ShowEnd");
                }
                return;
            case "UCRetryCapture":
                resetCaptureStatus(documentSide);
                resetFullDocumentImage(documentSide, results);
                lastErrorShownTime = 0;
                break;
            case "UCTutorialSelector": {
                if (getConfiguration().getDocumentType() != WidgetSelphIDDocumentType.DTPassport)
                    this.graph.sendMessage(getContext(), "TutorialID");
                else
                    this.graph.sendMessage(getContext(), "TutorialPP");
                return;
            }
            case "UCCancelByUserPrev":
                results.lastActionBeforeClose = statePrev;
                results.captureProgress = captureProgress;
                break;
            case "UCFinishPrev":
                if (testing) {
                    graph.sendMessage(getContext(), "TokenizingFinished");
                    return;
                }
                break;
            case "UCCancelByUser":
            case "UCTimeout":
            case "UCFinish":
                sendEvent("StateChange", newState);

                stopRecording();
                ((Activity)getContext()).getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );

                if (state.equals("UCTimeout")) {
                    results.lastActionBeforeClose = statePrev;
                }
                results.captureProgress = captureProgress;
                
                if (camera != null && cameraPreviewing) {
                    cameraPreviewing = false;
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    Log.i("<SelphID>", "Camera stopped!");
                }

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                fphiSurface.release();

                stopExtracting();

                if (documentID != null && documentVersion != null) {
                    if (results.documentCaptured == null || testing) {
                        results.documentCaptured = getDocumentCaptured(documentID, documentVersion);
                    }

                    String path = documentID + "/iso";
                    String issuer = DM.getDocumentNode(path, true);
                    if (issuer != null) {
                        if (wizardMode) {
                            results.ocrResults.put(results.documentCaptured + "/Front/INPUT/Issuer", issuer);
                            results.ocrResults.put(results.documentCaptured + "/Back/INPUT/Issuer", issuer);
                        } else {
                            results.ocrResults.put(results.documentCaptured + "/" + documentSide + "/INPUT/Issuer", issuer);
                        }
                    }

                    // Clean OCR output
                    HashMap<String, String> ocrResults_clean = new HashMap<>();
                    for (String key : results.ocrResults.keySet()) {
                        if (key.startsWith(results.documentCaptured)) {
                            ocrResults_clean.put(key.replace(results.documentCaptured + "/", ""), results.ocrResults.get(key));
                        } else {
                            String[] parts = key.split("/");
                            if (parts.length < 5) {
                                if(!ocrResults_clean.containsKey(key)){
                                        ocrResults_clean.put(key, results.ocrResults.get(key));
                                }
                            } else {
                                if (wizardMode) {
                                    ocrResults_clean.put(parts[2] + "/" + parts[3] + "/" + parts[4], results.ocrResults.get(key));
                                }
                            }
                        }
                    }

                    results.ocrResults = ocrResults_clean;
                    
                    if (results.documentCaptured != null) {
                        String agrupationTag = results.documentCaptured + "/priority";
                        String tagsCustomString = DM.getDocumentNode(agrupationTag, true);
                        if (tagsCustomString != null) {
                            tagsCustom = tagsCustomString.split(Pattern.quote(","));
                        }
                    }
                    
                }

                inferNamesFromFullName("Front", results.ocrResults, results.ocrResults);
                inferNamesFromFullName("Back", results.ocrResults, results.ocrResults);

                // Save ID data in persistent
                saveIdDataFrom(results.ocrResults, results.ocrResults);

                // Validate results
                validateResults(results);

                // Add metadata
                addMetadataToResults(results);

                // Tokenize OCR Results
                results.setTokenOCR(tokenizeOCRResults(results.ocrResults));
                
                if (tokenizer.getLicenseStatus() != 0 && !bypass) {
                    if (results.ocrResults != null){
                        results.ocrResults.clear();
                    }
                    results.ocrResults = null;
                    results.removeAllImages();
                }

                if(results != null && !state.equals("UCCancelByUser")) {
                    WidgetPersistentData.getInstance().setFrontDocumentImage(results.documentFrontImage);
                    WidgetPersistentData.getInstance().setBackDocumentImage(results.documentBackImage);
                    WidgetPersistentData.getInstance().setFaceImage(results.faceImage);
                    WidgetPersistentData.getInstance().setRawFrontDocumentImage(results.rawDocumentFrontImage);
                    WidgetPersistentData.getInstance().setRawBackDocumentImage(results.rawDocumentBackImage);
                    WidgetPersistentData.getInstance().setSignatureImage(results.signatureImage);
                    WidgetPersistentData.getInstance().setFingerprintImage(results.fingerprintImage);

                    WidgetPersistentData.getInstance().setTokenOCR(results.tokenOCR);
                    WidgetPersistentData.getInstance().setTokenFrontDocument(results.tokenFrontDocument);
                    WidgetPersistentData.getInstance().setTokenBackDocument(results.tokenBackDocument);
                    WidgetPersistentData.getInstance().setTokenFaceImage(results.tokenFaceImage);
                    WidgetPersistentData.getInstance().setTokenRawFrontDocument((results.tokenRawFrontDocument));
                    WidgetPersistentData.getInstance().setTokenRawBackDocument((results.tokenRawBackDocument));

                }

                if(results != null){
                    results.removeAllLocalImages();
                    results.removeAllTokens();
                }

                // Cleanup variables
                cleanup();

                if (listener != null) {
                    listener.onFinish();
                    listener = null;
                }
            break;
        }
        requestLayout();

        if(graph != null) {
            graph.sendMessage(getContext(), "SetStatusFinished");
        }

        processing_new_state = false;
    }
}
