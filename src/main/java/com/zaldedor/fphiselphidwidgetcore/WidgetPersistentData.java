package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.Bitmap;

import com.microblink.directApi.RecognizerRunner;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Storage for persistent data like images and tokens.
 */
public class WidgetPersistentData {

    /**
     * internal single instance of this public class
     */
    private static WidgetPersistentData mInstance = null;

    private WidgetPersistentData() {
    }

    /**
     * Returns the single instance of PersistentData class
     * @return localInstance of the PersistentData class
     */
    public static WidgetPersistentData getInstance(){
        // Created lazily on first use. The check is not synchronized, so it is expected to be
        // reached from one thread.
        if (mInstance == null){
            mInstance = new WidgetPersistentData();
        }

        return mInstance;
    }

    /**
     * The setter stores a shallow copy, so later changes to the caller's map do not reach this
     * field. The runners themselves are shared. Passing null clears the field.
     */
    HashMap<String, RecognizerRunner> recognizerRunners = null;
    public void setFrontBlinkIdRecognizerRunners(HashMap<String, RecognizerRunner> _recognizerRunners) {

        if (_recognizerRunners != null) {
            recognizerRunners = new HashMap<>(_recognizerRunners);
        }else{
            recognizerRunners = null;
        }
    }
    /**
     * Returns the stored map itself, not a copy. Changes made by the caller alter what every later
     * caller sees.
     */
    public HashMap<String, RecognizerRunner> getFrontBlinkIdRecognizerRunners() {
        return recognizerRunners;
    }
    /**
     * Same copy-on-set, share-on-get rule as the runner map.
     */
    HashMap<String, RecognizerBundle> recognizerBundleDictionary = null;
    public void setFrontBlinkIdRecognizerBundles(HashMap<String, RecognizerBundle> _recognizerBundleDictionary) {
        if (_recognizerBundleDictionary != null) {
            recognizerBundleDictionary = new HashMap<String, RecognizerBundle>(_recognizerBundleDictionary);
        }else{
            recognizerBundleDictionary = null;
        }
    }
    public HashMap<String, RecognizerBundle> getFrontBlinkIdRecognizerBundles() {
        return recognizerBundleDictionary;
    }
    /**
     * The copy is shallow, so the ArrayList values are shared with the caller. Adding to one of
     * those lists is visible here.
     */
    HashMap<String, ArrayList<Recognizer>> recognizersDictionary = null;
    public void setFrontBlinkIdRecognizersDictionary(HashMap<String, ArrayList<Recognizer>> _recognizersDictionary) {
        if (_recognizersDictionary != null) {
            recognizersDictionary = new HashMap<>(_recognizersDictionary);
        }else{
            recognizersDictionary = null;
        }
    }
    public HashMap<String, ArrayList<Recognizer>> getFrontBlinkIdRecognizersDictionary() {
        return recognizersDictionary;
    }
    private Bitmap frontDocument = null;
    private Bitmap backDocument = null;
    private Bitmap faceImage = null;
    private Bitmap rawFrontDocument = null;
    private Bitmap rawBackDocument = null;
    private Bitmap signatureImage = null;
    private Bitmap fingerprintImage = null;
    private Bitmap testingImage = null;

    private String tokenFrontDocument = null;
    private String tokenBackDocument = null;
    private String tokenFaceImage = null;
    private String tokenRawFrontDocument = null;
    private String tokenRawBackDocument = null;
    private String tokenSignatureImage = null;
    private String tokenFingerprintImage = null;

    private String tokenOCR;

    /**
     * Neither clearData nor removeAllImages touches this flag. Only Reset brings it back to false,
     * by building a new instance.
     */
    private boolean _enableImages = false;

    /**
     * Sets the frontDocument bitmap.
     * @param frontDocument
     */
    public void setFrontDocumentImage(Bitmap frontDocument){
        this.frontDocument = frontDocument;
    }

    /**
     * Sets the backDocument bitmap.
     * @param backDocument
     */
    public void setBackDocumentImage(Bitmap backDocument){
        this.backDocument = backDocument;
    }

    /**
     * Sets the faceImage bitmap.
     * @param faceImage
     */
    public void setFaceImage(Bitmap faceImage){
        this.faceImage = faceImage;
    }

    /**
     * Sets the RawFrontDocumentImage bitmap.
     * @param rawFrontDocument
     */
    public void setRawFrontDocumentImage(Bitmap rawFrontDocument) {
        this.rawFrontDocument = rawFrontDocument;
    }

    /**
     * Sets the RawBackDocumentImage bitmap.
     * @param rawBackDocument
     */
    public void setRawBackDocumentImage(Bitmap rawBackDocument) {
        this.rawBackDocument = rawBackDocument;
    }

    /**
     * Sets the SignatureImage bitmap.
     * @param signatureImage
     */
    public void setSignatureImage(Bitmap signatureImage){
        this.signatureImage = signatureImage;
    }

    /**
     * Sets the FingerprintImage bitmap.
     * @param fingerprintImage
     */
    public void setFingerprintImage(Bitmap fingerprintImage){
        this.fingerprintImage = fingerprintImage;
    }

    /**
     * Sets the testingImage bitmap.
     * @param testingImage
     */
    public void setTestingImage(Bitmap testingImage){
        this.testingImage = testingImage;
    }

    /**
     * Releases the document, face and testing bitmaps.
     */
    public void removeAllImages(){
        frontDocument = null;
        backDocument = null;
        faceImage = null;
        rawFrontDocument = null;
        rawBackDocument = null;
        testingImage = null;
    }

    /**
     * Releases the stored bitmaps (except the testing image) and tokens.
     */
    public void clearData(){
        // testingImage, the three recognizer maps and the images flag are left as they are.
        frontDocument = null;
        tokenFrontDocument = null;
        rawFrontDocument = null;
        tokenRawFrontDocument = null;
        backDocument = null;
        tokenBackDocument = null;
        rawBackDocument = null;
        tokenRawBackDocument = null;
        faceImage = null;
        tokenFaceImage = null;
        fingerprintImage = null;
        tokenFingerprintImage = null;
        signatureImage = null;
        tokenSignatureImage = null;

        tokenOCR = null;
    }

    /**
     * Sets the TokenOCR string.
     * @param tokenOCR
     */
    public void setTokenOCR(String tokenOCR){
        this.tokenOCR = tokenOCR;
    }
    /**
     * Sets the tokenFrontDocument string.
     * @param tokenFrontDocument
     */
    public void setTokenFrontDocument(String tokenFrontDocument){
        this.tokenFrontDocument = tokenFrontDocument;
    }
    /**
     * Sets the tokenBackDocument string.
     * @param tokenBackDocument
     */
    public void setTokenBackDocument(String tokenBackDocument){
        this.tokenBackDocument = tokenBackDocument;
    }
    /**
     * Sets the tokenFaceImage string.
     * @param tokenFaceImage
     */
    public void setTokenFaceImage(String tokenFaceImage){
        this.tokenFaceImage = tokenFaceImage;
    }
    /**
     * Sets the tokenRawFrontDocument string.
     * @param tokenRawFrontDocument
     */
    public void setTokenRawFrontDocument(String tokenRawFrontDocument) {
        this.tokenRawFrontDocument = tokenRawFrontDocument;
    }
    /**
     * Sets the tokenRawBackDocument string.
     * @param tokenRawBackDocument
     */
    public void setTokenRawBackDocument(String tokenRawBackDocument) {
        this.tokenRawBackDocument = tokenRawBackDocument;
    }
    /**
     * Sets the tokenSignatureImage string.
     * @param tokenSignatureImage
     */
    public void setTokenSignatureImage(String tokenSignatureImage){
        this.tokenSignatureImage = tokenSignatureImage;
    }
    /**
     * Sets the tokenFingerprintImage string.
     * @param tokenFingerprintImage
     */
    public void setTokenFingerprintImage(String tokenFingerprintImage){
        this.tokenFingerprintImage = tokenFingerprintImage;
    }

    /**
     * Gets the frontDocument bitmap.
     */
    public Bitmap getFrontDocumentImage(){
        return this.frontDocument;
    }

    /**
     * Gets the backDocument bitmap.
     */
    public Bitmap getBackDocumentImage(){
        return this.backDocument;
    }

    /**
     * Gets the faceImage bitmap.
     */
    public Bitmap getFaceImage(){
        return this.faceImage;
    }

    /**
     * Gets the rawFrontDocument bitmap.
     */
    public Bitmap getRawFrontDocumentImage(){
        return this.rawFrontDocument;
    }

    /**
     * Gets the rawBackDocument bitmap.
     */
    public Bitmap getRawBackDocumentImage(){
        return this.rawBackDocument;
    }

    /**
     * Gets the signatureImage bitmap.
     */
    public Bitmap getSignatureImage(){
        return this.signatureImage;
    }

    /**
     * Gets the fingerprintImage bitmap.
     */
    public Bitmap getFingerprintImage(){
        return this.fingerprintImage;
    }

    /**
     * Gets the testingImage bitmap.
     */
    public Bitmap getTestingImage(){
        return this.testingImage;
    }

    /**
     * Gets the tokenOCR string.
     */
    public String getTokenOCR(){
        return this.tokenOCR;
    }

    /**
     * Gets the tokenFrontDocument string.
     */
    public String getTokenFrontDocument(){
        return this.tokenFrontDocument;
    }

    /**
     * Gets the tokenBackDocument string.
     */
    public String getTokenBackDocument(){
        return this.tokenBackDocument;
    }

    /**
     * Gets the tokenFaceImage string.
     */
    public String getTokenFaceImage(){
        return this.tokenFaceImage;
    }

    /**
     * Gets the tokenRawFrontDocument string.
     */
    public String getTokenRawFrontDocument(){
        return this.tokenRawFrontDocument;
    }

    /**
     * Gets the tokenRawBackDocument string.
     */
    public String getTokenRawBackDocument(){
        return this.tokenRawBackDocument;
    }

    /**
     * Gets the tokenSignatureImage string.
     */
    public String getTokenSignatureImage(){
        return this.tokenSignatureImage;
    }

    /**
     * Gets the tokenFingerprintImage string.
     */
    public String getTokenFingerprintImage(){
        return this.tokenFingerprintImage;
    }

    public boolean isImagesEnabled() {
        return _enableImages;
    }

    public void enableImages(boolean enableImages) {
        this._enableImages = enableImages;
    }

    /**
     * Resets the PersistentData information.
     */
    public static void Reset(){
        getInstance().clearData();
        getInstance().removeAllImages();
        mInstance = null;
    }

}
