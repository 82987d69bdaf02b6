package com.zaldedor.fphiselphidwidgetcore;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import com.microblink.entities.recognizers.blinkid.mrtd.MrzResult;
import com.microblink.image.Image;
import com.microblink.results.date.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This widget keeps the captured document bitmaps and writes MRZ fields into ocrResults under
 * "side/Field" keys.
 */
public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph {
    private WidgetDocumentManager DM;

    WidgetSelphIDDocumentType  scanType;

    Bitmap          lastDocumentImage = null;
    Bitmap          documentFrontImage = null;
    Bitmap          documentBackImage = null;

    Bitmap          cameraImageFull = null;  // Here we keep RAW full camera image

    //--------------------------------------------------------------------------
    // Update Full Document Image
    //--------------------------------------------------------------------------
    private void updateFullDocumentImage( Image fullDocumentImage, String side, WidgetSelphIDResult results, boolean overwrite ) {
        Bitmap bm;
        if (fullDocumentImage == null) {
            Log.e( "<SelphID>", "ERROR: FullDocumentImage not found" );
            return;
        }
        switch ( side ) {
            case "Front": {
                bm = results.getDocumentFrontImage();
                if (overwrite || bm == null) {
                    documentFrontImage = fullDocumentImage.convertToBitmap();
                    // lastDocumentImage always follows whichever side was stored most recently.
                    lastDocumentImage = documentFrontImage;
                    results.setFrontDocumentImage( documentFrontImage );

                    // The raw frame is stored only when raw images are enabled and a camera frame
                    // has been captured.
                    if ( getConfiguration().isGenerateRawImages() && cameraImageFull != null )
                        results.setRawFrontDocumentImage( Bitmap.createBitmap( cameraImageFull ) );

                    // Tokens for this side are cleared so they are not left paired with the newly
                    // stored image.
                    results.tokenFrontDocument = null;
                    results.tokenRawFrontDocument = null;

                    bm = documentFrontImage;
                } else {
                    bm = null;
                }
                break;
            }
            case "Back": {
                bm = results.getDocumentBackImage();
                if (overwrite || bm == null) {
                    documentBackImage = fullDocumentImage.convertToBitmap();
                    lastDocumentImage = documentBackImage;
                    results.setBackDocumentImage( documentBackImage );

                    if ( getConfiguration().isGenerateRawImages() && cameraImageFull != null )
                        results.setRawBackDocumentImage( Bitmap.createBitmap( cameraImageFull ) );

                    results.tokenBackDocument = null;
                    results.tokenRawBackDocument = null;

                    bm = documentBackImage;
                } else {
                    bm = null;
                }
                break;
            }
            default:
                Log.e( "<SelphID>", "Unrecognized SIDE '" + side + "'" );
                bm = null;
                break;
        }
        if ( bm != null ) {
            Log.i( "<SelphID>", "Document" + side + " Image (" + bm.getWidth() + "x" + bm.getHeight() + ")");
        } else {
            Log.w( "<SelphID>", "Document" + side + " Image NOT updated (overwrite=" + (overwrite ? "true":"false") + ")" );
        }
    }

    /**
     * Only the result images are cleared. Tokens and the cached bitmaps in this widget are left as
     * they are.
     */
    private void resetFullDocumentImage( String side, WidgetSelphIDResult results ) {
        switch ( side ) {
            case "Front":
                results.setFrontDocumentImage( null );
                results.setRawFrontDocumentImage( null );
                break;
            case "Back":
                results.setBackDocumentImage( null );
                results.setRawBackDocumentImage( null );
                break;
            default:
                Log.e( "<SelphID>", "Unrecognized SIDE '" + side + "'" );
                break;
        }
    }

    //----------------------------------------------------------------------
    // Parse MRZ With Result
    //----------------------------------------------------------------------
    private boolean parseMRZWithResult( MrzResult mrzData, String side, WidgetSelphIDResult results ) {
        int currentYear;
        int numLines;
        // Each entry is the index just before a line starts. Every line is followed by one
        // separator character, so 3 x 30 + 3 = 93 and 2 x 44 + 2 = 90, which are the lengths
        // checked below.
        int[]   qmr3 = { -1, 30, 61 };
        int[]   qmr2 = { -1, 44 };
        int[]   qmd = qmr3;
        String r;

        // This returns early only when the MRZ is both unparsed and empty. Parsed but empty text
        // fails the length check instead.
        if (!mrzData.isMrzParsed() && mrzData.getMrzText().length() <= 0)
            return false;

        // Passports default to 2 lines and other types to 3. A configured "side/lines" value
        // overrides that and must be numeric.
        numLines = (scanType != WidgetSelphIDDocumentType.DTPassport) ? 3 : 2;
        r = DM.getDocumentNode( side + "/lines", true );
        if ( r != null ) numLines = Integer.parseInt( r );

        currentYear = Calendar.getInstance().get( Calendar.YEAR );

        String text = mrzData.getMrzText();
        // These two entries are written before the length check, so they remain even when the MRZ
        // is rejected.
        results.ocrResults.put(side+"/Verified", mrzData.isMrzVerified()?"YES":"NO");
        results.ocrResults.put(side+"/MrzText", mrzData.getMrzText());

        if (text.length() == 93) { // 3 LINES FORMAT
            if (numLines != 3)
            {
                Log.w( "<SelphID>", "WARNING: MRZ has 3 lines. Expected "+numLines+"!" );
                return false;
            }
        } else if (text.length() == 90) { // 2 LINES FORMAT
            if (numLines != 2) {
                Log.w( "<SelphID>", "WARNING: MRZ has 2 lines. Expected "+numLines+"!" );
                return false;
            }
            qmd = qmr2;
        } else { // MRZ Not recognized...
            Log.e( "<SelphID>", "ERROR: MRZ NOT RECOGNIZED!" );
            return false;
        }

        // Characters per MRZ line: 30 for the 3-line layout, 44 for the 2-line one. It is used for
        // the "??" split fields below.
        int len = qmd[1] - qmd[0] - 1;

        ArrayList<String> list;
        list = DM.getDocumentNodes( side, true );
        // With no document configuration, the MRZ decoder's own fields are stored, with "<"
        // fillers turned into spaces.
        if ( list == null || list.size() <= 0 ) {
            // Default fields (no document configuration)
            String nFnam = "", nLnam = "";
            String val;

            r = mrzData.getDocumentCode().replace("<", " ").trim();
            results.ocrResults.put(side+"/DocumentCode", r);
            r = mrzData.getIssuer().replace("<", " ").trim();
            results.ocrResults.put(side+"/Issuer", r);
            r = mrzData.getDocumentNumber().replace("<", " ").trim();
            results.ocrResults.put(side+"/DocumentNumber", r);
            r = mrzData.getOpt1().replace("<", " ").trim();
            results.ocrResults.put(side+"/Opt1", r);
            r = printMBDate( mrzData.getDateOfBirth().getDate(), "dd/MM/YYYY" );
            results.ocrResults.put(side+"/DateOfBirth", r);
            r = mrzData.getGender().replace("<", " ").trim();
            results.ocrResults.put(side+"/Gender", r);
            r = printMBDate( mrzData.getDateOfExpiry().getDate(), "dd/MM/YYYY" );
            results.ocrResults.put(side+"/DateOfExpiry", r);
            r = mrzData.getNationality().replace("<", " ").trim();
            results.ocrResults.put(side+"/Nationality", r);
            r = mrzData.getOpt2().replace("<", " ").trim();
            results.ocrResults.put(side+"/Opt2", r);
            r = mrzData.getPrimaryId().replace("<", " ").trim();
            results.ocrResults.put(side+"/PrimaryID", r);
            nLnam = substituteSpecialStringsInMRZ(r);
            r = mrzData.getSecondaryId().replace("<", " ").trim();
            results.ocrResults.put(side+"/SecondaryID", r);
            nFnam = substituteSpecialStringsInMRZ(r);
            results.ocrResults.put(side+"/LastName",  nLnam);
            results.ocrResults.put(side+"/FirstName", nFnam );
            val = nFnam + " " + nLnam;
            results.ocrResults.put(side+"/FullName", val);

            r = mrzData.getDocumentNumber();
            r = r.replace("<", " ").trim();
            results.ocrResults.put(side+"/NfcKey", r);
        } else {
            // Parse fields according to the document configuration list.
            Pattern cond = Pattern.compile("([0-9A-Za-z]+) ?\\=\\= ?([0-9A-Za-z]+) ?\\? ?([0-9A-Za-z]+) ?\\: ?([0-9A-Za-z]+)");

            for ( String key : list ) {
                String rkey;
                rkey = DM.getDocumentNode(side + "/" + key + "/tag");
                // Only configuration nodes tagged "field" are read from the MRZ.
                if (!rkey.equals("field")) {
                    continue;
                }

                rkey = side+"/"+key+"/line";
                String lstr = DM.getDocumentNode(rkey);
                rkey = side+"/"+key+"/starts";
                String sstr = DM.getDocumentNode(rkey);
                rkey = side+"/"+key+"/count";
                String cstr = DM.getDocumentNode(rkey);

                // Configured lines are 1-based. An out-of-range line aborts the whole parse, but
                // fields already stored stay in ocrResults.
                int lnum = Integer.parseInt( lstr ) - 1;
                if (lnum < 0 || lnum >= qmd.length) return false;

                // "??" as count takes the text before the first "<<" on the line. "??" as start
                // takes the text after it, or "" if there is none. The count check wins when both
                // are "??".
                if ( cstr.equals("??") ) {
                    r = text.substring(qmd[lnum] + 1, qmd[lnum] + 1 + len).split("<<")[0];
                } else if ( sstr.equals("??") ) {
                    String[] pts = text.substring(qmd[lnum] + 1, qmd[lnum] + 1 + len).split("<<");
                    r = pts.length > 1 ? pts[1] : "";
                } else {
                    int start = Integer.parseInt(sstr);
                    int count = Integer.parseInt(cstr);
                    r = text.substring(qmd[lnum] + start, qmd[lnum] + start + count);
                }

                r = r.replace("<", " ").trim();

                // Conditional key "field == value ? keyIfEqual : keyOtherwise"
                Matcher matcher = cond.matcher(key);
                if (matcher.find()) {
                    String condKey = matcher.group(1);
                    String condValue = matcher.group(2);
                    key = matcher.group(3);
                    String elseKey = matcher.group(4);
                    String current = results.ocrResults.get(side + "/" + condKey);
                    if (current == null || !current.equals(condValue)) {
                        key = elseKey;
                    }
                }

                switch (key) {
                    case "DateOfBirth":
                        r = parseDateInFormatYYMMDD(r, currentYear, "dd/MM/YYYY");
                        break;
                    case "DateOfExpiry":
                        // The expiry limit is 50 years ahead, so two-digit expiry years resolve to
                        // the 2000s far more often than birth years do.
                        r = parseDateInFormatYYMMDD(r, currentYear + 50, "dd/MM/YYYY");
                        break;
                    case "FirstName":
                        // The name is also kept as SecondaryID/PrimaryID before "NXX"/"UXX" are
                        // substituted.
                        results.ocrResults.put(side + "/SecondaryID", r);
                        r = substituteSpecialStringsInMRZ(r);
                        break;
                    case "LastName":
                        results.ocrResults.put(side + "/PrimaryID", r);
                        r = substituteSpecialStringsInMRZ(r);
                        break;
                    default:
                        break;
                }
                results.ocrResults.put(side + "/" + key, r);
            }

            // Compose the full name from the parsed parts
            String v0, v1, val;
            v0 = results.ocrResults.get(side + "/FirstName");
            v1 = results.ocrResults.get(side + "/LastName");
            // FullName is written only when both name parts were produced by the configuration.
            if (v0 != null && v1 != null) {
                val = v0 + " " + v1;
                results.ocrResults.put(side + "/FullName", val);
            }
        }

        return true;
    }

    //----------------------------------------------------------------------
    // Substitute Special Characters
    //----------------------------------------------------------------------
    String substituteSpecialStringsInMRZ( String primaryId ) {
        if (primaryId == null)
            return null;

        // In the MRZ, "NXX" and "UXX" stand for Ñ and Ü.
        primaryId = primaryId.replace("NXX", "Ñ");
        primaryId = primaryId.replace("UXX", "Ü");

        return primaryId;
    }

    //----------------------------------------------------------------------
    // Parse Date with Country
    //----------------------------------------------------------------------
    String parseDateWithDate( String r, int limit, String country ) {
        // Only "US" reads month first and prints "MM/dd/YYYY". Every other country reads year
        // first.
        if ( country.equals("US") ) {
            r = parseDateInFormatMMDDYY( r, limit, "MM/dd/YYYY" );
        } else {
            r = parseDateInFormatYYMMDD( r, limit, "dd/MM/YYYY" );
        }
        return r;
    }

    //----------------------------------------------------------------------
    // Parse Date in YYMMDD Format
    //----------------------------------------------------------------------
    String parseDateInFormatYYMMDD( String r, int yearLimit, String format ) {
        if (r.matches("[0-9]{6}")) {
            String year  = r.substring(0,2);
            String month = r.substring(2,4);
            String day   = r.substring(4,6);
            // Two-digit years are placed in the 2000s unless that passes yearLimit. With a limit
            // of the current year, "850312" gives 2085 > limit, so "19"+"85" is used, and
            // "dd/MM/YYYY" becomes "12/03/1985".
            year = Integer.parseInt(year)+2000 > yearLimit ? "19"+year : "20"+year;

            // Placeholders are plain text, not SimpleDateFormat patterns. Both "DD" and "dd"
            // receive the day.
            r = format.replace("DD", day);      // Day 01-31
            r = r.replace("dd", day);
            r = r.replace("MM", month);         // Month 01-12
            r = r.replace("YYYY", year);        // Year 4-digits
        } else if (r.matches("[0-9]{8}")) {
            String year  = r.substring(0,4);
            String month = r.substring(4,6);
            String day   = r.substring(6,8);

            r = format.replace("DD", day);       // Day 01-31
            r = r.replace("dd", day);
            r = r.replace("MM", month);         // Month 01-12
            r = r.replace("YYYY", year);        // Year 4-digits
        }
        return r;
    }

    //----------------------------------------------------------------------
    // Parse Date in MMDDYY Format
    //----------------------------------------------------------------------
    String parseDateInFormatMMDDYY( String r, int yearLimit, String format ) {
        if (r.matches("[0-9]{6}")) {
            String month = r.substring(0,2);
            String day   = r.substring(2,4);
            String year  = r.substring(4,6);
            year = Integer.parseInt(year)+2000 > yearLimit ? "19"+year : "20"+year;

            r = format.replace("DD", day);      // Day 01-31
            r = r.replace("dd", day);
            r = r.replace("MM", month);         // Month 01-12
            r = r.replace("YYYY", year);        // Year 4-digits
        } else if (r.matches("[0-9]{8}")) {
            String month = r.substring(0,2);
            String day   = r.substring(2,4);
            String year  = r.substring(4,8);

            r = format.replace("DD", day);      // Day 01-31
            r = r.replace("dd", day);
            r = r.replace("MM", month);         // Month 01-12
            r = r.replace("YYYY", year);        // Year 4-digits
        }
        return r;
    }

    //----------------------------------------------------------------------
    // Print Microblink Date
    //----------------------------------------------------------------------
    String printMBDate( Date d, String format ) {
        return printMBDate( d, format, 0, 0 );
    }

    String printMBDate( Date d, String format, int dDay, int dMonth ) {
        if (d == null) return "";

        // A year of 0 is treated as no date, giving "". Month or day values of 0 fall back to
        // dMonth and dDay, which print as "00" through the two-argument overload.
        if (d.getYear() == 0) return "";

        String year  = Integer.toString( d.getYear() );
        String month = String.format(Locale.ENGLISH, "%02d", (d.getMonth() > 0) ? d.getMonth() : dMonth);
        String day   = String.format(Locale.ENGLISH, "%02d",    (d.getDay() > 0) ? d.getDay() : dDay);

        format = format.replace("YYYY", year);
        format = format.replace("MM", month);
        format = format.replace("DD", day);
        format = format.replace("dd", day);
        return format;
    }

}
