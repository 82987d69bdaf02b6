package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zaldedor.fphiselphidandroidlib.FPBSelphIDDocumentRawData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Configuration for the widget parameters.
 */
public class WidgetSelphIDConfiguration implements Parcelable{
    private static final float DEFAULT_TOKEN_QUALITY = 0.5f;

    /**
     * A configuration can pass between components through a Parcel. The round trip keeps every
     * field except enableImages.
     */
    public static final Parcelable.Creator<WidgetSelphIDConfiguration> CREATOR = new Parcelable.Creator<WidgetSelphIDConfiguration>()
    {
        public WidgetSelphIDConfiguration createFromParcel(Parcel in)
        {
            WidgetSelphIDConfiguration object = new WidgetSelphIDConfiguration();

            // Fields are read positionally, so every read here must match the order and type of
            // the matching write in writeToParcel; adding, removing or reordering a field on one
            // side only shifts every later value. Enums travel as ordinals, so reordering enum
            // constants changes what an existing parcel decodes to, and an ordinal outside
            // values() throws ArrayIndexOutOfBoundsException.
            object.documentType = WidgetSelphIDDocumentType.values()[in.readInt()];
            object.documentSide = WidgetSelphIDDocumentSide.values()[in.readInt()];
            // A presence flag comes before the optional preview size. For example, Point(1280,
            // 720) is written as 1, 1280, 720, and a null size as a lone 0, which leaves
            // cameraPreviewSize null.
            if(in.readInt() != 0)
                object.cameraPreviewSize = new Point(in.readInt(),in.readInt());
            object.frontCameraPreferred = (in.readInt() != 0);
            object.scanMode = WidgetSelphIDScanMode.values()[in.readInt()];
            object.specificData = in.readString();
            object.tokenPreviousCaptureData = in.readString();
            object.showAfterCapture = (in.readInt() != 0);
            object.wizardMode = (in.readInt() != 0);
            object.flag_tutorial = (in.readInt() != 0);
            object.flag_tutorial_only = (in.readInt() != 0);
            object.debug = (in.readInt() != 0);

            // Entries follow as a count and then that many key and value pairs. A count of 0,
            // which is also what a null map is written as, leaves the default empty map rather
            // than null.
            int nParams = in.readInt();

            for(int i = 0; i < nParams; i++){
                String key = in.readString();
                String value = in.readString();

                object.parameters.put(key, value);
            }

            object.timeout = WidgetTimeout.getEnum(in.readInt());
            // If getEnum returns null for the stored value, the timeout falls back to Short, the
            // same as the field default.
            if(object.timeout == null)
                object.timeout = WidgetTimeout.Short;

            object.license = in.readString();
            object.tokenImageQuality = in.readFloat();
            object.documentModels = in.readString();
            object.viewsContent = in.readString();
            object.translationsContent = in.readString();
            object.IFPhiWidgetSelphIDEventListener_classname = in.readString();
            object.videoFilename= in.readString();
            object.generateRawImages = (in.readInt() != 0);
            object.forcedCamera = in.readInt();

            return object;
        }

        // Parcelable requires this method for unparceling arrays. Every element starts as null.
        public WidgetSelphIDConfiguration[] newArray(int size)
        {
            return new WidgetSelphIDConfiguration[size];
        }
    };

    private WidgetSelphIDDocumentType documentType = WidgetSelphIDDocumentType.DTIDCard;
    private WidgetSelphIDDocumentSide documentSide = WidgetSelphIDDocumentSide.DSFront;
    private Point cameraPreviewSize;
    private boolean frontCameraPreferred = false; /**< This the camera that will be preferedly acquired */
    private WidgetSelphIDScanMode scanMode = WidgetSelphIDScanMode.SMGeneric; /**< The widget scanning mode */
    private String specificData = ""; /**< Session specific data */
    private String tokenPreviousCaptureData = ""; /**< Previous captures of the selected document */
    private boolean showAfterCapture = false; /**< It the widget will show the resulting image on screen */
    private boolean wizardMode = false; /**< It the widget will use the guided wizard mode */
    private boolean flag_tutorial = false; /**< It the widget will show a tutorial before the capture process */
    private boolean flag_tutorial_only = false; /**< It the widget will show only the tutorial */
    private boolean debug = false; /**< It the widget will show additional information in the App */
    private HashMap<String, String> parameters = new HashMap<String, String>();
    private WidgetTimeout timeout = WidgetTimeout.Short;
    private String license = "";
    private float tokenImageQuality = DEFAULT_TOKEN_QUALITY;
    private String documentModels = null;
    private String viewsContent = null;
    private String translationsContent = null;
    private String IFPhiWidgetSelphIDEventListener_classname = "";
    private String videoFilename = "";
    private boolean generateRawImages = false;
    private int forcedCamera = -1;

    public WidgetSelphIDConfiguration() {
    }

    /**
     * Widget Configuration constructor for specific document side
     * @param documentSide document side
     */
    private WidgetSelphIDConfiguration(WidgetSelphIDDocumentSide documentSide) {
        this.documentSide = documentSide;
    }

    /**
     * Widget Configuration constructor for specific document side and scan mode
     * @param documentSide document side
     * @param scanMode scan mode
     */
    private WidgetSelphIDConfiguration(WidgetSelphIDDocumentSide documentSide, WidgetSelphIDScanMode scanMode) {
        this.documentSide = documentSide;
        this.scanMode = scanMode;
    }

    /**
     * Widget Configuration constructor for specific document side and custom bundle of configuration files
     * @param documentSide document side
     * @param resourcesPath folder where the bundle of configuration files is located
     */
    public WidgetSelphIDConfiguration(WidgetSelphIDDocumentSide documentSide, String resourcesPath) {
        this.documentSide = documentSide;

        // The path is stored as the "ResourcesBundlePath" parameter rather than in a field of its
        // own.
        setResourcesPath(resourcesPath);
    }

    /**
     * Widget Configuration constructor for specific document type, specific document side, and specific scan mode
     * @param documentType document type
     * @param documentSide document side
     * @param scanMode scan mode
     */
    private WidgetSelphIDConfiguration(WidgetSelphIDDocumentType documentType, WidgetSelphIDDocumentSide documentSide, WidgetSelphIDScanMode scanMode) {
        this.documentType = documentType;
        this.documentSide = documentSide;
        this.scanMode = scanMode;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes configuration to a parcel
     * @param out resulting parcel
     */
    public void writeToParcel(final Parcel out, int flags)
    {
        // Keep this write sequence identical to the reads in createFromParcel. Strings may be null
        // here (documentModels and the other content fields start as null), and Parcel writes and
        // reads null strings faithfully.
        out.writeInt(documentType.ordinal());
        out.writeInt(documentSide.ordinal());
        out.writeInt(cameraPreviewSize != null ? 1 : 0);
        if(cameraPreviewSize != null){
            out.writeInt(cameraPreviewSize.x);
            out.writeInt(cameraPreviewSize.y);
        }
        out.writeInt(frontCameraPreferred ? 1 : 0);
        out.writeInt(scanMode.ordinal());
        out.writeString(specificData);
        out.writeString(tokenPreviousCaptureData);
        out.writeInt(showAfterCapture ? 1 : 0);
        out.writeInt(wizardMode ? 1 : 0);
        out.writeInt(flag_tutorial ? 1 : 0);
        out.writeInt(flag_tutorial_only ? 1 : 0);
        out.writeInt(debug ? 1 : 0);

        // HashMap iteration order is unspecified. That does not matter because the count prefix
        // and the key-value pairing are all the reader relies on.
        if(parameters != null){
            out.writeInt(parameters.size());

            for(String key: parameters.keySet()){
                out.writeString(key);
                out.writeString(parameters.get(key));
            }
        }else{
            out.writeInt(0);
        }

        out.writeInt(timeout.ordinal());
        out.writeString(license);
        out.writeFloat(tokenImageQuality);
        out.writeString(documentModels);
        out.writeString(viewsContent);
        out.writeString(translationsContent);
        out.writeString(IFPhiWidgetSelphIDEventListener_classname);
        out.writeString(videoFilename);
        out.writeInt(generateRawImages ? 1 : 0);
        out.writeInt(forcedCamera);
    }

   public Point getCameraPreviewSize() {
        return cameraPreviewSize;
    }

    /**
    * Sets the preview size
    * @param cameraPreviewSize new preview size
    */
    public void setCameraPreviewSize(Point cameraPreviewSize) {
        this.cameraPreviewSize = cameraPreviewSize;
    }

    public boolean isPreferredFrontCamera() {
        return frontCameraPreferred;
    }

    /**
     * Sets the use favourite camera as front facing
     */
    public void setFrontFacingCameraAsPreferred() {
        // Choosing a preferred facing resets forcedCamera to -1, so a camera id set earlier
        // through setCameraId is discarded. Call setCameraId after this if both are needed.
        this.frontCameraPreferred = true;
        forcedCamera = -1;
    }

    /**
     * Sets the use favourite camera as back facing
     */
    public void setBackFacingCameraAsPreferred() {
        this.frontCameraPreferred = false;
        forcedCamera = -1;
    }

    public WidgetSelphIDDocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(WidgetSelphIDDocumentType documentType) {
        this.documentType = documentType;
    }

    public WidgetSelphIDDocumentSide getDocumentSide() {
        return documentSide;
    }

    public void setDocumentSide(WidgetSelphIDDocumentSide documentSide) {
        this.documentSide = documentSide;
    }

    public WidgetSelphIDScanMode getScanMode() {
        return scanMode;
    }

    public void setScanMode(WidgetSelphIDScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public boolean getWizardMode() {
        return wizardMode;
    }

    public void setWizardMode(boolean wizardMode) {
        this.wizardMode = wizardMode;
    }

    public boolean getShowAfterCapture() {
        return showAfterCapture;
    }

    public void setShowAfterCapture(boolean show_after_capture) {
        this.showAfterCapture = show_after_capture;
    }

    public String getSpecificData() {
        return specificData;
    }

    public void setSpecificData(String specific_data) {
        this.specificData = specific_data;
    }

    public String getTokenPreviousCaptureData() { return tokenPreviousCaptureData; }

    public void setTokenPreviousCaptureData(String previous_data) { this.tokenPreviousCaptureData = previous_data; }

    public boolean getTutorialFlag() {
        return this.flag_tutorial;
    }

    public boolean getTutorialOnlyFlag() {
        return this.flag_tutorial_only;
    }

    public void setTutorialFlag(boolean flag_tutorial) {
        this.flag_tutorial = flag_tutorial;
    }

    public void setTutorialOnlyFlag(boolean flag_tutorial_only) {
        this.flag_tutorial_only = flag_tutorial_only;
        // Turning on tutorial-only also turns on the tutorial flag. Turning it off leaves the
        // tutorial flag unchanged.
        if (flag_tutorial_only)
        {
            this.flag_tutorial = true;
        }
    }

    /**
     * Get the folder where the bundle of configuration files is located
     * @return the folder where the bundle of configuration files is located
     */
    public String getResourcesPath() {
        // The resources path, locale and fullscreen settings share the parameters map with
        // setParam. Calling setParam with one of these keys overwrites the same entry. Because
        // they live in the map, they are parceled with it.
        return parameters.get("ResourcesBundlePath");
    }

    /**
     * Set the folder where the bundle of configuration files is located
     * @param resourcesBundlePath the folder where the bundle of configuration files is located
     */
    public void setResourcesPath(String resourcesBundlePath) {
        parameters.put("ResourcesBundlePath", resourcesBundlePath);
    }

    /**
     * Get the locale for translations
     * @return locale
     */
    public String getLocale() {
        return parameters.get("Locale");
    }

    /**
     * Set the locale for translations
     * @param localeCode locale
     */
    public void setLocale(String localeCode) {
        parameters.put("Locale", localeCode);
    }

    /**
     * Returns if the activity should be fullscreen
     * @return true if should be full screen
     */
    public boolean getFullscreen() {
        // Only the exact string "true" counts as enabled. A missing key, or a value such as "TRUE"
        // written through setParam, reads as false.
        String parameter = parameters.get("Fullscreen");
        if (parameter != null){
            return parameter.equals("true");
        } else {
            return false;
        }
    }

    /**
     * Sets if the activity should be fullscreen
     * @param enableFullscreen enables fullscreen
     */
    public void setFullscreen(boolean enableFullscreen) {
        parameters.put("Fullscreen", enableFullscreen ? "true" : "false");
    }

    /**
     * If the widget has to show debug information
     * @return true if debug flag is on
     */
    public boolean getDebug() {
        return this.debug;
    }

    /**
     * Sets the debug flag
     * @param debug status of the debug flag
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Enables the capture or extraction of images
     * @param enable status for the image capture
     */
    public void enableImages(boolean enable) {
        // This setting is not kept in any field of this object, so it is not written to the
        // parcel.
        WidgetPersistentData.getInstance().enableImages(enable);
    }

    /**
     * Sets a parameter before starting the capture
     * @param key The parameter as a SelphID SDK defined parameter
     * @param value The value of the parameter
     */
    public void setParam(String key, String value) {
        parameters.put(key, value);
    }

    /**
     * Gets a parameter from the widget configuration
     * @param key The parameter as a SelphID SDK defined parameter
     * @return The value of the parameter
     */
    public String getParam(String key) {
        return parameters.get(key);
    }

    /**
     * Returns timeout according to WidgetTimeout enum
     * @return timeout
     */
    public WidgetTimeout getTimeout() {
        return timeout;
    }

    /**
     * Sets session timeout using WidgetTimeout enum
     * @param timeout session timeout
     */
    public void setTimeout(WidgetTimeout timeout) {
        this.timeout = timeout;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    /**
     * Gets the quality of the image in the token.
     * @return quality
     */
    public float getTokenImageQuality() {
        return tokenImageQuality;
    }

    /**
     * The quality is stored as given. It starts at DEFAULT_TOKEN_QUALITY, which is 0.5.
     */
    public void setTokenImageQuality(final float quality) {
        this.tokenImageQuality = quality;
    }

    public String getDocumentModels(){
        return this.documentModels;
    };

    public void setDocumentModels(final String documentModels){
        this.documentModels = documentModels;
    };



    public String getViewsContent(){
        return this.viewsContent;
    }

    public void setViewsContent(final String viewsContent){
        this.viewsContent = viewsContent;
    }

    public String getTranslationsContent(){
        return this.translationsContent;
    }

    public void setTranslationsContent(final String translationsContent){
        this.translationsContent = translationsContent;
    }

    public String getIFPhiWidgetSelphIDEventListener_classname(){
        return this.IFPhiWidgetSelphIDEventListener_classname;
    }

    public void setIFPhiWidgetSelphIDEventListener_classname(final String className){
        this.IFPhiWidgetSelphIDEventListener_classname = className;
    }

    public String getVideoFilename(){
        return this.videoFilename;
    }

    public void setVideoFilename(final String videoFilename){
        this.videoFilename = videoFilename;
    }

    public boolean isGenerateRawImages(){
        return this.generateRawImages;
    }

    public void setGenerateRawImages(final boolean generateRawImages){
        this.generateRawImages = generateRawImages;
    }

    /**
     * Each camera is opened in turn to read its parameters. Camera.open throws a RuntimeException
     * if a camera cannot be opened, for example while another client holds it, so avoid calling
     * this while a capture is running. The list index equals the camera id.
     */
    public ArrayList<String> getDeviceCameras(){
        ArrayList<String> result = new ArrayList<String>();
        for(int i = 0; i < Camera.getNumberOfCameras(); i ++){
            result.add(this.getCustomCameraDescription(i));
        }
        return result;
    }

    // Builds a JSON-like description of the camera's facing, orientation and supported modes
    private String getCustomCameraDescription(int i){
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo( i, info );
        // The camera must be open to call getParameters. It is released just before returning.
        Camera camera = Camera.open( i );

        // The output looks like { "id": 0, "facing": "back", "orientation": 90, "resolutions":
        // ["1920x1080", "1280x720"], "focus_modes": [...], "flash_modes": [...], "all_properties":
        // "..." }.
        String result = "{ \"id\": " + i;
        result += ", \"facing\": \"";
        result += info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        result += "\"";
        result += ", \"orientation\": " + info.orientation;

        result += ", \"resolutions\": [";
        // The supported-mode lists can be null, for example when a camera has no flash. A null
        // list becomes an empty JSON array.
        if( camera.getParameters().getSupportedPreviewSizes() != null )
        {
            for(int j = 0; j < camera.getParameters().getSupportedPreviewSizes().size(); j ++){
                Camera.Size size = camera.getParameters().getSupportedPreviewSizes().get( j );
                // A separator goes before every element except the first, so there is no trailing
                // comma.
                if(j > 0)
                    result += ", ";
                result += "\"" + size.width + "x" + size.height + "\"";
            }
        }
        result += "]";

        result += ", \"focus_modes\": [";
        if( camera.getParameters().getSupportedFocusModes() != null )
        {
            for(int j = 0; j < camera.getParameters().getSupportedFocusModes().size(); j ++){
                String focusMode = "\"" + camera.getParameters().getSupportedFocusModes().get( j ) + "\"";
                if(j > 0)
                    result += ", ";
                result += focusMode;
            }
        }
        result += "]";

        result += ", \"flash_modes\": [";
        if( camera.getParameters().getSupportedFlashModes() != null )
        {
            for(int j = 0; j < camera.getParameters().getSupportedFlashModes().size(); j ++){
                String flashMode = "\"" + camera.getParameters().getSupportedFlashModes().get( j ) + "\"";
                if(j > 0)
                    result += ", ";
                result += flashMode;
            }
        }
        result += "]";

        result += ", \"all_properties\": \"" + camera.getParameters().flatten() + "\"";

        result += " }";

        camera.release();

        return result;
    }

    /**
     * Returns the camera ID
     * @return camera id
     */
    public int getCameraId(){
        return forcedCamera;
    }

    /**
     * Forces the camera id to be used. Warning: has no camera ID range check!
     * @param forcedCam camera to be used
     */
    public void setCameraId(final int forcedCam){
        forcedCamera = forcedCam;
    }

    /**
     * Returns a Base64 token with the given data, or null if tokenizing fails
     * @param extraData data to be tokenized
     */
    public String tokenize(String extraData) {
        FPBSelphIDDocumentRawData rawData = new FPBSelphIDDocumentRawData();
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("ExtraData", extraData);
        rawData.addExtraData(extra);
        if(rawData.formatRawData()){
            return rawData.getFormattedRawBase64();
        }else{
            Log.e("<SelphID>", "ERROR: Tokenizer has failed unexpectedly!");
            return null;
        }
    }

    /**
     * Returns the widget version
     * @return the version string
     */
    public static String getWidgetVersion() {
        return "1.14.1";
    }
}
