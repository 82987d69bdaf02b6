package com.zaldedor.sdk.extractor;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.imaging.Rectangle;

import java.util.List;

/**
 * Class for the configuration of the extractor.
 */
public class ExtractorConfigurationManager implements Parcelable {
    /**
     * Handle to the native configuration. It is owned by this instance and freed in finalize.
     */
    private long ptr;

    //internal use only
    public long getPtr() { return ptr; }

    static { System.loadLibrary("FPhi.Extractor"); }

    /**
     * Finalizer method.
     *
     * @throws Throwable if something goes wrong.
     */
    @Override
    protected void finalize() throws Throwable {
        // This is the only place the handle is released. The wrapping constructor below hands
        // ownership to this path too.
        nDestroy(ptr);
        super.finalize();
    }

    //start region for constructors

    /**
     * Default constructor with default parameters.<br/>
     * Creates a new instance of ExtractorConfigurationManager.
     */
    public ExtractorConfigurationManager() {
        ptr = nCreate();
    }

    /**
     * Constructor with pointer parameter.
     * @hide
     */
    public ExtractorConfigurationManager(long ptr){
        // Wraps an existing native handle without creating one. This object then owns it, because
        // finalize passes it to nDestroy.
        this.ptr = ptr;
    }

    /**
     * Copy constructor.
     *
     * @param obj another configuration manager
     * @throws ExtractorException ExtractorException
     */
    public ExtractorConfigurationManager(ExtractorConfigurationManager obj) throws ExtractorException {
        if(obj == null) throw new NullPointerException("obj");
        // The copy keeps the handle returned by nCreate2 and frees it independently of obj.
        ptr = nCreate2(obj.ptr);

    }

    /**
     * Parcel constructor
     *
     * @param parcel Parcel to read the configuration from
     * @throws ExtractorException ExtractorException
     */
    public ExtractorConfigurationManager(Parcel parcel) throws ExtractorException {
        if (parcel == null) throw new NullPointerException("parcel");
        // Starts from a default native configuration, then applies the stored fields. Fields are
        // read in the exact order writeToParcel writes them: image quality, liveness precision,
        // threads, minimum eye distance, maximum eye distance, multiface, pattern quality.
        // Changing one side without the other shifts every later field.
        ptr = nCreate();
        // Enums travel as ordinal(), not as their getValue code. Reordering the constants of these
        // enums therefore changes what an existing parcel decodes to.
        this.setImageQualityFilter(ImageQualityFilter.values()[parcel.readInt()]);
        this.setLivenessDetectionPrecision(LivenessDetectionPrecision.values()[parcel.readInt()]);
        this.setMaximumThreads(parcel.readInt());
        this.setMinimumDistanceBetweenEyesAllowed(parcel.readInt());
        this.setMaximumDistanceBetweenEyesAllowed(parcel.readInt());
        // Multiface is written as 1 or 0. Any nonzero value reads back as true.
        this.setMultiFace(parcel.readInt() != 0);
        this.setPatternQualityFilter(PatternQualityFilter.values()[parcel.readInt()]);
    }


    /**
     * Method to get image quality filter. @see ImageQualityFilter
     * @return image quality filter
     * @throws ExtractorException ExtractorException
     */
    public ImageQualityFilter getImageQualityFilter() throws ExtractorException{
        // getEnum returns null when no constant matches the native code.
        return ImageQualityFilter.getEnum(nGetImageQualityFilter(ptr));
    }

    /**
     * Method to set image quality filter. @see ImageQualityFilter
     * @param imageQualityFilter new image quality filter
     * @throws ExtractorException ExtractorException
     */
    public void setImageQualityFilter(ImageQualityFilter imageQualityFilter) throws  ExtractorException {
        if (imageQualityFilter == null) throw new NullPointerException("imageQualityFilter");
        // Every enum setter rejects null before converting it to its integer code for native code.
        nSetImageQualityFilter(ptr, ImageQualityFilter.getValue(imageQualityFilter));
    }

    /**
     * Method to get liveness detection precision. @see LivenessDetectionPrecision
     * @return liveness detection precision
     * @throws ExtractorException ExtractorException
     */
    public LivenessDetectionPrecision getLivenessDetectionPrecision() throws ExtractorException{
        return LivenessDetectionPrecision.getEnum(nGetLivenessDetectionPrecision(ptr));
    }

    /**
     * Method to set liveness detection precision.
     * @param livenessDetectionPrecision new liveness detection precision value. @see LivenessDetectionPrecision
     * @throws ExtractorException ExtractorException
     */
    public void setLivenessDetectionPrecision(LivenessDetectionPrecision livenessDetectionPrecision) throws  ExtractorException {
        if (livenessDetectionPrecision == null) throw new NullPointerException("livenessDetectionPrecision");
        nSetLivenessDetectionPrecision(ptr, LivenessDetectionPrecision.getValue(livenessDetectionPrecision));
    }

    /**
     * Method to get the number of threads.
     * @return number of threads
     * @throws ExtractorException ExtractorException
     */
    public int getMaximumThreads()  throws ExtractorException {
        return nGetMaximumThreads(ptr);
    }

    /**
     * Method to set the number of threads.
     * @param maximumThreads maximum number of threads
     * @throws ExtractorException ExtractorException
     */
    public void setMaximumThreads(int maximumThreads) throws ExtractorException {
        nSetMaximumThreads(ptr, maximumThreads);
    }

    /**
     * Method to get the minimum distance between eyes that the image has permitted.
     * @return minimum distance
     * @throws ExtractorException ExtractorException
     */
    public int getMinimumDistanceBetweenEyesAllowed()  throws ExtractorException {
        return nGetMinimumDistanceBetweenEyesAllowed(ptr);
    }

    /**
     * Method to set the minimum distance between eyes that the image has permitted.
     * @param minimumDistanceBetweenEyesAllowed minimum distance
     * @throws ExtractorException ExtractorException
     */
    public void setMinimumDistanceBetweenEyesAllowed(int minimumDistanceBetweenEyesAllowed) throws ExtractorException {
        nSetMinimumDistanceBetweenEyesAllowed(ptr, minimumDistanceBetweenEyesAllowed);
    }

    /**
     * Method to get the max distance between eyes that the image has permitted.
     * @return max distance
     * @throws ExtractorException ExtractorException
     */
    public int getMaximumDistanceBetweenEyesAllowed()  throws ExtractorException {
        return nGetMaximumDistanceBetweenEyesAllowed(ptr);
    }

    /**
     * Method to set the max distance between eyes that the image has permitted.
     * @param maximumDistanceBetweenEyesAllowed max distance
     * @throws ExtractorException ExtractorException
     */
    public void setMaximumDistanceBetweenEyesAllowed(int maximumDistanceBetweenEyesAllowed) throws ExtractorException {
        nSetMaximumDistanceBetweenEyesAllowed(ptr, maximumDistanceBetweenEyesAllowed);
    }

    /**
     * Method to know if multi face is enabled
     * @return Multi face switch flag
     * @throws ExtractorException ExtractorException
     */
    public boolean getMultiFace() throws ExtractorException {
        return nGetMultiFace(ptr);
    }

    /**
     * Method that enables or disables the image multi face
     * @param multiFace state
     * @throws ExtractorException ExtractorException
     */
    public void setMultiFace(boolean multiFace) throws ExtractorException {
        nSetMultiFace(ptr, multiFace);
    }

    /**
     * Method to know the pattern quality filter state. @see PatternQualityFilter
     * @return pattern quality filter value
     */
    public PatternQualityFilter getPatternQualityFilter(){
        return PatternQualityFilter.getEnum(nGetPatternQualityFilter(ptr));
    }

    /**
     * Method to for setting the pattern quality filter to be used
     * @param patternQualityFilter pattern quality
     * @throws NullPointerException NullPointerException
     */
    public void setPatternQualityFilter(PatternQualityFilter patternQualityFilter) {
        if (patternQualityFilter == null) throw new NullPointerException("patternQualityFilter");
        nSetPatternQualityFilter(ptr, PatternQualityFilter.getValue(patternQualityFilter));
    }

    /**
     * Method to get the configuration for a specific image resolution.
     * @param width Width of the image to get configuration
     * @param height Height of the image to get configuration
     * @return Object with configuration parameters
     * @throws ExtractorException ExtractorException
     */
    public static ExtractorConfigurationManager getSuggestedExtractorConfigurationManager(int width, int height) throws ExtractorException {
        // Static, so no instance is needed. The returned manager is created by native code.
        return nGetSuggestedExtractorConfigurationManager(width, height);
    }


    /**
     * Method to obtain the best resolution configuration for an image.
     * @param availableResolutions Image resolutions that the camera provides.
     * @param cropArea Screen resolution
     * @param maxSize Maximum image resolution to be decoded
     * @param minROI Minimum percentage of coverage of the image's ROI with respect to the ROI of the visual elements of the specified layout
     * @param maxWidth Maximum image width to be decoded
     * @param minWidth Minimum image width to be decoded
     * @return Ideal image resolution to be decoded
     */
    public static Rectangle getBestResolution(List<Rectangle> availableResolutions, Rectangle cropArea, Rectangle maxSize, float minROI, int maxWidth, int minWidth) {
        if (availableResolutions == null) throw new NullPointerException("availableResolutions");
        if (cropArea == null) throw new NullPointerException("cropArea");
        if (maxSize == null) throw new NullPointerException("maxSize");

        // Each rectangle is rebuilt at origin (0,0) with the same width and height, so only sizes
        // reach native code and the caller's objects are not passed on. An empty list yields a
        // zero-length array.
        Rectangle[] possibleResolutions = new Rectangle[availableResolutions.size()];
        for (int i = 0; i < availableResolutions.size(); ++i) {
            // A null element fails the whole call with the same message as a null list.
            if (availableResolutions.get(i) == null) throw new NullPointerException("availableResolutions");
            possibleResolutions[i] = new Rectangle(0, 0, availableResolutions.get(i).width, availableResolutions.get(i).height);
        }
        // cropArea and maxSize are likewise reduced to their width and height at origin (0,0).
        return nGetBestResolution(possibleResolutions, new Rectangle(0, 0, cropArea.width, cropArea.height), new Rectangle(0, 0, maxSize.width, maxSize.height), minROI, maxWidth, minWidth);
    }


    // native calls
    private native long nCreate();
    private native long nCreate2(long obj);
    private native void nDestroy(long ptr);
    private native int nGetImageQualityFilter(long ptr);
    private native void nSetImageQualityFilter(long ptr, int imageQualityFilter);
    private native int nGetLivenessDetectionPrecision(long ptr);
    private native void nSetLivenessDetectionPrecision(long ptr, int livenessDetectionPrecision);
    private native int nGetMaximumThreads(long ptr);
    private native void nSetMaximumThreads(long ptr, int maximumThreads);
    private native int nGetMinimumDistanceBetweenEyesAllowed(long ptr);
    private native void nSetMinimumDistanceBetweenEyesAllowed(long ptr, int minimumDistanceBetweenEyesAllowed);
    private native int nGetMaximumDistanceBetweenEyesAllowed(long ptr);
    private native void nSetMaximumDistanceBetweenEyesAllowed(long ptr, int maximumDistanceBetweenEyesAllowed);
    private native boolean nGetMultiFace(long ptr);
    private native void nSetMultiFace(long ptr, boolean multiFace);
    private native int  nGetPatternQualityFilter(long ptr);
    private native void nSetPatternQualityFilter(long ptr, int patternQualityFilter);
    private static native ExtractorConfigurationManager nGetSuggestedExtractorConfigurationManager(int width, int height);
    private static native Rectangle nGetBestResolution(Rectangle[] availableResolutions, Rectangle cropArea, Rectangle maxSize, float minROI, int maxWidth, int minWidth);

    // Implementation of Parcelable
    /**
     * Static field used to regenerate object, individually or as arrays.
     */
    public static final Parcelable.Creator<ExtractorConfigurationManager> CREATOR = new Parcelable.Creator<ExtractorConfigurationManager>() {
        public ExtractorConfigurationManager createFromParcel(Parcel pc) {
            try {
                // A failure while restoring is printed and thrown as BadParcelableException.
                // createFromParcel cannot throw the checked ExtractorException.
                return new ExtractorConfigurationManager(pc);
            } catch (ExtractorException e) {
                e.printStackTrace();
                throw new BadParcelableException(e);
            }
        }
        public ExtractorConfigurationManager[] newArray(int size) {
            // The array starts with null elements, as the Parcelable contract expects.
            return new ExtractorConfigurationManager[size];
        }
    };
    /**
     * Describe the kinds of special objects contained in this Parcelable instance's marshaled representation.
     */
    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors or other special objects.
        return 0;
    }
    /**
     * Flatten this object in to a Parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) throw new NullPointerException("dest");
        try {
            // The write order here must stay in step with the Parcel constructor, which reads the
            // fields back positionally.
            dest.writeInt(this.getImageQualityFilter().ordinal());
            dest.writeInt(this.getLivenessDetectionPrecision().ordinal());
            dest.writeInt(this.getMaximumThreads());
            dest.writeInt(this.getMinimumDistanceBetweenEyesAllowed());
            dest.writeInt(this.getMaximumDistanceBetweenEyesAllowed());
            // The boolean is stored as 1 or 0 because the reader uses readInt.
            dest.writeInt(this.getMultiFace() ? 1 : 0);
            dest.writeInt(this.getPatternQualityFilter().ordinal());
        } catch (ExtractorException e) {
            e.printStackTrace();
            throw new BadParcelableException(e);
        }

    }
}
