package com.zaldedor.fphiselphidwidgetcore;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import com.microblink.entities.Entity;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.blinkcard.BlinkCardRecognizer;
import com.microblink.entities.recognizers.blinkid.generic.BlinkIdCombinedRecognizer;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.ClassInfo;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.Country;
import com.microblink.entities.recognizers.blinkid.generic.viz.VizResult;
import com.microblink.image.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

/**
 * Camera preview widget that, among its other listener roles, turns recognizer results into the
 * flat OCR result map of a WidgetSelphIDResult.
 */
public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph  {

    /**
     * Held while applyBlinkIdModel commits its remapped fields into the shared OCR result map.
     */
    Semaphore lockML;

    /**
     * Full document image of the current side, set by checkCustomRecognizers only when that side's
     * image is present; otherwise the previous value stays.
     */
    Image imageFromBlinkID = null;

    WidgetSelphIDDocumentType scanType;
    String documentID;
    String documentVersion;
    String documentSide;


    private WidgetDocumentManager DM;

    /**
     * Copies recognizer output into widgetResult.ocrResults as "<prefix>/<source>/<field>" keys
     * and returns 1 only when the expected side's image was captured, otherwise 0. Fields can
     * still be written when the return value is 0.
     */
    private int checkCustomRecognizers(Entity.Result result, WidgetSelphIDResult widgetResult)
    {
        // With an ID and a version the prefix is "ID/1/Front", so a key reads
        // "ID/1/Front/ML/FirstName". If either is null or empty, only the side is used, as in
        // "Front/ML/FirstName".
        String curr_key = documentSide;
        if  ( documentID != null && !documentID.equals("") &&
                documentVersion != null && !documentVersion.equals(""))
        {
            curr_key = documentID + "/" + documentVersion + "/" + documentSide;
        }
        String ml_key = curr_key + "/ML";
        String mrz_key = curr_key + "/MRZ";
        String barcode_key = curr_key + "/BARCODE";

        // 1 when the expected document image was captured, 0 otherwise
        int ret = 0;

        if (result instanceof BlinkIdCombinedRecognizer.Result) {
            BlinkIdCombinedRecognizer.Result bid_cr_result = (BlinkIdCombinedRecognizer.Result)result;
            // && binds tighter than ||, so Uncertain is accepted only once the first side is done,
            // while Valid and StageValid are always accepted.
            if (bid_cr_result.getResultState() == Recognizer.Result.State.Valid ||
                    bid_cr_result.getResultState() == Recognizer.Result.State.Uncertain && bid_cr_result.isScanningFirstSideDone() ||
                    bid_cr_result.getResultState() == Recognizer.Result.State.StageValid)
            {
                boolean bFrontDocument = false;
                boolean bFrontFace = false;
                boolean bBackDocument = false;

                ClassInfo classInfo = bid_cr_result.getClassInfo();

                // Only the expected document yields data. Any other document is just logged,
                // unless its country is NONE, and then falls through to return 0.
                if  (isValidScannedDocument(documentID, scanType, classInfo)) {
                    if (documentSide.equals("Front") && bid_cr_result.getFullDocumentFrontImage() != null) {
                        imageFromBlinkID = bid_cr_result.getFullDocumentFrontImage();
                        bFrontDocument = true;

                        if (bid_cr_result.getFaceImage() != null) {
                            widgetResult.setFaceImage(bid_cr_result.getFaceImage().convertToBitmap());
                            // The token is cleared every time a new face bitmap is stored.
                            widgetResult.tokenFaceImage = null;
                            bFrontFace = true;
                        }
                    }

                    if (documentSide.equals("Back") && bid_cr_result.getFullDocumentBackImage() != null) {
                        imageFromBlinkID = bid_cr_result.getFullDocumentBackImage();
                        bBackDocument = true;
                    }

                    // The front counts only with both the document and the face image. The back
                    // needs only its document image.
                    if ((bFrontDocument && bFrontFace) || bBackDocument) {
                        Log.d("<SelphID>", "BlinkIdCombinedRecognizer");
                        ret = 1;
                    }

                    VizResult vizResult = null;

                    // Any side other than "Front" reads the back VIZ result.
                    if (documentSide.equals("Front")) {
                        vizResult = bid_cr_result.getFrontVizResult();
                    }
                    else vizResult = bid_cr_result.getBackVizResult();

                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "AdditionalAddressInformation", vizResult.getAdditionalAddressInformation());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "AdditionalNameInformation", vizResult.getAdditionalNameInformation());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "AdditionalPersonalIdNumber", vizResult.getAdditionalPersonalIdNumber());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Address", vizResult.getAddress().replace("\n", " - ").trim());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "DateOfBirth", printMBDate(vizResult.getDateOfBirth().getDate(), "dd/MM/YYYY"));
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "DateOfExpiry", printMBDate(vizResult.getDateOfExpiry().getDate(), "dd/MM/YYYY", 31, 12));
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "DateOfIssue", printMBDate(vizResult.getDateOfIssue().getDate(), "dd/MM/YYYY", 1, 1));
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "DocumentAdditionalNumber", vizResult.getDocumentAdditionalNumber());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "DocumentOptionalAdditionalNumber", vizResult.getDocumentOptionalAdditionalNumber());

                    // driver info
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Conditions", vizResult.getDriverLicenseDetailedInfo().getConditions());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Endorsements", vizResult.getDriverLicenseDetailedInfo().getEndorsements());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Restrictions", vizResult.getDriverLicenseDetailedInfo().getRestrictions());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "VehicleClass", vizResult.getDriverLicenseDetailedInfo().getVehicleClass());

                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Employer", vizResult.getEmployer());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "FatherName", vizResult.getFathersName().replace("\n", " ").trim());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "FirstName", vizResult.getFirstName().replace("\n", " ").trim());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "FullName", vizResult.getFullName().replace("\n", " ").trim());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Issuer", vizResult.getIssuingAuthority());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "LastName", vizResult.getLastName().replace("\n", " ").trim());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "LocalizedName", vizResult.getLocalizedName().replace("\n", " ").trim());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "MaritalStatus", vizResult.getMaritalStatus());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "MotherName", vizResult.getMothersName().replace("\n", " ").trim());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Nationality", vizResult.getNationality());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "PlaceOfBirth", vizResult.getPlaceOfBirth());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Profession", vizResult.getProfession());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Race", vizResult.getRace());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Religion", vizResult.getReligion());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "ResidentialStatus", vizResult.getResidentialStatus());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Gender", vizResult.getSex());

                    // With both numbers, the document number is stored as IDCardNumber and the
                    // personal ID as DocumentNumber. With only one, that one becomes
                    // DocumentNumber. With neither, nothing is stored.
                    if (!vizResult.getDocumentNumber().equals("") && !vizResult.getPersonalIdNumber().equals(""))
                    {
                        addResultInOCRResults( widgetResult.ocrResults, ml_key, "IDCardNumber", vizResult.getDocumentNumber());
                        addResultInOCRResults( widgetResult.ocrResults, ml_key, "DocumentNumber", vizResult.getPersonalIdNumber());
                    }
                    else if (!vizResult.getDocumentNumber().equals("") && vizResult.getPersonalIdNumber().equals(""))
                    {
                        addResultInOCRResults( widgetResult.ocrResults, ml_key, "DocumentNumber", vizResult.getDocumentNumber());
                    }
                    else if (vizResult.getDocumentNumber().equals("") && !vizResult.getPersonalIdNumber().equals(""))
                    {
                        addResultInOCRResults( widgetResult.ocrResults, ml_key, "DocumentNumber", vizResult.getPersonalIdNumber());
                    }

                    // MRZ data; the NFC key is taken from the MRZ document number
                    if  ( bid_cr_result.getMrzResult() != null && !bid_cr_result.getMrzResult().getMrzText().isEmpty() ) {
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "MrzText", bid_cr_result.getMrzResult().getMrzText());
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "Verified", bid_cr_result.getMrzResult().isMrzVerified() ? "Yes" : "No");
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "DocumentCode", bid_cr_result.getMrzResult().getSanitizedDocumentCode());
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "Issuer", bid_cr_result.getMrzResult().getSanitizedIssuer());
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "DocumentNumber", bid_cr_result.getMrzResult().getSanitizedDocumentNumber());
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "Opt1", bid_cr_result.getMrzResult().getSanitizedOpt1());
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "DateOfBirth", printMBDate(bid_cr_result.getDateOfBirth().getDate(), "dd/MM/YYYY"));
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "Gender", bid_cr_result.getMrzResult().getGender());
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "DateOfExpiry", printMBDate(bid_cr_result.getDateOfExpiry().getDate(), "dd/MM/YYYY"));
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "Nationality", bid_cr_result.getMrzResult().getSanitizedNationality());
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "Opt2", bid_cr_result.getMrzResult().getSanitizedOpt2());
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "PrimaryID", bid_cr_result.getMrzResult().getPrimaryId());
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "SecondaryID", bid_cr_result.getMrzResult().getSecondaryId());

                        // MRZ filler '<' becomes a space before trimming, so "A<B<<" turns into "A
                        // B" before the special-string substitution.
                        String f_name = bid_cr_result.getMrzResult().getSecondaryId().replace("<", " ").trim();
                        f_name = substituteSpecialStringsInMRZ( f_name );

                        String l_name = bid_cr_result.getMrzResult().getPrimaryId().replace("<", " ").trim();
                        l_name = substituteSpecialStringsInMRZ( l_name );

                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "LastName", l_name );
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "FirstName", f_name );
                        // FullName is first name, a space, then last name, the reverse of the MRZ
                        // primary/secondary order.
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "FullName", f_name + " " + l_name );

                        String nfc_key = bid_cr_result.getMrzResult().getSanitizedDocumentNumber();
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "NfcKey", nfc_key);
                    }

                    // Barcode keys are written only when the barcode string data is non-empty.
                    if  ( bid_cr_result.getBarcodeResult() != null && !bid_cr_result.getBarcodeResult().getStringData().isEmpty() ) {
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "BarcodeData", bid_cr_result.getBarcodeResult().getStringData());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "BarcodeType", bid_cr_result.getBarcodeResult().getBarcodeType().toString());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "AdditionalNameInformation", bid_cr_result.getBarcodeResult().getAdditionalNameInformation());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Address", bid_cr_result.getBarcodeResult().getAddress());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "City", bid_cr_result.getBarcodeResult().getCity());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "DateOfBirth", printMBDate(bid_cr_result.getBarcodeResult().getDateOfBirth().getDate(), "dd/MM/YYYY"));
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "DateOfExpiry", printMBDate(bid_cr_result.getBarcodeResult().getDateOfExpiry().getDate(), "dd/MM/YYYY", 31, 12));
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "DateOfIssue", printMBDate(bid_cr_result.getBarcodeResult().getDateOfIssue().getDate(), "dd/MM/YYYY", 1, 1));
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "DocumentAdditionalNumber", bid_cr_result.getBarcodeResult().getDocumentAdditionalNumber());

                        // driver info
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Endorsements", bid_cr_result.getBarcodeResult().getDriverLicenseDetailedInfo().getEndorsements());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Restrictions", bid_cr_result.getBarcodeResult().getDriverLicenseDetailedInfo().getRestrictions());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "VehicleClass", bid_cr_result.getBarcodeResult().getDriverLicenseDetailedInfo().getVehicleClass());

                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Employer", bid_cr_result.getBarcodeResult().getEmployer());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "FirstName", bid_cr_result.getBarcodeResult().getFirstName().replace("\n", " ").trim());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "FullName", bid_cr_result.getBarcodeResult().getFullName().replace("\n", " ").trim());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Issuer", bid_cr_result.getBarcodeResult().getIssuingAuthority());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Jurisdiction", bid_cr_result.getBarcodeResult().getJurisdiction());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "LastName", bid_cr_result.getBarcodeResult().getLastName().replace("\n", " ").trim());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "MaritalStatus", bid_cr_result.getBarcodeResult().getMaritalStatus());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Nationality", bid_cr_result.getBarcodeResult().getNationality());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "PlaceOfBirth", bid_cr_result.getBarcodeResult().getPlaceOfBirth());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "PostalCode", bid_cr_result.getBarcodeResult().getPostalCode());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Profession", bid_cr_result.getBarcodeResult().getProfession());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Race", bid_cr_result.getBarcodeResult().getRace());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Religion", bid_cr_result.getBarcodeResult().getReligion());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "ResidentialStatus", bid_cr_result.getBarcodeResult().getResidentialStatus());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Gender", bid_cr_result.getBarcodeResult().getSex());
                        addResultInOCRResults( widgetResult.ocrResults, barcode_key, "Street", bid_cr_result.getBarcodeResult().getStreet());


                        // Same number mapping as the VIZ fields, written under the BARCODE source.
                        if (!bid_cr_result.getBarcodeResult().getDocumentNumber().equals("") && !bid_cr_result.getBarcodeResult().getPersonalIdNumber().equals(""))
                        {
                            addResultInOCRResults( widgetResult.ocrResults, barcode_key, "IDCardNumber", bid_cr_result.getBarcodeResult().getDocumentNumber());
                            addResultInOCRResults( widgetResult.ocrResults, barcode_key, "DocumentNumber", bid_cr_result.getBarcodeResult().getPersonalIdNumber());
                        }
                        else if (!bid_cr_result.getBarcodeResult().getDocumentNumber().equals("") && bid_cr_result.getBarcodeResult().getPersonalIdNumber().equals(""))
                        {
                            addResultInOCRResults( widgetResult.ocrResults, barcode_key, "DocumentNumber", bid_cr_result.getBarcodeResult().getDocumentNumber());
                        }
                        else if (bid_cr_result.getBarcodeResult().getDocumentNumber().equals("") && !bid_cr_result.getBarcodeResult().getPersonalIdNumber().equals(""))
                        {
                            addResultInOCRResults( widgetResult.ocrResults, barcode_key, "DocumentNumber", bid_cr_result.getBarcodeResult().getPersonalIdNumber());
                        }

                    }

                    // Runs after all raw ML, MRZ and barcode fields are in the map, because the
                    // model rules read those keys.
                    applyBlinkIdModel(documentID, documentVersion, documentSide, widgetResult.ocrResults);

                    return ret;
                }
                else{
                    if ( classInfo.getCountry() !=  Country.NONE ) {
                        Log.v("<SelphID>", "Document not expected: " + printClassInfo(classInfo) );
                    }
                }
            }
        }

        // Card results are accepted for the back only when Valid, and for the front when
        // StageValid or once the first side is done. No model remapping is applied to card fields.
        if (result instanceof BlinkCardRecognizer.Result) {
            BlinkCardRecognizer.Result blinkcard_result = (BlinkCardRecognizer.Result) result;
            if (blinkcard_result.getResultState() == Recognizer.Result.State.Valid && documentSide.equals("Back") ||
                blinkcard_result.getResultState() == Recognizer.Result.State.StageValid && documentSide.equals("Front") ||
                blinkcard_result.isScanningFirstSideDone() && documentSide.equals("Front"))
            {
                boolean bFrontDocument = false;
                boolean bBackDocument = false;

                if (documentSide.equals("Front") && blinkcard_result.getFirstSideFullDocumentImage() != null) {
                    imageFromBlinkID = blinkcard_result.getFirstSideFullDocumentImage();
                    bFrontDocument = true;
                }

                if (documentSide.equals("Back") && blinkcard_result.getSecondSideFullDocumentImage() != null) {
                    imageFromBlinkID = blinkcard_result.getSecondSideFullDocumentImage();
                    bBackDocument = true;
                }

                if ( bFrontDocument || bBackDocument ) {
                    Log.d("<SelphID>", "BlinkCardRecognizer");
                    ret = 1;
                }

                addResultInOCRResults( widgetResult.ocrResults, ml_key, "DocumentNumber", blinkcard_result.getCardNumber());
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "Prefix", blinkcard_result.getCardNumberPrefix());
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "DateOfExpiry", printMBDate(blinkcard_result.getExpiryDate().getDate(), "MM/YYYY"));
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "CVV", blinkcard_result.getCvv());
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "IBAN", blinkcard_result.getIban());

                addResultInOCRResults( widgetResult.ocrResults, ml_key, "FullName", blinkcard_result.getOwner());
                // The owner is stored unsplit as both FullName and FirstName.
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "FirstName", blinkcard_result.getOwner());
                // A null issuer passes null, which addResultInOCRResults skips.
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "Issuer", blinkcard_result.getIssuer() != null ? blinkcard_result.getIssuer().name() : null);

                // Card verification is written as "YES"/"NO", unlike the MRZ "Yes"/"No".
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "Verified", blinkcard_result.isCardNumberValid() ? "YES" : "NO");
            }
        }


        return ret;
    }

    /**
     * Applies the document model's field rules for the ML, MRZ and BARCODE sources. Every rule
     * reads the unmodified map, and its results are staged in temp and toclean, so no rule sees
     * another rule's output within one call.
     */
    private void applyBlinkIdModel( String documentID, String documentVersion, String documentSide, HashMap<String, String> ocrResults )
    {
        String curr_key = documentID + "/" + documentVersion + "/" + documentSide;
        HashMap<String, String> ocrResults_temp = new HashMap<>();
        HashSet<String> ocrResults_toclean = new HashSet<>();

        applyBlinkIdModelWithSource("ML", curr_key, ocrResults, ocrResults_temp, ocrResults_toclean);
        applyBlinkIdModelWithSource("MRZ", curr_key, ocrResults, ocrResults_temp, ocrResults_toclean);
        applyBlinkIdModelWithSource("BARCODE", curr_key, ocrResults, ocrResults_temp, ocrResults_toclean);

        try {
            lockML.acquire();
        } catch (InterruptedException e) {}

        // Remove the fields that were moved, then commit the new values
        for ( String key : ocrResults_toclean ){
            ocrResults.remove( key );
        }

        for ( String key : ocrResults_temp.keySet() )
        {
            String val = ocrResults_temp.get( key );
            if  (val != null) {
                ocrResults.put(key, val);
            }
        }

        lockML.release();
    }


    /**
     * Reads rule nodes under "<prefix>/BLINKID/<source>/<field>" and stages results under
     * "<prefix>/<source>/<field>". For each field only the first rule found applies, in the order
     * move, join, copy.
     */
    private void applyBlinkIdModelWithSource( String src_name, String curr_key, HashMap<String, String> ocrResults,
                                              HashMap<String, String> ocrResults_temp, HashSet<String> ocrResults_toclean ) {
        String ml_key = curr_key + "/BLINKID/" + src_name;
        StringBuilder sb = new StringBuilder(512);

        // Get All nodes in ml_key
        ArrayList<String> fields = this.DM.getDocumentNodes( ml_key, true );
        // A source with no rule nodes changes nothing.
        if  (fields == null) return;

        for ( String f : fields )
        {
            // The builder is reused across fields, so it must be emptied before each one.
            sb.setLength(0);

            // Any field in ml_key has an specific sub-tag
            String source_field = ml_key + "/" + f;
            String target = curr_key + "/" + src_name + "/" + f;

            // Check move
            String move_field = this.DM.getDocumentNode( source_field + "/move", true );
            // Move takes the value of the named field as this field's value and schedules the
            // named key for removal. If the named field has no value, nothing is staged, and join
            // and copy are still skipped.
            if  (move_field != null)
            {
                // check if post-processing has some data
                String move_value = ocrResults.get(curr_key + "/" + src_name + "/" + move_field);
                if  ( move_value != null ) {
                    sb.append( move_value );
                    ocrResults_temp.put( target, sb.toString() );
                    // We must remove the old tag
                    ocrResults_toclean.add( curr_key + "/" + src_name + "/" + move_field );
                }

                continue;
            }

            // Check join
            String join_field = this.DM.getDocumentNode( source_field + "/join" , true );
            // Join concatenates the listed fields with the separator, skipping fields that have no
            // value. With "A,B,C", separator " ", A="x", B absent and C="z", the result is "x z".
            // With A absent and B="y", it starts with the separator: " y". With all fields absent,
            // an empty string is still staged and committed.
            if  (join_field != null)
            {
                // it must contain at least 2 elements
                String[] fields_to_join = join_field.split( Pattern.quote(",") ); // Split by ,
                // Fewer than two comma-separated names is a model error and throws rather than
                // being skipped.
                if  ( fields_to_join.length <= 1 ){
                    throw new AssertionError( "You must use join with at least 2 elements" );
                }

                // Check join separator
                String join_separator = this.DM.getDocumentNode( source_field + "/separator");

                // A join without a separator node also throws.
                if  ( join_separator == null ){
                    throw new AssertionError( "You must provide a separator for join operation" );
                }

                // Start joining data...
                String join_data = ocrResults.get(curr_key + "/" + src_name + "/" + fields_to_join[0] );
                if  ( join_data != null )  sb.append( join_data );

                for ( int i = 1; i < fields_to_join.length; i++ )
                {
                    join_data = ocrResults.get(curr_key + "/" + src_name + "/" + fields_to_join[i] );
                    if  ( join_data != null ) {
                        sb.append( join_separator );
                        sb.append( join_data );
                    }
                }

                // Commit data
                ocrResults_temp.put( target, sb.toString() );

                continue;
            }

            // Check copy
            String copy_keyword = this.DM.getDocumentNode( source_field + "/copy", true );
            // Copy behaves like move without removing the source key. A missing source value
            // stages nothing.
            if  (copy_keyword != null ) {

                String source_target = curr_key + "/" + src_name + "/" + copy_keyword;
                String source_value = ocrResults.get(source_target);
                if  ( source_value != null ){
                    sb.append( source_value );
                    ocrResults_temp.put( target, sb.toString() );
                }
            }


        }

    }

    /**
     * Null or empty values are never stored, so a missing key means no data. A later value for the
     * same key overwrites the earlier one.
     */
    private void addResultInOCRResults( HashMap<String, String> ocrResults, String ml_key, String key, String value )
    {
        if  ( value != null && !value.isEmpty() )
            ocrResults.put( ml_key + "/" + key, value );
    }
}
