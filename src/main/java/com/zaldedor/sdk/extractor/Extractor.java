package com.zaldedor.sdk.extractor;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.zaldedor.sdk.imaging.Image;
import com.zaldedor.sdk.imaging.ImageFormat;
import com.zaldedor.sdk.imaging.ImagingException;
import com.zaldedor.sdk.imaging.ImagingExceptionType;

import java.nio.ByteBuffer;

/**
 * Extractor class.
 * This module is responsible for detecting faces in an image, extracting face templates from them and checking liveness.
 */
public class Extractor {
    /**
     * Handle to the native extractor. A constructor sets it once, every instance method passes it
     * to native code, and finalize releases it.
     */
    private long ptr;

    static { System.loadLibrary("FPhi.Extractor"); }

    /**
     * Finalizer method.
     *
     * @throws Throwable if something goes wrong.
     */
    @Override
    protected void finalize() throws Throwable {
        // The native extractor lives until the garbage collector finalizes this object. This class
        // has no explicit release method, so the handle is freed only here.
        nDestroy(ptr);
        super.finalize();
    }

    /**
     * Default constructor with default parameters.
     * <p>
     *     Creates a new instance of Extractor with default configuration.
     * </p>
     *
     * @throws ExtractorException ExtractorException
     */
    public Extractor() throws ExtractorException {
        // Each constructor stores a handle that this instance then owns and frees in its own
        // finalize.
        ptr = nCreate();
    }

    /**
     * Copy constructor.
     *
     * @param obj another extractor
     * @throws ExtractorException ExtractorException
     */
    public Extractor(Extractor obj) throws ExtractorException {
        // obj is checked first because its handle field is read directly on the next line.
        if (obj == null) throw new NullPointerException("obj");
        // The new instance keeps the handle returned by nCreate2 and frees it in its own finalize,
        // separately from obj.
        ptr = nCreate2(obj.ptr);
    }

    /**
     * Constructor
     * <p>
     * Creates a new instance of Extractor with configuration set in an {@link ExtractorConfigurationManager} object.
     * </p>
     *
     * @param configurationManager object with extractor configuration.
     * @throws ExtractorException ExtractorException
     */
    public Extractor(ExtractorConfigurationManager configurationManager) throws ExtractorException {
        if (configurationManager == null) throw new NullPointerException("configurationManager");
        // Only the manager's handle is passed. The extractor never stores the manager object
        // itself.
        ptr = nCreateWithConfiguration(configurationManager.getPtr());
    }



    /**
     * Method for detecting faces in an image.
     * @param image Image where the face will be searched.
     * @return Detection results.
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult[] detect(Bitmap image) throws ExtractorException, ImagingException {
        if (image == null) throw new NullPointerException("image");
        // Only ARGB_8888 is accepted because the buffer below is sized at 4 bytes per pixel and
        // sent as RGBA_32bpp. Other configs fail with InvalidImageFormat before any native call.
        if (image.getConfig() != Bitmap.Config.ARGB_8888) throw new ImagingException(ImagingExceptionType.InvalidImageFormat);

        // Example: a 640x480 bitmap needs 640 * 480 * 4 = 1,228,800 bytes. A heap buffer is used
        // so that array() can hand its backing array to native code.
        ByteBuffer bf = ByteBuffer.allocate(image.getWidth() * image.getHeight() * 4);
        // For ARGB_8888, Android copies pixels in R, G, B, A byte order, which matches the
        // RGBA_32bpp format passed below.
        image.copyPixelsToBuffer(bf);

        // Stride is always 0 for buffers built from a Bitmap. Only the raw byte[] overloads let
        // the caller choose it.
        return nDetect(ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp), bf.array(), image.getWidth(), image.getHeight(), 0);
    }

    /**
     * Method for detecting faces in an image.
     * @param format Image format (@see ImageFormat)
     * @param image Image where the face will be searched.
     * @param width Image width
     * @param height Image height
     * @param stride Image stride
     * @return Detection results.
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult[] detect(ImageFormat format, byte[] image, int width, int height, int stride) throws ExtractorException, ImagingException {
        // Only the array is checked here. Format, width, height and stride are forwarded exactly
        // as given.
        if (image == null) throw new NullPointerException("image");
        return nDetect(ptr, ImageFormat.getValue(format), image, width, height, stride);
    }

    /**
     * Method for detecting faces in an image.
     * @param image Image where the face will be searched.
     * @return Detection results.
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult[] detect(Image image) throws ExtractorException, ImagingException {
        if (image == null) throw new NullPointerException("image");
        // Only the Image's native handle is passed, so no pixel copy is made on the Java side.
        return nDetectN(ptr, image.getPtr());
    }

    /**
     * Method for extracting faces in an image.
     * @param image Image where the face will be searched.
     * @return
     * <ul>
     *  <li>Generated template.</li>
     *  <li>Object with the positions of landmarks.</li>
     *  <li>Count of face data regions found in the image.</li>
     * </ul>
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult[] extractNext(Bitmap image) throws ExtractorException, ImagingException {
        // This overload returns an array of results. The overloads that take eye points return a
        // single result.
        if (image == null) throw new NullPointerException("image");
        // Same ARGB_8888 to RGBA_32bpp conversion as detect(Bitmap), with stride 0.
        if (image.getConfig() != Bitmap.Config.ARGB_8888) throw new ImagingException(ImagingExceptionType.InvalidImageFormat);

        ByteBuffer bf = ByteBuffer.allocate(image.getWidth() * image.getHeight() * 4);
        image.copyPixelsToBuffer(bf);

        return nExtractNext(ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp), bf.array(), image.getWidth(), image.getHeight(), 0);
    }

    /**
     * Method for extracting faces in an image.
     * @param format Image format (@see ImageFormat)
     * @param image Image where the face will be searched.
     * @param width Image width
     * @param height Image height
     * @param stride Image stride
     * @return
     * <ul>
     *  <li>Generated template.</li>
     *  <li>Object with the positions of landmarks.</li>
     *  <li>Count of face data regions found in the image.</li>
     * </ul>
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult[] extractNext(ImageFormat format, byte[] image, int width, int height, int stride) throws ExtractorException, ImagingException {
        if (image == null) throw new NullPointerException("image");
        // Format, width, height and stride are forwarded unchecked, as in detect.
        return nExtractNext(ptr, ImageFormat.getValue(format), image, width, height, stride);
    }


    /**
     * Method for extracting faces in an image.
     * @param image Image where the face will be searched.
     * @return
     * <ul>
     *  <li>Generated template.</li>
     *  <li>Object with the positions of landmarks.</li>
     *  <li>Count of face data regions found in the image.</li>
     * </ul>
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult[] extractNext(Image image) throws ExtractorException, ImagingException {
        if (image == null) throw new NullPointerException("image");
        return nExtractNextN(ptr, image.getPtr());
    }


    /**
     * Method to extract a template from an image with defined positions for the eyes.<br/>
     * @param image Image where the face will be searched.
     * @param startPoint Position of the left eye (Required)
     * @param endPoint Position of the right eye (Required)
     * @return Template generated
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult extractNext(Bitmap image, Point startPoint, Point endPoint) throws ExtractorException, ImagingException {
        // All null checks run before the format check, so a null argument always surfaces as
        // NullPointerException rather than ImagingException.
        if (image == null) throw new NullPointerException("image");
        if (startPoint == null) throw new NullPointerException("startPoint");
        if (endPoint == null) throw new NullPointerException("endPoint");
        // Same ARGB_8888 requirement and 4-bytes-per-pixel buffer as detect(Bitmap).
        if (image.getConfig() != Bitmap.Config.ARGB_8888) throw new ImagingException(ImagingExceptionType.InvalidImageFormat);

        ByteBuffer bf = ByteBuffer.allocate(image.getWidth() * image.getHeight() * 4);
        image.copyPixelsToBuffer(bf);

        // Points are flattened into ints in the order start x, start y, end x, end y.
        return nExtractNext2(ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp), bf.array(), image.getWidth(), image.getHeight(), 0, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
    }

    /**
     * Method to extract a template from an image with defined positions for the eyes.<br/>
     * @param format Image format (@see ImageFormat)
     * @param image Image where the face will be searched.
     * @param width Image width
     * @param height Image height
     * @param stride Image stride
     * @param startPoint Position of the left eye (Required)
     * @param endPoint Position of the right eye (Required)
     * @return Template generated
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult extractNext(ImageFormat format, byte[] image, int width, int height, int stride, Point startPoint, Point endPoint) throws ExtractorException, ImagingException {
        if (image == null) throw new NullPointerException("image");
        if (startPoint == null) throw new NullPointerException("startPoint");
        if (endPoint == null) throw new NullPointerException("endPoint");

        // The native signature is the same as the Bitmap overload, but the caller's format and
        // stride are passed instead of RGBA_32bpp and 0.
        return nExtractNext2(ptr, ImageFormat.getValue(format), image, width, height, stride, startPoint.x, startPoint.y, endPoint.x, endPoint.y);
    }

    /**
     * Method to extract a template from an image with defined positions for the eyes.<br/>
     * @param image Image where the face will be searched.
     * @param startPoint Position of the left eye (Required)
     * @param endPoint Position of the right eye (Required)
     * @return Template generated
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult extractNext(Image image, Point startPoint, Point endPoint) throws ExtractorException, ImagingException {
        if (image == null) throw new NullPointerException("image");
        if (startPoint == null) throw new NullPointerException("startPoint");
        if (endPoint == null) throw new NullPointerException("endPoint");

        // Only the image handle and the four point coordinates cross into native code.
        return nExtractNext2N(ptr, image.getPtr(), startPoint.x, startPoint.y, endPoint.x, endPoint.y);
    }

    /**
     * Method to know if param file has been loaded
     *
     * @return the param file state
     * @throws ExtractorException ExtractorException
     */
    public boolean initiated() throws ExtractorException {
        return nInitiated(ptr);
    }

    /**
     * Method for initializing a stream of patterns from an image source.
     * @param numSamples Number of images to be used in the extraction of each pattern.
     * @param numPatterns Number of patterns to be extracted.
     * @throws ExtractorException ExtractorException
     */
    public void initStreamExtraction(int numSamples, int numPatterns) throws ExtractorException {
        // Both counts are forwarded without range checks on the Java side.
        nInitStreamExtraction(ptr, numSamples, numPatterns);
    }

    /**
     * Method for initializing a stream of patterns from an image source.
     * @param numPatterns Number of patterns to be extracted.
     * @throws ExtractorException ExtractorException
     */
    public void initStreamExtraction(int numPatterns) throws ExtractorException {
        nInitStreamExtraction2(ptr, numPatterns);
    }

    /**
     * Method for finalizing the process of extracting a stream of patterns.
     * @throws ExtractorException ExtractorException
     */
    public void stopStreamExtraction() throws ExtractorException {
        nStopStreamExtraction(ptr);
    }

    /**
     * Method to get SDK version.
     *
     * @return SDK Version
     * @throws ExtractorException ExtractorException
     */
    public static String getVersion() throws ExtractorException {
        // Static, so no native extractor is created. Class initialization still loads the library
        // before nGetVersion runs.
        return nGetVersion();
    }

    /**
     * Method for getting information from templates.
     * @param templates templates to be evaluated.
     * @return Object with the templates information.
     * @throws ExtractorException ExtractorException
     */
    @Deprecated
    public TemplateInfo evaluateTemplates(byte[][] templates) throws ExtractorException {
        if (templates == null) throw new NullPointerException("templates");
        return nEvaluateTemplates(ptr, templates);
    }

    /**
     * Method to start extracting and evaluating yours and further algorithms.
     *
     * @param extractionMode Mode for configuring the whole extraction of patterns.
     * @throws ExtractorException ExtractorException.
     */
    public void initStreamExtractionSmart(ExtractionMode extractionMode) throws ExtractorException {
        if (extractionMode == null) {
            throw new NullPointerException("extractionMode");
        }
        // The enum is converted to its integer code, after the null check, because native code
        // receives only ints.
        nInitStreamExtractionSmart(ptr, ExtractionMode.getValue(extractionMode));
    }

    /**
     * Method to start extracting and evaluating yours and further algorithms.
     *
     * @param options Pointer to an extraction options object.
     * @throws ExtractorException ExtractorException.
     */
    public void initStreamExtractionSmart(ExtractionOptions options) throws ExtractorException {
        if (options == null) {
            throw new NullPointerException("options");
        }
        // Only the options handle is passed. The options object is not stored by the extractor.
        nInitStreamExtractionSmartWithExtractionOptions(ptr, options.getPtr());
    }

    /**
     * Method to get the extracted patterns.
     * @param image Image where the face will be searched.
     * @return Object with all the extractor information.
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult extractNextSmart(Bitmap image) throws ExtractorException, ImagingException {
        if (image == null) throw new NullPointerException("image");
        // Same ARGB_8888 to RGBA_32bpp conversion as detect(Bitmap), with stride 0.
        if (image.getConfig() != Bitmap.Config.ARGB_8888) throw new ImagingException(ImagingExceptionType.InvalidImageFormat);

        ByteBuffer bf = ByteBuffer.allocate(image.getWidth() * image.getHeight() * 4);
        image.copyPixelsToBuffer(bf);

        return nExtractNextSmart(ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp), bf.array(), image.getWidth(), image.getHeight(), 0);
    }

    /**
     * @param format Image format (@see ImageFormat)
     * @param image Image where the face will be searched.
     * @param width Image width
     * @param height Image height
     * @param stride Image stride
     * @return Object with all the extractor information.
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult extractNextSmart (ImageFormat format, byte[] image, int width, int height, int stride) throws ExtractorException, ImagingException {
        // Unlike detect and extractNext, this overload also rejects a null format.
        if (format == null) throw new NullPointerException("format");
        if (image == null) throw new NullPointerException("image");
        return nExtractNextSmart(ptr, ImageFormat.getValue(format), image, width, height, stride);
    }

    /**
     * @param image Image where the face will be searched.
     * @return Object with all the extractor information.
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult extractNextSmart(Image image) throws ExtractorException, ImagingException {
        if (image == null) throw new NullPointerException("image");
        return nExtractNextSmartN(ptr, image.getPtr());
    }


    /**
     * Method for the evaluation of the liveness of images.
     * @param format Image format (@see ImageFormat)
     * @param image Buffer of images to be processed.
     * @param width Image width
     * @param height Image height
     * @param stride Image stride
     * @param timer Structure containing the controller values of the liveness extraction process for each template to be extracted
     * @param configuration new configuration (@see ConfigurationLiveness)
     * @return Object with liveness result
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public LivenessResult evaluateLiveness(ImageFormat format, byte[][] image, int width, int height, int stride, LivenessTimerDiagnostic timer, byte[] configuration) throws ExtractorException, ImagingException {
        if (format == null) throw new NullPointerException("format");
        if (image == null) throw new NullPointerException("image");
        // Every frame is checked, so one null element fails the whole call before native code
        // runs. An empty array passes these checks.
        for (byte[] i : image)
            if (i == null) throw new NullPointerException("image");
        if (timer == null) throw new NullPointerException("timer");
        if (configuration == null) throw new NullPointerException("configuration");

        // The native side takes the image array before the format code, unlike the single-image
        // calls.
        return nEvaluateLiveness(ptr, image, ImageFormat.getValue(format), width, height, stride, timer.getPtr(), configuration);
    }

    /**
     * Method for the evaluation of the liveness of images.
     * @param image Buffer of images to be processed.
     * @param timer Structure containing the controller values of the liveness extraction process for each template to be extracted
     * @param configuration new configuration (@see ConfigurationLiveness)
     * @return Object with liveness result
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public LivenessResult evaluateLiveness(Image[] image, LivenessTimerDiagnostic timer, byte[] configuration) throws ExtractorException, ImagingException {
        if (image == null) throw new NullPointerException("image");
        // Same element check as the byte[][] overload. An empty array passes through.
        for (Image img : image)
            if (img == null) throw new NullPointerException("image");
        if (timer == null) throw new NullPointerException("timer");
        if (configuration == null) throw new NullPointerException("configuration");

        // Handles are collected in the same order as the images, so results line up with the
        // caller's array.
        long[] images = new long[image.length];
        for (int i = 0; i < image.length; i++) images[i] = image[i].getPtr();
        return nEvaluateLivenessN(ptr, images, timer.getPtr(), configuration);
    }


    //STABILIZATION
    /**
     * Method for initializing a stabilization and object tracking framework from an image source with default face stabilization parameters.
     */
    public void initLivenessHMCCStabilization() {
        nInitLivenessHMCCStabilization(ptr);
    }

    /**
     * Method for initializing a stabilization and object tracking framework from an image source.
     * @param options Pointer to an extraction options object.
     */
    public void initLivenessHMCCStabilization(ExtractionOptions options) {
        nInitLivenessHMCCStabilizationWithExtractionOptions(ptr, options.getPtr());
    }

    /**
     *
     * @param format Image format (@see ImageFormat)
     * @param image Image where the face will be searched.
     * @param width Image width
     * @param height Image height
     * @param positionX Position x on the image from which the method will extract the information from
     * @param positionY Position y on the image from which the method will extract the information from
     * @return Object with the center of the detected and tracked face
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult nextLivenessHMCCStabilization(ImageFormat format, byte[] image, int width, int height, int positionX, int positionY) throws ExtractorException, ImagingException {
        // Only format and image are checked. Dimensions and position are forwarded as given.
        if (format == null) throw new NullPointerException("format");
        if (image == null) throw new NullPointerException("image");
        return nNextLivenessHMCCStabilization(ptr, ImageFormat.getValue(format), image, width, height, positionX, positionY);
    }

    //HMCC
    /**
     * Method to start the liveness on sequence by a challenge-response framework.
     * @param options extraction options
     */
    public void initLivenessHMCCSequence(ExtractionOptions options) {
        // Null options is rejected here, before its handle is read.
        if (options == null) throw new NullPointerException("options");
        nInitLivenessHMCCSequence(ptr, options.getPtr());
    }

    /**
     * Method for extraction of information for liveness (on sequence) using a challenge-response framework.
     * @return Object with liveness result
     */
    public LivenessResult nextLivenessHMCCSequence() {
        return nNextLivenessHMCCSequence(ptr);
    }

    /**
     * Method for extraction of information and positions for liveness (not on sequence) using a challenge-response framework.
     * @param format Image format (@see ImageFormat)
     * @param image Buffer of images to be processed.
     * @param width Image width
     * @param height Image height
     * @param positionX Position x on the image from which the method will extract the information from
     * @return Object with liveness result
     * @throws ExtractorException ExtractorException
     * @throws ImagingException ImagingException
     */
    public ExtractionResult nextLivenessHMCCImage(ImageFormat format, byte[] image, int width, int height, int positionX) throws ExtractorException, ImagingException {
        if (format == null) throw new NullPointerException("format");
        if (image == null) throw new NullPointerException("image");
        // Only one position coordinate is passed to this call, unlike the stabilization call,
        // which takes x and y.
        return nNextLivenessHMCCImage(ptr, ImageFormat.getValue(format), image, width, height, positionX);
    }

    /**
     * @param timer Timer
     * @return Object with evaluation result
     */
    public ExtractionResult evaluateLivenessHMCChallenge(LivenessTimer timer) {
        if (timer == null) throw new NullPointerException("timer");
        // Only the timer's native handle is passed.
        return nEvaluateLivenessHMCChallenge(ptr, timer.getPtr());
    }

    /**
     *
     * @param template to be tokenized
     * @return Token for the template passed in parameter
     * @throws ExtractorException ExtractorException
     */
    public byte[] tokenize(byte[] template) throws ExtractorException {
        if (template == null) throw new NullPointerException("template");
        // The template must be non-null. The token bytes come back from native code as a new
        // array.
        return nTokenize(ptr, template);
    }

    // native calls
    private native long nCreate();
    /**
     * Native entry points. Each instance method passes the extractor handle as its first argument.
     */
    private native long nCreate2(long obj);
    private native long nCreateWithConfiguration(long configurationManager);
    private native void nDestroy(long ptr);
    private native ExtractionResult[] nDetect(long ptr, int imageFormat, byte[] image, int width, int height, int stride);
    private native ExtractionResult[] nDetectN(long ptr, long image);
    private native ExtractionResult[] nExtractNext(long ptr, int imageFormat, byte[] image, int width, int height, int stride);
    private native ExtractionResult nExtractNext2(long ptr, int imageFormat, byte[] image, int width, int height, int stride, int startPointX, int startPointY, int endPointX, int endPointY);
    private native ExtractionResult nExtractNext2N(long ptr, long image, int startPointX, int startPointY, int endPointX, int endPointY);
    private native ExtractionResult[] nExtractNextN(long ptr, long image);
    private native boolean nInitiated(long ptr);
    private native void nInitStreamExtraction(long ptr, int numSamples, int numPatterns);
    private native void nInitStreamExtraction2(long ptr, int numPatterns);
    private native void nStopStreamExtraction(long ptr);
    private static native String nGetVersion();
    private native TemplateInfo nEvaluateTemplates(long ptr, byte[][] templates);
    private native void nInitStreamExtractionSmart(long ptr, int mode);
    private native void nInitStreamExtractionSmartWithExtractionOptions(long ptr, long options);
    private native ExtractionResult nExtractNextSmart(long ptr, int imageFormat, byte[] image, int width, int height, int stride);
    private native ExtractionResult nExtractNextSmartN(long ptr, long image);
    private native LivenessResult nEvaluateLiveness(long ptr, byte[][] image, int imageFormat, int width, int height, int stride, long timerDiagnostic, byte[] configuration);
    private native LivenessResult nEvaluateLivenessN(long ptr, long[] image, long timerDiagnostic, byte[] configuration);

    private native void nInitLivenessHMCCStabilization(long ptr);
    private native void nInitLivenessHMCCStabilizationWithExtractionOptions(long ptr, long extractionOptions);
    private native ExtractionResult nNextLivenessHMCCStabilization(long ptr, int imageFormat, byte[] image, int width, int height, int positionX, int positionY);

    private native void nInitLivenessHMCCSequence(long ptr, long extractionOptions);
    private native LivenessResult nNextLivenessHMCCSequence(long ptr);
    private native ExtractionResult nNextLivenessHMCCImage(long ptr, int imageFormat, byte[] image, int width, int height, int positionX);
    private native ExtractionResult nEvaluateLivenessHMCChallenge(long ptr, long timer);

    private native byte[] nTokenize(long ptr, byte[] template);
}
