package com.zaldedor.fphiselphidwidgetcore;

import android.media.MediaPlayer;
import android.os.Parcel;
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
import com.microblink.entities.recognizers.blinkcard.BlinkCardRecognizer;
import com.microblink.entities.recognizers.blinkid.generic.AnonymizationMode;
import com.microblink.entities.recognizers.blinkid.generic.BlinkIdCombinedRecognizer;
import com.microblink.entities.recognizers.blinkid.generic.ClassFilter;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.ClassInfo;
import com.microblink.entities.recognizers.detector.DetectorRecognizer;
import com.microblink.entities.recognizers.templating.ProcessorGroup;
import com.microblink.entities.recognizers.templating.TemplatingClass;
import com.microblink.entities.recognizers.templating.dewarpPolicies.DPIBasedDewarpPolicy;
import com.microblink.geometry.Rectangle;
import com.microblink.licence.exception.InvalidLicenceKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener,
        MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener,
        TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph {

    WidgetSelphIDDocumentType scanType;

    RecognizerRunner recognizerRunner = null;
    ArrayList<Recognizer> recognizers = null;
    RecognizerBundle recognizerBundle = null;

    HashMap<String,ImageReturnProcessor> imageProcessors = null;
    HashMap<String,RecognizerRunner> recognizerRunners = null;
    HashMap<String,ArrayList<Recognizer>> recognizersDictionary = null;
    HashMap<String,RecognizerBundle> recognizerBundleDictionary = null;

    private WidgetDocumentManager DM;
    private boolean applyMachineLearningAfterCapture = false;

    private HashMap<String,RecognizerRunner> configureAllRecognizerRunners(String type, String side, String docsWhitelist, String docsBlacklist) {
        HashMap<String,RecognizerRunner> runners = new HashMap<>();
        // Credit cards get no document runners here, so an empty map is returned.
        if (scanType == WidgetSelphIDDocumentType.DTCreditCard) return runners;

        String presetType = getPresetType(scanType);

        // With everything blacklisted, a two-letter whitelist selects the country of the preset recognizer
        boolean blacklistAll;
        String presetCountry;
        // The "<ALL>" check ignores case. Only then can a whitelist of exactly two characters,
        // such as "ES", select the preset country.
        if (docsBlacklist.toUpperCase().equals("<ALL>")) {
            blacklistAll = true;
            if (docsWhitelist.length() == 2) {
                presetCountry = docsWhitelist;
            } else {
                presetCountry = "";
            }
        } else {
            blacklistAll = false;
            presetCountry = "";
        }

        RecognizerRunner presetRunner = configureBlinkIdCombinedRecognizerRunner(presetCountry, side, presetType);
        if (presetRunner != null) {
            // The key has the form country/PresetType/side. For example, "ES", "Id" and "Front"
            // give "ES/PresetId/Front".
            runners.put(presetCountry + "/Preset" + presetType + "/" + side, presetRunner);
            // The maps are stored so a later back-side call can reuse the front runner and its
            // bundle instead of configuring a new one.
            WidgetPersistentData.getInstance().setFrontBlinkIdRecognizerRunners(runners);
            WidgetPersistentData.getInstance().setFrontBlinkIdRecognizerBundles(recognizerBundleDictionary);
            WidgetPersistentData.getInstance().setFrontBlinkIdRecognizersDictionary(recognizersDictionary);
            return runners;
        }

        // Otherwise configure one runner per modeled document that passes the white and black lists
        ArrayList<String> countries = DM.getDocumentNodes("");
        if (countries != null) {
            for (String country : countries) {
                ArrayList<String> documents = DM.getDocumentNodes(country);
                if (documents != null) {
                    for (String document : documents) {
                        // Preset nodes are skipped because they are configured only through the
                        // preset runner above.
                        if (document.startsWith("Preset")) continue;
                        String key = country + "/" + document;
                        // Matching is by substring, not exact key. A key passes if (the blacklist
                        // is not "<ALL>" and the key does not contain the blacklist, or the key
                        // contains the whitelist), and (the blacklist does not contain the key, or
                        // the whitelist contains the key). For example, with blacklist "<ALL>" and
                        // whitelist "ES/", "ES/X" passes and "FR/X" does not.
                        if ((!blacklistAll && !key.contains(docsBlacklist) || key.contains(docsWhitelist))
                                && (!docsBlacklist.contains(key) || docsWhitelist.contains(key))) {
                            RecognizerRunner runner = configureRecognizerRunner(country, document, side);
                            if (runner != null) {
                                runners.put(key + "/" + side, runner);
                            }
                        }
                    }
                }
            }
        }
        return runners;
    }

    /**
     * Each document type maps to the two-letter suffix used in preset keys. Any unmapped value is
     * an assertion failure.
     */
    String getPresetType(WidgetSelphIDDocumentType scanType) {
        switch (scanType) {
            case DTIDCard:
                return "Id";
            case DTDriversLicense:
                return "Dl";
            case DTForeignCard:
                return "Fc";
            case DTCreditCard:
                return "Cc";
            case DTCustom:
                return "Cu";
            case DTPassport:
                return "Pp";
            default:
                throw new AssertionError();
        }
    }

    /**
     * A side counts as modeled if any document of the country has a tag for it, for example
     * "ES/<id>/Front/tag". Otherwise it falls back to BlinkID support.
     */
    boolean isSideModeledForDocument(String idCountry,String side) {
        // A document of the country with a tag for this side counts as modeled
        ArrayList<String> docsDefTDs = DM.getDocumentNodes(idCountry, true);
        if (docsDefTDs != null) {
            for (String id : docsDefTDs) {
                String key = idCountry + "/" + id + "/" + side;
                Object l = DM.getDocumentNode(key + "/tag", true);
                if (l != null) return true;
            }
        }

        return isCountrySupportedByBlinkId(idCountry,side);
    }

    boolean isCountrySupportedByWidgetAndHasML(String idCountry, String side) {
        // Looks for an ML tag on this side of any document of the country
        ArrayList<String> docsDefTDs=DM.getDocumentNodes(idCountry,true);
        if(docsDefTDs!=null) {
            for (String id : docsDefTDs) {
                String key = idCountry + "/" + id + "/" + side;
                Object l = DM.getDocumentNode(key+"/ML/tag",true);
                if (l != null) return true;
            }
        }
        return false;
    }

    /**
     * An exception list overrides the supported list, and a side-specific exception list replaces
     * the general one. Both checks are substring checks on the country code. A missing
     * "Supported/<side>" node is fatal.
     */
    boolean isCountrySupportedByBlinkId(String idCountry, String side) {
        // A side-specific exception list replaces the general one
        String docs = DM.getDocumentNode("Supported/"+side);
        String countryNonSupported = DM.getDocumentNode("Supported/Exceptions",true);
        String backCountryNonSupported = DM.getDocumentNode("Supported/Exceptions-"+side);
        if( backCountryNonSupported != null ) countryNonSupported = backCountryNonSupported;
        if( docs == null) throw new AssertionError("Error reading supported documents for side: '" + side + "'");

        if(countryNonSupported != null)
            if( countryNonSupported.contains(idCountry) ) return false;

        return docs.contains(idCountry);
    }

    /**
     * The class filter accepts a document only if both its country and its mapped type match the
     * requested ones. Empty class info is always rejected.
     */
    private boolean isValidScannedDocument(String idCountry, WidgetSelphIDDocumentType docType, ClassInfo info)
    {
        if (info.isEmpty()) {
            return false;
        }
        String country = info.getIsoAlpha2CountryCode();
        WidgetSelphIDDocumentType type = getDocumentTypeFromMBType(info.getType());

        // The country is compared exactly with the ISO alpha-2 code, so idCountry must use the
        // same uppercase two-letter form.
        if (!country.equals(idCountry))
        {
            Log.i("<SelphID>","Document detected from another country! (" + printClassInfo(  info) + ")");
            return false;
        }
        if (type != docType)
        {
            Log.i("<SelphID>","Document detected of another type! (" + printClassInfo(info) + ")");
            return false;
        }
        return true;
    }

    /**
     * Any type not listed here maps to DTCustom.
     */
    private WidgetSelphIDDocumentType getDocumentTypeFromMBType(com.microblink.entities.recognizers.blinkid.generic.classinfo.Type type) {
        switch (type) {
            case ID:
            case VOTER_ID:
            case MyKid:
                return WidgetSelphIDDocumentType.DTIDCard;
            case DL:
            case DL_PUBLIC_SERVICES_CARD:
            case PROFESSIONAL_DL:
            case DRIVER_CARD:
                return WidgetSelphIDDocumentType.DTDriversLicense;
            case PASSPORT:
            case PASSPORT_CARD:
            case ALIEN_PASSPORT:
                return WidgetSelphIDDocumentType.DTPassport;
            case ALIEN_ID:
            case BORDER_CROSSING_CARD:
            case RESIDENCE_PERMIT:
            case TEMPORARY_RESIDENCE_PERMIT:
            case REFUGEE_ID:
            case GREEN_CARD:
            case WORK_PERMIT:
                return WidgetSelphIDDocumentType.DTForeignCard;
            default:
                return WidgetSelphIDDocumentType.DTCustom;
        }
    }
    private String printClassInfo(ClassInfo info) {
        return info.getCountry().toString() + " - " + info.getRegion().toString() + " - " + info.getType().toString();
    }

    /**
     * Returns null when there is no country, when the widget's own ML will handle this side, when
     * BlinkID does not support the country, or when the native library is missing.
     */
    private  RecognizerRunner configureBlinkIdCombinedRecognizerRunner(final String idCountry, String side,  String docPresetType){

        if((idCountry==null) || (idCountry.equals("")) ) return null;

        String keyF=idCountry + "/Preset"+docPresetType+"/Front";
        String keyB=idCountry + "/Preset"+docPresetType+"/Back";

        // ML support only skips BlinkID when ML after capture is enabled.
        if(isCountrySupportedByWidgetAndHasML(idCountry,side) && this.applyMachineLearningAfterCapture){
            // Handled by the widget's own ML after capture
            return null;
        }

        // Does not support blinkid. Leave
        if (!isCountrySupportedByBlinkId(idCountry,side)) return null;


        ArrayList<Recognizer> localRecognizers = new ArrayList<>();

        if(side.equals("Front")) {
            BlinkIdCombinedRecognizer r;
            // Try to create the recognizer. If the native library is missing, report the feature as not supported
            try {
                r = new BlinkIdCombinedRecognizer();

                r.setReturnFaceImage(true);
                // Face and full-document images are both returned at 400 DPI.
                r.setFaceImageDpi(400);
                r.setReturnFullDocumentImage(true);
                r.setFullDocumentImageDpi(400);
                r.setAllowBlurFilter(true);
                r.setAllowUnverifiedMrzResults(true);
                r.setAllowUnparsedMrzResults(true);
                r.setAnonymizationMode(AnonymizationMode.None);
                // The filter reads the scanType field when it runs, not when it is built, so
                // changing scanType later changes which classes are accepted. The country is
                // captured once.
                r.setClassFilter(new ClassFilter() {
                    @Override
                    public boolean classFilter(ClassInfo classInfo) {
                        return isValidScannedDocument(idCountry,scanType,classInfo);
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                });

            } catch (UnsatisfiedLinkError e) {
                sendEvent("FeatureNotSupported", keyF);
                Log.w("<SelphID>",keyF+" NOT supported");
                return null;
            }

            localRecognizers.add(r);


            if (localRecognizers.size() == 0) return null;

            RecognizerBundle localBundle = new RecognizerBundle(localRecognizers.toArray(new Recognizer[localRecognizers.size()]));
            localBundle.setAllowMultipleScanResultsOnSingleImage(true);
            localBundle.setFrameQualityEstimationMode(RecognizerBundle.FrameQualityEstimationMode.ALWAYS_ON);

            this.recognizers=localRecognizers;
            this.recognizerBundle=localBundle;

            // Front and Back keys share one list and one bundle, so the back side resolves to the
            // objects built for the front. Both dictionaries must already exist here.
            this.recognizersDictionary.put(keyF,localRecognizers);
            this.recognizersDictionary.put(keyB,localRecognizers);

            this.recognizerBundleDictionary.put(keyF,localBundle);
            this.recognizerBundleDictionary.put(keyB,localBundle);

            RecognizerRunner recognizerRunner;
            try {
                // Every runner this method returns is the one shared singleton. Terminating it and
                // initializing it with the new bundle therefore replaces whatever bundle an
                // earlier call loaded, including runners already stored under other keys.
                recognizerRunner = RecognizerRunner.getSingletonInstance();
            } catch (Exception e) {
                e.printStackTrace();
                throwError(WidgetExceptionType.UnexpectedCaptureError, e.getMessage());
                return null;
            }
            recognizerRunner.terminate();

            // Initialization failures arrive asynchronously through this listener, after the
            // runner has already been returned.
            recognizerRunner.initialize(getContext(), localBundle, new DirectApiErrorListener(){
                @Override
                public void onRecognizerError(Throwable t) {
                    Log.e("<SelphID>","ERROR: Failed to initialize recognizer.");
                    throwError(WidgetExceptionType.UnexpectedCaptureError, t.getMessage());
                }
            });

            return recognizerRunner;

        }else{
            // The back side builds nothing. It reloads the maps the front pass stored in
            // WidgetPersistentData, overwriting these fields, and returns null if no front runner
            // was stored under keyF.
            this.recognizerRunners=WidgetPersistentData.getInstance().getFrontBlinkIdRecognizerRunners();
            this.recognizerBundleDictionary=WidgetPersistentData.getInstance().getFrontBlinkIdRecognizerBundles();
            this.recognizersDictionary=WidgetPersistentData.getInstance().getFrontBlinkIdRecognizersDictionary();

            if(this.recognizerRunners!=null && this.recognizerBundleDictionary!=null && this.recognizersDictionary!=null)
            if ((this.recognizerRunner = this.recognizerRunners.get(keyF)) != null) {
                Log.v("<SelphID>", "Retrieving front's recognizer for back analysis");
                return this.recognizerRunner;
            }

            // This is reached when a dictionary was missing but the runner map was not. The same
            // runner is returned, and the log names which dictionary was null.
            if(this.recognizerRunners!=null)
            if ((this.recognizerRunner = this.recognizerRunners.get(keyF)) != null) {
                Log.v("<SelphID>", "Retrieving front's recognizer for back analysis." + (this.recognizerBundleDictionary == null ? " recognizerBundleDictionary is null." : "") + (this.recognizersDictionary==null ? " recognizersDictionary is null." : ""));
                return this.recognizerRunner;
            }
        }

        return null;
    }

    /**
     * Keys are fixed under "ALL", so one card runner serves every country. Unlike the BlinkID
     * path, this method records its own runner for both sides.
     */
    private  RecognizerRunner configureBlinkCardRecognizerRunner(String side){

        String keyF="ALL/PresetCc/Front";
        String keyB="ALL/PresetCc/Back";


        ArrayList<Recognizer> localRecognizers = new ArrayList<>();

        if(side.equals("Front")) {
            BlinkCardRecognizer r;
            // Try to create the recognizer. If the native library is missing, report the feature as not supported
            try {
                r = new BlinkCardRecognizer();

                r.setReturnFullDocumentImage(true);
                r.setFullDocumentImageDpi(400);
                r.setAllowBlurFilter(true);
                r.setExtractIban(true);
                r.setExtractExpiryDate(true);
                r.setExtractCvv(true);
                r.setExtractOwner(true);
                r.setSignResult(true);

            } catch (UnsatisfiedLinkError e) {
                sendEvent("FeatureNotSupported", keyF);
                Log.w("<SelphID>",keyF+" NOT supported");
                return null;
            } catch (InvalidLicenceKeyException err){
                sendEvent("LicenseError",err.getMessage());
                Log.e("<SelphID>","ERROR: " + err.getMessage());
                throwError(WidgetExceptionType.ExtractionLicenseError, err.getMessage());
                return null;
            }

            localRecognizers.add(r);


            if (localRecognizers.size() == 0) return null;

            RecognizerBundle localBundle = new RecognizerBundle(localRecognizers.toArray(new Recognizer[localRecognizers.size()]));
            localBundle.setAllowMultipleScanResultsOnSingleImage(true);
            localBundle.setFrameQualityEstimationMode(RecognizerBundle.FrameQualityEstimationMode.ALWAYS_ON);

            this.recognizers=localRecognizers;
            this.recognizerBundle=localBundle;

            this.recognizersDictionary.put(keyF,localRecognizers);
            this.recognizersDictionary.put(keyB,localRecognizers);

            this.recognizerBundleDictionary.put(keyF,localBundle);
            this.recognizerBundleDictionary.put(keyB,localBundle);

            RecognizerRunner recognizerRunner;
            try {
                recognizerRunner = RecognizerRunner.getSingletonInstance();
            } catch (Exception e) {
                e.printStackTrace();
                throwError(WidgetExceptionType.UnexpectedCaptureError, e.getMessage());
                return null;
            }
            recognizerRunner.terminate();

            recognizerRunner.initialize(getContext(), localBundle, new DirectApiErrorListener(){
                @Override
                public void onRecognizerError(Throwable t) {
                    Log.e("<SelphID>","ERROR: Failed to initialize recognizer.");
                    throwError(WidgetExceptionType.UnexpectedCaptureError, t.getMessage());
                }
            });

            // The map is created lazily so the back-side lookup below can find the front runner.
            if(this.recognizerRunners==null) this.recognizerRunners=new HashMap<>();
            this.recognizerRunners.put(keyF,recognizerRunner);
            this.recognizerRunners.put(keyB,recognizerRunner);

            return recognizerRunner;

        }else{
            // A back-side call with no earlier front call yields null.
            if(this.recognizerRunners==null) return null;


            if ((this.recognizerRunner = this.recognizerRunners.get(keyF)) != null) {
                return this.recognizerRunner;
            }

        }

        return null;
    }

    /**
     * Builds a detector recognizer that returns the whole detected document, dewarped at 400 DPI,
     * under the "FullDocument" processor. Each call replaces imageProcessors.
     */
    public DetectorRecognizer fullDocumentImageRecognizer(String typeDocument) {

        DocumentDetector detector;

        imageProcessors = new HashMap<>();

        ArrayList<ProcessorGroup> cgroups = new ArrayList<>();
        ArrayList<ProcessorGroup> urgroups = new ArrayList<>();


        // document full image
        ImageReturnProcessor iproc = new ImageReturnProcessor();
        imageProcessors.put("FullDocument", iproc);

        ProcessorGroup document;


        // The rectangle uses relative coordinates, so 0,0,1,1 covers the entire detected document.
        document = new ProcessorGroup(new Rectangle(0f, 0f, 1f, 1f), new DPIBasedDewarpPolicy(400), iproc);
        cgroups.add(document);



        TemplatingClass templ;

        templ = new TemplatingClass();

        templ.setClassificationProcessorGroups(cgroups.toArray(new ProcessorGroup[cgroups.size()]));
        templ.setNonClassificationProcessorGroups(urgroups.toArray(new ProcessorGroup[urgroups.size()]));

        DocumentSpecification documentSpecification;
        int opt = -1;
        // The match is case-sensitive. Anything other than "TD1" or "TD2" falls to the default
        // case.
        switch (typeDocument) {
            case "TD1":
                opt = 0;
                break;
            case "TD2":
                opt = 1;
                break;
        }

        switch (opt){
            case 0:
                documentSpecification = DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID1_CARD);
                detector = new DocumentDetector(documentSpecification);
                break;
            case 1:
                documentSpecification = DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID2_CARD);
                detector = new DocumentDetector(documentSpecification);
                break;
            default:
                // Unknown types fall back to the ID1 card preset, and an AutoConfigure event
                // reports the fallback.
                sendEvent("AutoConfigure","TD1");
                Log.e("<SelphID>","ERROR: TypeDocument specification '" + typeDocument + "' not handled (Using default)");
                documentSpecification = DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID1_CARD);
                detector = new DocumentDetector(documentSpecification);
                break;
        }


        DetectorRecognizer detrec = new DetectorRecognizer(detector);
        detrec.setTemplatingClasses(templ);
        // Flipped recognition lets an upside-down document still be recognized.
        detrec.setAllowFlippedRecognition(true);

        return detrec;
    }



    /**
     * Splits a raw full name only when FullName exists and neither FirstName nor LastName was
     * read. Results go to outResults, keyed under "<side>/ML/".
     */
    private void inferNamesFromFullName(String side, HashMap<String, String> rawResults, HashMap<String, String> outResults) {

        String prefixName=side+"/ML/";

        String rawFullName=rawResults.get(prefixName + "FullName");
        if(rawFullName==null) return;

        String rawFirstName=rawResults.get(prefixName + "FirstName");
        String rawLastName=rawResults.get(prefixName + "LastName");
        if(rawFirstName!=null || rawLastName!=null) return;


        // It assumes that the upper case part is the last name and the part with lower case letters is the first name
        String patt="([A-ZÁÉÍÓÚ ]+) ([A-ZÁÉÍÓÚ][a-záéíóú].*)";
        Pattern r = Pattern.compile(patt);
        Matcher m = r.matcher(rawFullName);

        if(m.find()){
            String lastname=m.group(1);
            // The first name is upper-cased to match the last name, so "María" becomes "MARÍA".
            String firstname=m.group(2).toUpperCase();

            outResults.put(prefixName + "LastName", lastname);
            outResults.put(prefixName + "FirstName", firstname);
            // The full name is rewritten with the first name first, giving "MARÍA GARCÍA LÓPEZ".
            outResults.put(prefixName + "FullName", firstname+" " + lastname);

        }
    }
}
