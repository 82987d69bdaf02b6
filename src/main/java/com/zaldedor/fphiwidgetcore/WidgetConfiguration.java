/*
 * Holds the capture options passed to the widget and carries them across a Parcel. writeToParcel
 * and CREATOR move the fields in one fixed order. String options such as the resources path,
 * locale and fullscreen live in the parameters map, next to any key set through setParam. The
 * image-logging switches are kept in the WidgetPersistentData singleton rather than here, so they
 * are not parcelled. The static helpers compress an image and turn it into a template using a
 * fresh Extractor.
 */
package com.zaldedor.fphiwidgetcore;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.extractor.Extractor;
import com.zaldedor.sdk.extractor.ExtractorException;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class WidgetConfiguration implements Parcelable {
	/**
	 * Default for jpgQuality; generateTemplateRawFromBitmap does not use it and compresses at a
	 * fixed 95.
	 */
	private static final float defaultJPGQuality = 0.92f;
	private boolean debug;
	/**
	 * True selects the front-facing camera and false the back-facing one, per the two setters.
	 */
	private boolean cameraPreferred;
	private ExtractionConfig extractionConfig;
	private boolean flag_qr;
	private boolean flag_tutorial;
	private WidgetLivenessMode liveness;
	private boolean stabilizationMode;
	/**
	 * String options; typed accessors use the keys ResourcesBundlePath, Locale and Fullscreen, and
	 * setParam can overwrite any of them.
	 */
	private HashMap<String, String> parameters;
	/**
	 * Null means no preview size is requested; the parcel writes a presence flag before the two
	 * coordinates.
	 */
	private Point cameraPreviewSize;
	/**
	 * Always 4 bytes. setUserTags copies at most 4: a 6-byte input keeps its first 4, and a 2-byte
	 * input overwrites only the first 2 and leaves the rest.
	 */
	private byte[] userTags = new byte[4];
	private String IFPhiWidgetQR_classname;
	private float jpgQuality;
	private float sceneTimeout;
	private String viewsContent;
	private String translationsContent;
	private boolean templateRawOptimized;
	private String IFPhiWidgetEventListener_classname;
	private String videoFilename;
	private boolean cameraFlash;

	public WidgetConfiguration() {
		this.debug = false;
		this.cameraPreferred = true;
		this.cameraPreviewSize = null;
		this.liveness = WidgetLivenessMode.LIVENESS_PASSIVE;
		this.stabilizationMode = false;
		this.flag_qr = false;
		this.flag_tutorial = false;
		this.sceneTimeout = 0.f;
		for (int i = 0; i < userTags.length; ++i)
			userTags[i] = 0;
		this.IFPhiWidgetQR_classname = "";
		this.parameters = new HashMap<>();
		this.extractionConfig = new ExtractionConfig();
		this.jpgQuality = defaultJPGQuality;
		this.viewsContent = null;
		this.translationsContent = null;
		this.templateRawOptimized = true;
		this.IFPhiWidgetEventListener_classname = "";
		this.videoFilename = "";
		this.cameraFlash = false;
	}

	@Deprecated
	private WidgetConfiguration(WidgetLivenessMode livenessMode, boolean qrMode, byte[] userTags) {
		this.debug = false;
		this.cameraPreferred = true;
		this.cameraPreviewSize = null;
		this.liveness = livenessMode;
		this.stabilizationMode = false;
		this.flag_qr = qrMode;
		this.flag_tutorial = false;
		this.sceneTimeout = 0.f;
		// Copies min(4, input length) bytes; any bytes past the copied ones stay zero from the
		// array's default.
		System.arraycopy(userTags, 0, this.userTags, 0, Math.min(this.userTags.length, userTags.length));
		this.IFPhiWidgetQR_classname = "";
		this.parameters = new HashMap<>();
		this.extractionConfig = new ExtractionConfig();
		this.jpgQuality = defaultJPGQuality;
		this.viewsContent = null;
		this.translationsContent = null;
		this.templateRawOptimized = true;
		this.IFPhiWidgetEventListener_classname = "";
		this.videoFilename = "";
		this.cameraFlash = false;
	}

	@Deprecated
	public WidgetConfiguration(String resourcesPath) {
		this.debug = false;
		this.cameraPreferred = true;
		this.cameraPreviewSize = null;
		this.liveness = WidgetLivenessMode.LIVENESS_PASSIVE;
		this.stabilizationMode = false;
		this.flag_qr = false;
		this.flag_tutorial = false;
		this.sceneTimeout = 0.f;
		for (int i = 0; i < userTags.length; ++i)
			userTags[i] = 0;
		this.IFPhiWidgetQR_classname = "";
		this.parameters = new HashMap<>();
		// Must come after parameters is created, since setResourcesPath writes into that map.
		setResourcesPath(resourcesPath);
		this.extractionConfig = new ExtractionConfig();
		this.jpgQuality = defaultJPGQuality;
		this.viewsContent = null;
		this.translationsContent = null;
		this.templateRawOptimized = true;
		this.IFPhiWidgetEventListener_classname = "";
		this.videoFilename = "";
		this.cameraFlash = false;
	}

	public static final Creator<WidgetConfiguration> CREATOR = new Creator<WidgetConfiguration>() {
		@Override
		public WidgetConfiguration createFromParcel(Parcel in) {
			// Starts from the defaults so that parameters exists before the puts below. Every
			// field then has to be read in exactly the order writeToParcel wrote it; changing one
			// side means changing the other.
			WidgetConfiguration instance = new WidgetConfiguration();

			int haveCameraPreviewSize = in.readInt();
			if (haveCameraPreviewSize != 0) {
				int cameraPreviewWidth = in.readInt();
				int cameraPreviewHeight = in.readInt();
				instance.cameraPreviewSize = new Point(cameraPreviewWidth, cameraPreviewHeight);
			}

			instance.cameraPreferred = (in.readInt() == 1);
			// The liveness mode travels as its ordinal. Reordering the enum constants changes what
			// existing parcels decode to, and an out-of-range value throws.
			instance.liveness = WidgetLivenessMode.values()[in.readInt()];
			instance.stabilizationMode = (in.readInt() == 1);
			instance.flag_qr = (in.readInt() == 1);
			instance.flag_tutorial = (in.readInt() == 1);

			// Reads into the existing 4-byte array; Parcel throws if the written length does not
			// match this array's length.
			in.readByteArray(instance.userTags);

			instance.debug = (in.readInt() == 1);

			instance.extractionConfig = in.readParcelable(ExtractionConfig.class.getClassLoader());

			// Reads a count, then that many key and value string pairs, added on top of the
			// default empty map.
			int parametersSize = in.readInt();
			for (int i = 0; i < parametersSize; ++i) {
				String key = in.readString();
				String value = in.readString();
				instance.parameters.put(key, value);
			}

			instance.sceneTimeout = in.readFloat();
			instance.IFPhiWidgetQR_classname = in.readString();
			instance.jpgQuality = in.readFloat();
			instance.viewsContent = in.readString();
			instance.translationsContent = in.readString();
			instance.templateRawOptimized = (in.readInt() == 1);
			instance.IFPhiWidgetEventListener_classname = in.readString();
			instance.videoFilename = in.readString();
			instance.cameraFlash = (in.readInt() == 1);

			return instance;
		}

		@Override
		public WidgetConfiguration[] newArray(int size) {
			return new WidgetConfiguration[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes 1 followed by x and y when a size is set, otherwise just 0, matching the read at
		// the start of createFromParcel.
		out.writeInt((this.cameraPreviewSize != null) ? 1 : 0);
		if (this.cameraPreviewSize != null) {
			out.writeInt(this.cameraPreviewSize.x);
			out.writeInt(this.cameraPreviewSize.y);
		}
		out.writeInt(this.cameraPreferred ? 1 : 0);
		// liveness must be non-null here, since its ordinal is taken.
		out.writeInt(this.liveness.ordinal());
		out.writeInt(this.stabilizationMode ? 1 : 0);
		out.writeInt(this.flag_qr ? 1 : 0);
		out.writeInt(this.flag_tutorial ? 1 : 0);

		out.writeByteArray(this.userTags);

		out.writeInt(this.debug ? 1 : 0);

		out.writeParcelable(this.extractionConfig, flags);

		out.writeInt(this.parameters.size());
		// HashMap iteration order is not fixed, but the reader puts each pair back into a map, so
		// order does not matter.
		for (String key : this.parameters.keySet()) {
			out.writeString(key);
			out.writeString(this.parameters.get(key));
		}

		out.writeFloat(this.sceneTimeout);
		out.writeString(this.IFPhiWidgetQR_classname);
		out.writeFloat(this.jpgQuality);
		out.writeString(this.viewsContent);
		out.writeString(this.translationsContent);
		out.writeInt(this.templateRawOptimized ? 1 : 0);
		out.writeString(this.IFPhiWidgetEventListener_classname);
		out.writeString(this.videoFilename);
		out.writeInt(this.cameraFlash ? 1 : 0);
	}

	/**
	 * Builds a new Extractor on every call. On ExtractorException it prints the trace and returns
	 * null, so callers must check for null.
	 */
	public static byte[] generateTemplateRawFromByteArray(byte[] imageData) {

		try {
			final Extractor extractor = new Extractor();
			return extractor.tokenize(imageData);
		}
		catch (ExtractorException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Compresses to JPEG at quality 95, whatever jpgQuality holds, and then tokenizes the bytes; a
	 * null bitmap throws.
	 */
	public static byte[] generateTemplateRawFromBitmap(Bitmap frameBitmap) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		frameBitmap.compress(Bitmap.CompressFormat.JPEG, 95, byteArrayOutputStream);
		byte[] imageData = byteArrayOutputStream.toByteArray();

		return generateTemplateRawFromByteArray(imageData);
	}

	public Point getCameraPreviewSize() {
		return this.cameraPreviewSize;
	}

	public void setCameraPreviewSize(Point size) {
		this.cameraPreviewSize = size;
	}

	public boolean getPreferredCamera() {
		return this.cameraPreferred;
	}

	public void setFrontFacingCameraAsPreferred() {
		this.cameraPreferred = true;
	}

	public void setBackFacingCameraAsPreferred() {
		this.cameraPreferred = false;
	}

	public WidgetLivenessMode getLivenessMode() {
		return this.liveness;
	}

	public void setLivenessMode(WidgetLivenessMode livenessMode) {
		this.liveness = livenessMode;
	}

	public boolean getStabilizationMode() {
		return stabilizationMode;
	}

	public boolean getQRFlag() {
		return flag_qr;
	}

	public boolean getTutorialFlag() {
		return flag_tutorial;
	}

	public void setStabilizationMode(boolean enable) {
		this.stabilizationMode = enable;
	}

	public void setQRFlag(boolean enable) {
		this.flag_qr = enable;
	}

	public void setTutorialFlag(boolean enable) {
		this.flag_tutorial = enable;
	}

	public byte[] getUserTags() {
		// Returns the internal array itself, so writing into it changes this configuration.
		return this.userTags;
	}

	public void setUserTags(byte[] userTags) {
		System.arraycopy(userTags, 0, this.userTags, 0, Math.min(this.userTags.length, userTags.length));
	}

	/**
	 * Returns null until a path has been set, since the default constructor does not add this key.
	 */
	public String getResourcesPath() {
		return this.parameters.get("ResourcesBundlePath");
	}

	public void setResourcesPath(String path) {
		this.parameters.put("ResourcesBundlePath", path);
	}


	public String getLocale() {
		return this.parameters.get("Locale");
	}
	public void setLocale(String locale) {
		this.parameters.put("Locale", locale);
	}

	public boolean getFullscreen() {
		String isFullscreen = this.parameters.get("Fullscreen");
		// Only the exact string "true" counts; a missing value, "TRUE" or anything else gives
		// false.
		return (isFullscreen != null && isFullscreen.equals("true"));
	}

	public void setFullscreen(boolean isFullscreen) {
		this.parameters.put("Fullscreen", isFullscreen ? "true" : "false");
	}

	public ExtractionConfig getExtractionConfig() {
		return this.extractionConfig;
	}

	private void setExtractionConfig(ExtractionConfig extractionConfig) {
		this.extractionConfig = extractionConfig;
	}

	public boolean getDebug() {
		return this.debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Stored in the WidgetPersistentData singleton, so the setting is shared by every
	 * configuration and is not parcelled.
	 */
	@Deprecated
	public void enableImages(boolean enable) {
		WidgetPersistentData.getInstance().enableImages(enable);
	}

	public void logImages(boolean enable) {
		WidgetPersistentData.getInstance().logImages(enable);
	}

	public boolean isLogImages() {
		return WidgetPersistentData.getInstance().isLogImages();
	}

	/**
	 * Shares the map with the typed accessors, so setParam("Locale", x) has the same effect as
	 * setLocale(x).
	 */
	public void setParam(String key, String value) {
		this.parameters.put(key, value);
	}

	public String getParam(String key) {
		return this.parameters.get(key);
	}

	public float getSceneTimeout() {
		return this.sceneTimeout;
	}

	public void setSceneTimeout(float sceneTimeout) {
		this.sceneTimeout = sceneTimeout;
	}

	public String getIFPhiWidgetQR_classname() {
		return IFPhiWidgetQR_classname;
	}

	public void setIFPhiWidgetQR_classname(String IFPhiWidgetQR_classname) {
		this.IFPhiWidgetQR_classname = IFPhiWidgetQR_classname;
	}

	public float getJPGQuality() {
		return this.jpgQuality;
	}

	public void setJPGQuality(float quality) {
		this.jpgQuality = quality;
	}

	public boolean isTemplateRawOptimized() {
		return templateRawOptimized;
	}

	public void setTemplateRawOptimized(boolean templateRawOptimized) {
		this.templateRawOptimized = templateRawOptimized;
	}

	public String getViewsContent() {
		return viewsContent;
	}

	public void setViewsContent(String viewsContent) {
		this.viewsContent = viewsContent;
	}

	public String getTranslationsContent() {
		return translationsContent;
	}

	public void setTranslationsContent(String translationsContent) {
		this.translationsContent = translationsContent;
	}

	public String getIFPhiWidgetEventListener_classname() {
		return IFPhiWidgetEventListener_classname;
	}

	public void setIFPhiWidgetEventListener_classname(String IFPhiWidgetEventListener_classname) {
		this.IFPhiWidgetEventListener_classname = IFPhiWidgetEventListener_classname;
	}

	public String getVideoFilename() {
		return videoFilename;
	}

	public void setVideoFilename(String videoFilename) {
		this.videoFilename = videoFilename;
	}


	public boolean isCameraFlash() {
		return cameraFlash;
	}

	public void setCameraFlash(boolean cameraFlash) {
		this.cameraFlash = cameraFlash;
	}

}
