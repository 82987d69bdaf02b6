/*
 * Carries the outcome of a widget capture: the captured document, the last action and progress
 * before closing, OCR key/value pairs, a matching score, an optional WidgetException, and image
 * bitmaps and token strings. The image and token getters read from the WidgetPersistentData
 * singleton rather than from this object's fields, while the image setters write to both places.
 * Only the scalar fields, the OCR map and the exception travel through the Parcel. Bitmaps and
 * tokens are not written, so a result rebuilt by CREATOR still answers the image and token getters
 * from the singleton.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

////////////////////////////////////////////////////////////////////////////////
/**
 * Encapsulates a result from the Widget.
 */
public class WidgetSelphIDResult implements Parcelable {

    protected String documentCaptured = null;
    public String getDocumentCaptured() { return documentCaptured; }

    protected String lastActionBeforeClose = null;
    public String getLastActionBeforeClose() { return lastActionBeforeClose; }

    protected int captureProgress = 0;
    public int getCaptureProgress() { return captureProgress; }

    protected float matchingSidesScore;
    public float getMatchingSidesScore() { return matchingSidesScore; }

    /**
     * The image fields are set by the setters and cleared by removeAllImages and
     * removeAllLocalImages, but the getters below return the singleton's copy. A result whose
     * setter was never called therefore still returns whatever the singleton currently holds.
     */
    protected Bitmap documentFrontImage = null;
    public Bitmap getDocumentFrontImage() {
        return WidgetPersistentData.getInstance().getFrontDocumentImage();
    }


    protected Bitmap documentBackImage = null;
    public Bitmap getDocumentBackImage() {
        return WidgetPersistentData.getInstance().getBackDocumentImage();
    }

    protected Bitmap faceImage = null;
    public Bitmap getFaceImage() {
        return WidgetPersistentData.getInstance().getFaceImage();
    }

    protected Bitmap rawDocumentFrontImage = null;
    public Bitmap getRawDocumentFrontImage() {
        return WidgetPersistentData.getInstance().getRawFrontDocumentImage();
    }

    protected Bitmap rawDocumentBackImage = null;
    public Bitmap getRawDocumentBackImage() {
        return WidgetPersistentData.getInstance().getRawBackDocumentImage();
    }

    protected Bitmap signatureImage = null;
    public Bitmap getSignatureImage()  {
        return  WidgetPersistentData.getInstance().getSignatureImage();
    }

    protected Bitmap fingerprintImage = null;
    public Bitmap getFingerprintImage()  {
        return WidgetPersistentData.getInstance().getFingerprintImage();

    }
    private WidgetException _exception = null;
    public WidgetException getException() { return _exception; }
    public void  setException(WidgetException exception) {_exception = exception;}

    /**
     * The field is public and replaceable, and the map constructor stores the caller's map itself.
     * A null map is parcelled the same as an empty one.
     */
    public HashMap<String, String> ocrResults = new HashMap<String, String>();

    /**
     * Token fields are written only by the setters and cleared by removeAllTokens. The token
     * getters return WidgetPersistentData's values, so these fields do not affect what the getters
     * return.
     */
    protected  String tokenOCR;
    protected  String tokenFrontDocument;
    protected  String tokenBackDocument;
    protected  String tokenFaceImage;
    protected  String tokenRawFrontDocument;
    protected  String tokenRawBackDocument;

    protected  String tokenSignatureImage = null;
    protected  String tokenFingerprintImage = null;

    public WidgetSelphIDResult(){}
    public WidgetSelphIDResult(WidgetException exception) {
        _exception = exception;
    }
    /**
     * Sets the exception, last action and progress. Every other field keeps its default, so the
     * OCR map starts empty.
     */
    public WidgetSelphIDResult( WidgetException exception, String lastActionBeforeClose, int captureProgress) {
        _exception = exception;
        this.lastActionBeforeClose = lastActionBeforeClose;
        this.captureProgress = captureProgress;
    }
    public WidgetSelphIDResult (HashMap<String, String> ocrResults){
        this.ocrResults = ocrResults;
    }

    @Override
    public int describeContents() {return 0;}

    /**
     * Writes fields in a fixed order that createFromParcel reads back one for one:
     * documentCaptured, lastActionBeforeClose, captureProgress, the OCR count and pairs,
     * matchingSidesScore, then the exception flag and value. Adding or reordering a field here
     * needs the same change there, or every later read shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(documentCaptured);
        dest.writeString(lastActionBeforeClose);
        dest.writeInt(captureProgress);

        // The count goes first so the reader knows how many key/value strings follow. For a map
        // {a=1, b=2} this writes 2, then a, 1, b, 2 in the map's iteration order. A null or empty
        // map writes only 0.
        if(ocrResults != null && ocrResults.size() > 0) {
            dest.writeInt(ocrResults.size());
            for (Map.Entry<String, String> entry : ocrResults.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
        else{
            dest.writeInt(0);
        }

        dest.writeFloat(matchingSidesScore);

        // The 1/0 flag lets the reader skip readParcelable when there is no exception.
        if (_exception != null) {
            dest.writeInt(1);
            dest.writeParcelable(_exception, flags);
        } else
            dest.writeInt(0);

    }

    public static final Parcelable.Creator<WidgetSelphIDResult> CREATOR = new Parcelable.Creator<WidgetSelphIDResult>() {
        public WidgetSelphIDResult createFromParcel(Parcel p) {
            WidgetSelphIDResult result = new WidgetSelphIDResult();
            result.documentCaptured = p.readString();
            result.lastActionBeforeClose = p.readString();
            result.captureProgress = p.readInt();
            // A fresh map is always created, so an unparcelled result never has a null ocrResults,
            // even when the count read is 0.
            result.ocrResults = new HashMap<>();
            int ocrSize = p.readInt();
            if (ocrSize != 0) {
                for (int i = 0; i < ocrSize; i++) {
                    String key = p.readString();
                    String value = p.readString();
                    result.ocrResults.put(key, value);
                }
            }
            result.matchingSidesScore = p.readFloat();
            // WidgetException's class loader is passed so the parcelable can be instantiated on
            // the receiving side.
            if (p.readInt() != 0)
                result._exception = p.readParcelable(WidgetException.class.getClassLoader());
            return result;
        }

        public WidgetSelphIDResult[] newArray(int size) {
            return new WidgetSelphIDResult[size];
        }

    };
    /**
     * Each image setter stores the bitmap locally and in the singleton, and the singleton copy is
     * what the getters return.
     */
    public void setFrontDocumentImage(Bitmap image){
        this.documentFrontImage = image;
        WidgetPersistentData.getInstance().setFrontDocumentImage(image);
    }

    public void setBackDocumentImage(Bitmap image){
        this.documentBackImage = image;
        WidgetPersistentData.getInstance().setBackDocumentImage(image);
    }

    public void setFaceImage(Bitmap image){
        this.faceImage = image;
        WidgetPersistentData.getInstance().setFaceImage(image);
    }

    public void setRawFrontDocumentImage(Bitmap image){
        this.rawDocumentFrontImage = image;
        WidgetPersistentData.getInstance().setRawFrontDocumentImage(image);
    }

    public void setRawBackDocumentImage(Bitmap image){
        this.rawDocumentBackImage = image;
        WidgetPersistentData.getInstance().setRawBackDocumentImage(image);
    }

    public void setSignatureImage(Bitmap image){
        this.signatureImage = image;
        WidgetPersistentData.getInstance().setSignatureImage(image);

    }

    public void setFingerprintImage(Bitmap image){
         this.fingerprintImage = image;
         WidgetPersistentData.getInstance().setFingerprintImage(image);

    }


    public void setTokenOCR(String tkn){
        this.tokenOCR = tkn;
    }

    public void setTokenFrontDocument(String tkn){
        this.tokenFrontDocument = tkn;
    }

    public void setTokenBackDocument(String tkn){
        this.tokenBackDocument = tkn;
    }

    public void setTokenFaceImage(String tkn){
        this.tokenFaceImage = tkn;
    }

    public void setTokenRawFrontDocument(String tkn){
        this.tokenRawFrontDocument = tkn;
    }

    public void setTokenRawBackDocument(String tkn) {
        this.tokenRawBackDocument = tkn;
    }

    public void setTokenSignatureImage(String tkn) {
        this.tokenSignatureImage = tkn;
    }

    public void setTokenFingerprintImage(String tkn) {
        this.tokenFingerprintImage = tkn;
    }

    /**
     * Clears the five document and face fields and asks the singleton to drop its images. The
     * local signature and fingerprint fields are not touched here.
     */
    public void removeAllImages(){
        this.documentFrontImage = null;
        this.documentBackImage = null;
        this.faceImage = null;
        this.rawDocumentFrontImage = null;
        this.rawDocumentBackImage = null;
        WidgetPersistentData.getInstance().removeAllImages();
    }

    /**
     * Does the same local clearing as removeAllImages without the singleton call, so the image
     * getters keep returning the stored bitmaps.
     */
    public void removeAllLocalImages(){
        this.documentFrontImage = null;
        this.documentBackImage = null;
        this.faceImage = null;
        this.rawDocumentFrontImage = null;
        this.rawDocumentBackImage = null;

    }
    /**
     * Clears all eight local token fields. The token getters read the singleton, so their results
     * are unchanged by this call.
     */
    public void removeAllTokens(){
        this.tokenBackDocument = null;
        this.tokenFaceImage = null;
        this.tokenFingerprintImage = null;
        this.tokenFrontDocument = null;
        this.tokenRawBackDocument = null;
        this.tokenRawFrontDocument = null;
        this.tokenSignatureImage = null;
        this.tokenOCR = null;
    }

    public String getTokenOCR() {
        return WidgetPersistentData.getInstance().getTokenOCR() ;
    }

    public String getTokenFrontDocument() {
        return WidgetPersistentData.getInstance().getTokenFrontDocument();
    }

    public String getTokenBackDocument() {
        return WidgetPersistentData.getInstance().getTokenBackDocument();
    }

    public String getTokenFaceImage() {
        return WidgetPersistentData.getInstance().getTokenFaceImage();
    }

    public String getTokenRawFrontDocument() {
        return WidgetPersistentData.getInstance().getTokenRawFrontDocument();
    }

    public String getTokenRawBackDocument() {
        return WidgetPersistentData.getInstance().getTokenRawBackDocument();
    }

    public String getTokenSignatureImage() {
        return WidgetPersistentData.getInstance().getTokenSignatureImage();
    }

    public String getTokenFingerprintImage() {
        return WidgetPersistentData.getInstance().getTokenFingerprintImage();
    }
}
