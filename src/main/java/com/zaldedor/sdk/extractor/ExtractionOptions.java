package com.zaldedor.sdk.extractor;

import com.zaldedor.sdk.imaging.Rectangle;

/**
 * Thin wrapper over a native options object. Every accessor forwards to the handle in ptr, and no
 * value is cached on the Java side.
 */
public class ExtractionOptions
{

    static {
        // The library must be loaded before any native method of this class runs, so it is loaded
        // once when the class initializes.
        System.loadLibrary("FPhi.Extractor");
    }

    /**
     * Native handle, set once by a constructor and released by finalize.
     */
    private long ptr;

    private native long nCreate();

    private native long nCreate2(long srcNative);

    private native void nDestroy(long nativeExtractionOptions);

    private native int nGetExtractionMode(long nativeExtractionOptions);

    private native void nSetExtractionMode(long nativeExtractionOptions, int extractionMode);

    private native int nGetLivenessTag(long nativeExtractionOptions);

    private native void nSetLivenessTag(long nativeExtractionOptions, int livenessTag);

    private native byte[] nGetUserTags(long nativeExtractionOptions);

    private native void nSetUserTags(long nativeExtractionOptions, byte[] byUserTagsValue);

    private native boolean nGetSmartMinIOD(long nativeExtractionOptions);

    private native void nSetSmartMinIOD(long nativeExtractionOptions, boolean bSmartMinIOD);

    private native boolean nGetSmartROI(long nativeExtractionOptions);

    private native void nSetSmartROI(long nativeExtractionOptions, boolean bSmartROI);

    private native int nGetLivenessDetectionPrecision(long nativeExtractionOptions);

    private native void nSetLivenessDetectionPrecision(long nativeExtractionOptions, int livenessPrecision);

    private native int nGetRawTemplates(long nativeExtractionOptions);

    private native void nSetRawTemplates(long nativeExtractionOptions, int iRawTemplates);

    private native boolean nGetRawTemplatesCompressed(long nativeExtractionOptions);

    private native void nSetRawTemplatesCompressed(long nativeExtractionOptions, boolean bCompressed);

    private native Rectangle nGetROI(long nativeExtractionOptions);

    private native void nSetROI(long nativeExtractionOptions, Rectangle rectROI);

    private native int nGetImageQualityFilter(long nativeExtractionOptions);

    private native void nSetImageQualityFilter(long nativeExtractionOptions, int imageFilter);

    private native int nGetPatternQualityFilter(long nativeExtractionOptions);

    private native void nSetPatternQualityFilter(long nativeExtractionOptions, int patternFilter);

    private native boolean nGetFrontalFaceDetectorOnly(long nativeExtractionOptions);

    private native void nSetFrontalFaceDetectorOnly(long nativeExtractionOptions, boolean bFrontalFaceDetectorOnly);

    public ExtractionOptions()
    {
        ptr = this.nCreate();
    }

    /**
     * Wraps an existing native object
     * @param src Native pointer
     */
    public ExtractionOptions( long src )
    {
        // The handle is adopted as is and finalize destroys it. It must not be destroyed elsewhere
        // or wrapped by a second instance.
        ptr = src;
    }

    /**
     * Copy Constructor
     * @param source Source object copied in this object
     */
    public ExtractionOptions(ExtractionOptions source)
    {
        if(source == null)
        {
            throw new NullPointerException();
        }
        // nCreate2 makes a separate native copy, so the source and the copy each free their own
        // handle and may be collected in any order.
        ptr = nCreate2(source.getPtr());
    }

    @Override
    protected void finalize() throws Throwable {
        // This destroys the native object. After it runs, the handle must not be used again.
        nDestroy(ptr);
        super.finalize();
    }

    public long getPtr()
    {
        return ptr;
    }

    /**
     * Extraction mode (Register or Authenticate).
     * @return Extraction mode
     */
    public ExtractionMode getExtractionMode()
    {
        // Codes other than 0, 1 or 2 from the native side yield null here.
        return ExtractionMode.getEnum(nGetExtractionMode(ptr));
    }

    /**
     * Set the mode used for extraction
     * @param extractionMode Extraction mode
     */
    public void setExtractionMode(ExtractionMode extractionMode)
    {
        if(extractionMode == null)
        {
            throw new NullPointerException();
        }
        // The native side receives the numeric code, not the ordinal.
        nSetExtractionMode(ptr,ExtractionMode.getValue(extractionMode));
    }

    /**
     * Allows to specify which kind of liveness check to use.
     * @return Value that treats the class LivenessDiagnostic
     */
    public int getLivenessTag() {
        return nGetLivenessTag(ptr);
    }

    public void setLivenessTag(int livenessTag)
    {
        // No range check is made here. The value reaches the native side unchanged.
        nSetLivenessTag(ptr,livenessTag);
    }

    /**
     * User data to store in the template, not analyzed
     * @return Array of bytes
     */
    public byte[] getUserTags()
    {
        return nGetUserTags(ptr);
    }

    /**
     * User data to store in the template, not analyzed
     * @param byUserTags Array of bytes
     */
    public void setUserTags(byte[] byUserTags)
    {
        // The array is not checked for null here and is handed to the native side as given.
        nSetUserTags(ptr,byUserTags);
    }

    /**
     * Verify the minimum IOD during template extraction.
     * @return Current State
     */
    public boolean getSmartMinIOD()
    {
        return nGetSmartMinIOD(ptr);
    }

    /**
     * Verify the minimum IOD during template extraction.
     * @param bActiveSmartMinIOD Enabled or Disabled
     */
    public void setSmartMinIOD( boolean bActiveSmartMinIOD )
    {
        nSetSmartMinIOD(ptr, bActiveSmartMinIOD);
    }

    /**
     * SmartROI state.
     * @return Current State
     */
    public boolean getSmartROI(){

        return nGetSmartROI(ptr);
    }

    /**
     * SmartROI state.
     * @param bActiveSmartROI Enable or Disable SmartROI
     */
    public void setSmartROI(boolean bActiveSmartROI)
    {
        nSetSmartROI(ptr, bActiveSmartROI);
    }

    /**
     * Desired precision of the liveness detection
     * @return Current State
     * @throws ExtractorException
     */
    public LivenessDetectionPrecision getLivenessDetectionPrecision() throws ExtractorException {
        return LivenessDetectionPrecision.getEnum(nGetLivenessDetectionPrecision(ptr));
    }

    /**
     * Desired precision of the liveness detection
     * @param livenessDetectionPrecision level detection
     * @throws ExtractorException EnumOutOfRangeException if the value of the LivenessDetectionPrecision is not within the expected values
     */
    public void setLivenessDetectionPrecision(LivenessDetectionPrecision livenessDetectionPrecision)
            throws ExtractorException {
        if(livenessDetectionPrecision == null)
        {
            throw new NullPointerException();
        }
        nSetLivenessDetectionPrecision(ptr, LivenessDetectionPrecision.getValue(livenessDetectionPrecision));
    }

    /**
     * Number of raw templates to generate per sample
     * @return Number of raw templates
     */
    public int getRawTemplates() {
        return nGetRawTemplates(ptr);
    }

    /**
     * Number of raw templates to generate per sample
     * @param rawTemplates uint byte value
     */
    public void setRawTemplates(int rawTemplates)
    {
        // The count is not range-checked here, although it is documented as a byte-sized value.
        nSetRawTemplates(ptr,rawTemplates);
    }

    /**
     * The flag indicating if the output raw templates are compressed
     * @return Current State
     */
    public boolean getRawTemplatesCompressed()
    {
        return nGetRawTemplatesCompressed(ptr);
    }

    /**
     * The flag indicating if the output raw templates will be compressed
     * @param rawTemplatesCompressed enabled or disabled
     */
    public void setRawTemplatesCompressed(boolean rawTemplatesCompressed)
    {
        nSetRawTemplatesCompressed(ptr, rawTemplatesCompressed);
    }

    /**
     * Region of Interest where to extract template
     * @return ROI
     */
    public Rectangle getROI()
    {
        return nGetROI(ptr);
    }

    /**
     * Region of Interest where to extract template
     * @param roi ROI for extraction
     */
    public void setROI(Rectangle roi)
    {
        if(roi == null)
        {
            throw new NullPointerException();
        }
        // Null is rejected before the native call. Any other rectangle is passed unchecked.
        nSetROI(ptr,roi);
    }

    /**
     * Image quality threshold filter
     * @return Current State
     */
    public ImageQualityFilter getImageQualityFilter() {
        return ImageQualityFilter.getEnum(nGetImageQualityFilter(ptr));
    }

    /**
     * Set Image quality threshold filter
     * @param imageFilter Image quality threshold filter
     * @throws ExtractorException EnumOutOfRangeException
     */
    public void setImageQualityFilter(ImageQualityFilter imageFilter ) throws ExtractorException {
        if( imageFilter == null)
        {
            throw new NullPointerException();
        }
        nSetImageQualityFilter(ptr, ImageQualityFilter.getValue(imageFilter));
    }

    /**
     * Pattern quality threshold
     * @return Current State
     */
    public PatternQualityFilter getPatternQualityFilter() {
        return PatternQualityFilter.getEnum(nGetPatternQualityFilter(ptr));
    }

    /**
     * Set Pattern quality threshold
     * @param patternFilter Value that treats the class PatternQualityFilter
     * @throws ExtractorException EnumOutOfRangeException
     */
    public void setPatternQualityFilter(PatternQualityFilter patternFilter ) throws ExtractorException {
        if(patternFilter == null)
        {
            throw new NullPointerException();
        }
        nSetPatternQualityFilter(ptr, PatternQualityFilter.getValue(patternFilter));
    }

    /**
     * Whether only the frontal face detector is used.
     * @return Current State
     */
    public boolean getFrontalFaceDetectorOnly() {
        return nGetFrontalFaceDetectorOnly( ptr );
    }

    /**
     * Sets whether only the frontal face detector is used.
     * @param bFrontalFaceDetectorOnly enabled or disabled
     */
    public void setFrontalFaceDetectorOnly(boolean bFrontalFaceDetectorOnly) {
        nSetFrontalFaceDetectorOnly( ptr, bFrontalFaceDetectorOnly);
    }
};
