/*
 * Captures identity documents from the camera preview and turns recognizer output into a
 * WidgetSelphIDResult holding images, a flat OCR map and base64 tokens. FPhiWidgetGraph drives the
 * flow: touches, timers, recognition outcomes and video ends are sent to it as messages, and it
 * answers through newState, which configures recognizer runners, runs the ML OCR passes, masks and
 * tokenizes images, and at the end merges, validates and stores the results before calling
 * listener.onFinish. Each preview frame is converted from NV21 to RGBA, cropped to the on-screen
 * card rectangle and passed to a RecognizerRunner, whose callback lands in processDocument. Camera
 * frames, recognizer callbacks and tokenizing threads share the state string, the processing_image
 * and document_processed flags and the lockProcessing and lockML semaphores. newState creates
 * those semaphores on entering UCNothing, so that state has to come before any capture state.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import com.zaldedor.fphiselphidandroidlib.FPBSelphIDDocumentRawData;
import com.microblink.directApi.RecognizerRunner;
import com.microblink.entities.processors.imageReturn.ImageReturnProcessor;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.image.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Window;
import com.microblink.MicroblinkSDK;
import com.microblink.directApi.DirectApiErrorListener;
import com.microblink.entities.Entity;
import com.microblink.entities.detectors.quad.document.DocumentDetector;
import com.microblink.entities.detectors.quad.document.DocumentSpecification;
import com.microblink.entities.detectors.quad.document.DocumentSpecificationPreset;
import com.microblink.entities.processors.Processor;
import com.microblink.entities.recognizers.blinkbarcode.barcode.BarcodeRecognizer;
import com.microblink.entities.recognizers.blinkbarcode.pdf417.Pdf417Recognizer;
import com.microblink.entities.recognizers.blinkcard.BlinkCardRecognizer;
import com.microblink.entities.recognizers.blinkid.documentface.DocumentFaceDetectorType;
import com.microblink.entities.recognizers.blinkid.documentface.DocumentFaceRecognizer;
import com.microblink.entities.recognizers.blinkid.generic.AnonymizationMode;
import com.microblink.entities.recognizers.blinkid.generic.BlinkIdCombinedRecognizer;
import com.microblink.entities.recognizers.blinkid.generic.ClassFilter;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.ClassInfo;
import com.microblink.entities.recognizers.blinkid.generic.classinfo.Country;
import com.microblink.entities.recognizers.blinkid.generic.viz.VizResult;
import com.microblink.entities.recognizers.blinkid.mrtd.MrtdRecognizer;
import com.microblink.entities.recognizers.blinkid.mrtd.MrzResult;
import com.microblink.entities.recognizers.detector.DetectorRecognizer;
import com.microblink.entities.recognizers.templating.ProcessorGroup;
import com.microblink.entities.recognizers.templating.TemplatingClass;
import com.microblink.entities.recognizers.templating.dewarpPolicies.DPIBasedDewarpPolicy;
import com.microblink.geometry.Rectangle;
import com.microblink.hardware.orientation.Orientation;
import com.microblink.licence.exception.InvalidLicenceKeyException;
import com.microblink.recognition.RecognitionSuccessType;
import com.microblink.results.date.Date;
import com.microblink.view.recognition.ScanResultListener;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Camera preview widget that, among its other listener roles, turns recognizer results into the
 * flat OCR result map of a WidgetSelphIDResult.
 *
 * This widget keeps the captured document bitmaps and writes MRZ fields into ocrResults under
 * "side/Field" keys.
 *
 * Camera preview widget. processDocument checks each frame's recognizer results for a document
 * pack, collects OCR data and images into results, and tells the graph when the document is
 * captured or the timeout is reached.
 *
 * A camera preview with an overlay drawn on top. It is driven by a state graph: touches, clicks,
 * swipes and video ends become graph messages, and each element of the current state is laid out
 * and drawn every frame.
 */
public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph {

	public final static float Duration_UCTutTextTransition = 0.5f;
	public final static float Duration_UCCaptureOtherSideTransition = 0.5f;
	/**
	 * Seconds that the success, error and other-side transition states stay on screen. The preview
	 * callback compares each one with t, the seconds since stateTime, and sends "Timer" to the
	 * graph once it is exceeded, so every camera frame past the limit sends the message again.
	 */
	public final static float Duration_UCCaptureSuccess = 1.5f;
	public final static float Duration_UCCaptureError = 1f;

	/**
	 * Set by casting the constructor's Context, so whatever hosts this widget has to implement
	 * WidgetPreviewListener or construction fails with a ClassCastException. It is set to null
	 * after onFinish, which keeps finish and throwError from notifying twice.
	 */
	protected WidgetPreviewListener listener;

	/**
	 * One-permit semaphore created when entering UCNothing. In search mode the camera thread
	 * acquires it before each recognition and onScanningDone releases it, so a runner is not
	 * started while the previous one is still being reported; testImageWithImage uses it the same
	 * way.
	 */
	Semaphore lockProcessing;

	/**
	 * Configuration value copied as "ExtraData" into every image and OCR token built by
	 * tokenizeImage and tokenizeOCRResults; when null no extra data is added.
	 */
	String token_extra_data;
	boolean tutorial;
	// Tutorial
	boolean tutorialOnly;
	String specificData;//value if is specified
	// Test
	private boolean debug;
	boolean preferredFrontCamera;

	// Scanner
	WidgetSelphIDScanMode scanMode;//SMGeneric or SMSpecific or SMSearch.
	WidgetSelphIDDocumentSide scanSide;//DSFront or DSBack
	WidgetSelphIDDocumentType scanType;//DTIDCard or DTDriversLicense or DTPassport or DTForeignCard or DTCreditCard or DTCustom
	// Result
	/**
	 * docID/docVer/side
	 */
	String documentID;//if doc is detected
	/**
	 * "Front" or "Back". newState sets it on entering a capture state, and search mode overwrites
	 * it from the runner key on each frame. It is the third part of every result key such as
	 * "id/version/Front/MRZ/...".
	 */
	String documentSide;
	String documentVersion;//if doc is detected

	/**
	 * Read once in the constructor. When true each frame is cropped to the card rectangle before
	 * recognition; otherwise the whole frame is recognized. mirrorFrontCamera is read here as
	 * well, and swapCameraDimensions exchanges the camera width and height passed to the drawer's
	 * layout.
	 */
	boolean cropPreviewImageToSize;
	boolean mirrorFrontCamera;
	boolean swapCameraDimensions;
	/**
	 * -1 keeps portrait input for the recognizer; values 0 to 3 are mapped by getMBOrientation,
	 * and any other value reports BadConfiguration.
	 */
	int forceInputOrientation;

	// Capture
	boolean wizardMode = true;
	/**
	 * Set in UCNothing when the license starts with the application's package name. At finish a
	 * bad license status then leaves the OCR results and images in place instead of wiping them.
	 */
	boolean bypass;
	boolean infoTutorial;
	/**
	 * Base64 token from an earlier capture. UCCapture decodes it, drops the keys of the side about
	 * to be captured and copies the rest into results.ocrResults, so data of the other side
	 * survives a new capture. Null is treated as an empty token.
	 */
	String tokenPreviousCaptureData = "";

	String license;

	// DIMENSIONS
	private int canvasWidth;
	/**
	 * Canvas size in pixels, stored by onLayout. getIDRectWithPadding and
	 * transformFromScreenToCamera use it to place the card rectangle and map it into camera
	 * coordinates, so both return nonsense until the first layout.
	 */
	private int canvasHeight;

	// PREVIEW WINDOW
	private SurfaceHolder surfaceHolder;

	//Preview
	// CAMERA
	private Camera camera;
	/**
	 * Cached by onMeasure the first time a camera is present. mPreviewSize is the size picked by
	 * getOptimalPreviewSizeBestResolution; it sets the camera preview size, the drawer's camera
	 * dimensions and the video encoder size.
	 */
	private List<Camera.Size> mSupportedPreviewSizes;
	private Camera.Size mPreviewSize;
	/**
	 * Created on the first call to renderScriptNV21ToRGBA8888 and kept for all later frames,
	 * together with the YUV to RGB intrinsic bound to it.
	 */
	private RenderScript renderScript;
	private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
	/**
	 * Pixels per density-independent pixel, read once in the constructor. toPixels multiplies by
	 * it; onTouch divides swipe distances by it.
	 */
	private float _screenDensity;

	/**
	 * RM gives element lists, video paths and strings for each view; DM answers queries on the
	 * document configuration tree by slash-separated paths such as "id/version/Front/MRZ/lines".
	 */
	private WidgetResourceManager RM;
	private WidgetDocumentManager DM;

	/**
	 * Accumulates everything captured. ocrResults keys are slash paths such as
	 * "Front/MRZ/DocumentNumber" or "id/version/Front/ML/FirstName"; at finish they are flattened
	 * and copied to persistent data.
	 */
	WidgetSelphIDResult results = new WidgetSelphIDResult();
	/**
	 * Exception recorded by throwError just before cleanup and listener.onFinish.
	 */
	WidgetException lastWidgetError;

	/**
	 * Read at finish from "<documentCaptured>/priority" as a comma list; when present it replaces
	 * the default method order used by saveIdDataFrom to pick top-level fields.
	 */
	String[] tagsCustom;

	/**
	 * firstCaptureTime and firstValidCaptureTime are 0 until the first result that is not
	 * UNSUCCESSFUL, and both are reset on entering a capture state. numCaptures counts attempts on
	 * the current side, and startCapture marks the start of the current capture for the timeout
	 * and the drawer.
	 */
	private long firstCaptureTime;
	private long firstValidCaptureTime;
	private int numCaptures;
	private long startCapture;

	//OCR
	private HashMap<String, FPhiSelphIDOCRTextInfo> ocrResultsBB = new HashMap<String, FPhiSelphIDOCRTextInfo>();
	/**
	 * Field key to masking mode, filled by the ML OCR step and read by maskImage:
	 * Integer.MAX_VALUE masks the whole box, a positive n the first n characters and a negative n
	 * the last n. It is replaced with an empty map on each UCCapture.
	 */
	private HashMap<String, Integer> maskedFields;

	/**
	 * Image taken from WidgetPersistentData in UCNothing; when present, testing is switched on and
	 * this image is recognized instead of camera frames.
	 */
	private Bitmap testImage;

	FPhiWidgetDrawerC.FPhiWidgetDrawerAbstract drawer;

	private String resourceParent;

	private SurfaceView surfaceView;
	private FPhiWidgetOverlay overlayView;

	private TextPaint textPaint;
	private FPhiSurface fphiSurface;
	private MediaPlayer mediaPlayer;

	/**
	 * Set by onMeasure when height exceeds width; onLayout then swaps the preview width and height
	 * so the drawer sees portrait camera dimensions. Nothing here sets it back to false.
	 */
	private boolean orientationSwitched;
	ContentResolver contentResolver;
	private int rotationDisplay;


	/**
	 * Reused for every layout and draw call to the drawer; each use starts with clear() so entries
	 * of the previous element do not leak into the next.
	 */
	HashMap<String, Object> attributesLayout = new HashMap<String, Object>();
	HashMap<String, Object> attributesDraw = new HashMap<String, Object>();

	FPhiWidgetGraph graph = null;
	/**
	 * Last touch position, written on ACTION_DOWN and ACTION_MOVE and hit-tested by onClick.
	 * action_down stays true from the press until a swipe is recognized.
	 */
	private float overlayView_x;
	private float overlayView_y;
	private boolean action_down;

	// Variables para control de grabación de vídeo
	private MediaCodec mediaCodec;
	/**
	 * Recording state: the encoder and muxer exist only between initCodec and stopRecording,
	 * trackIndex is set when the encoder reports its output format, and muxerStarted gates writing
	 * samples.
	 */
	private MediaMuxer mediaMuxer;
	private MediaCodec.BufferInfo bufferInfo;
	private int trackIndex;
	private boolean isRecording;
	private boolean muxerStarted;

	/**
	 * Substitution cost per ordered character pair, stored as a two-character key such as "O0";
	 * built by initializeSubstitutionCosts and read by costOfSubstitution.
	 */
	private HashMap<String, Float> substitutionCosts;

	/**
	 * Creation time of the widget, the base of widgetSeconds in drawOverlay.
	 */
	long widgetTime;
	/**
	 * testing is switched on in UCNothing when a test image exists. numTests is how many runners
	 * the test goes through, and numTestsDone is advanced from recognizer callbacks, hence
	 * volatile.
	 */
	private boolean testing;
	private int numTests;
	private volatile int numTestsDone;

	/**
	 * Bit masks for the ML passes, bit 0 "ML", 1 "ML-90", 2 "ML-180", 3 "ML-270", 4 "ML-KR".
	 * MLSuccessCaptures holds the passes still pending and reaches 0 when all have answered;
	 * MLFailedCaptures holds those that failed. Example: ML and ML-90 configured gives 0b00011 =
	 * 3.
	 */
	volatile int MLSuccessCaptures;
	volatile int MLFailedCaptures;

	/**
	 * 0 disabled, 1 metering areas set, 2 not supported by the camera; shown only in the debug
	 * overlay.
	 */
	private int meteringStatus;

	/**
	 * lastDocumentImage is the last side captured, shown on the success, error and show views. The
	 * four Image fields are candidates from each recognizer for the current frame; processDocument
	 * clears them before reading results, and getBestDocumentImage picks one.
	 */
	Bitmap lastDocumentImage;
	Bitmap documentFrontImage;
	Bitmap faceImage;
	Bitmap documentBackImage;
	Bitmap cameraImageCropped;
	Bitmap cameraImageFull;  // Here we keep RAW full camera image
	Image imageFromBlinkID;
	Image imageFromDocumentFace;
	Image imageFromMrtd;
	Image imageFromCrop;

	/**
	 * Raised only through setCaptureStatus, so it never goes down except in resetCaptureStatus;
	 * copied into results on cancel and finish.
	 */
	private volatile int captureProgress;
	/**
	 * Non-empty after a failed capture or analysis. UCCapture empties it instead of restarting
	 * startCapture, so a retry keeps the timeout of the original attempt.
	 */
	private String captureError = "";

	/**
	 * actualTime is refreshed by drawOverlay and newState; actualTimeCamera by each preview frame.
	 */
	private long actualTime;
	private long actualTimeCamera;

	private FPhiSelphIDOCRVM vm;

	/**
	 * recordingFailed stops later attempts once initCodec has failed. recordStartedAt is the
	 * System.nanoTime base for encoder presentation times.
	 */
	private boolean recordingFailed;
	long recordStartedAt;

	/**
	 * When true, UCCaptureFinish goes to the show view instead of capturing the other side or
	 * ending.
	 */
	boolean showAfterCapture;
	// Parameters
	float captureTimeout = 15.0f; // Timeout for capturing document

	/**
	 * Optional listener built by reflection in the constructor; sendEvent calls it on a new thread
	 * per event.
	 */
	IFPhiWidgetSelphIDEventListener widgetEventListener;

	/**
	 * state is the current graph state and statePrev the one before. stateChanging is raised by
	 * newState and lowered at the end of onLayout; while it is up drawOverlay draws elementsPrev
	 * under the previous state name.
	 */
	private String state = "";
	private boolean stateChanging = false;
	private String statePrev = "";

	List<HashMap<String,Object>> elements = null;
	List<HashMap<String,Object>> elementsPrev = null;

	/**
	 * Raised at the start of newState and lowered at its end; preview frames arriving meanwhile
	 * are dropped so they do not act on half-changed state.
	 */
	private volatile boolean processing_new_state;
	// Tokenizing
	FPBSelphIDDocumentRawData tokenizer = new FPBSelphIDDocumentRawData();
	/**
	 * stateFrameCounter counts overlay frames since the state began; fpsCount, fpsTime and fps
	 * measure the overlay rate. oneSideCaptured becomes true when the first side is done.
	 * nextRunnerToProcess is the round-robin index over the search-mode runners.
	 */
	int stateFrameCounter;
	int fpsCount;
	long fpsTime;
	float fps;
	boolean oneSideCaptured;
	int nextRunnerToProcess;

	/**
	 * Set in UCNothing from FPhiWidgetML.isSupported. It adds "ForML" to the DocumentCaptured
	 * message, makes ML nodes load their instructions, and lets a country with ML models skip the
	 * preset recognizer.
	 */
	private boolean applyMachineLearningAfterCapture;
	/**
	 * Written by the tokenizing thread and polled by the preview callback in UCFinishPrev, where
	 * it triggers "TokenizingFinished".
	 */
	volatile private boolean tokenizingFinished;

	//Autofocus
	private volatile boolean autoFocusFocused;

	/**
	 * codecStarted decides whether cleanupMediaCodec calls stop. processing_image is true while a
	 * frame is being recognized, so the camera thread skips new frames. usingFocusModeAuto is set
	 * when focus areas were configured.
	 */
	private boolean codecStarted;
	private volatile boolean processing_image;
	private volatile boolean threadExtractingMustFinish;
	private boolean usingFocusModeAuto;

	/**
	 * fpse and fpsc are the extractor and camera rates; fpsc is computed in the preview callback,
	 * fpse only appears in the debug overlay.
	 */
	int fpseCount;
	long fpseTime;
	float fpse;

	int fpscCount;
	long fpscTime;
	float fpsc;

	/**
	 * Camera to open; videoWidth and videoHeight are set from the media player once a video is
	 * prepared, starting at 1 so no later division hits zero.
	 */
	private int cameraId;
	int videoWidth = 1;
	int videoHeight = 1;
	private boolean meteringEnabled = true;

	/**
	 * Raised when a capture is decided, either success or timeout, so results of recognitions
	 * still in flight are dropped; UCCapture lowers it for the next side.
	 */
	private volatile boolean document_processed;
	/**
	 * Time of the first of a run of capture errors; errors within 5 seconds of it skip the error
	 * view.
	 */
	private long lastErrorShownTime;
	/**
	 * Position of the last ACTION_DOWN, the origin for swipe distances.
	 */
	private float downX;
	private float downY;

	/**
	 * Start time of the current state; stateSeconds and t in the preview callback are measured
	 * from it.
	 */
	long stateTime;

	/**
	 * Tags such as "<MrtdRecognizer>" of recognizers that delivered data on the accepted frame.
	 * When the other side starts it becomes disallowedRecognizers, so the generic ID runner leaves
	 * those recognizers out on the second side.
	 */
	private String recognizersWithResult = "";
	private String disallowedRecognizers = "";
	/**
	 * Keyed by "id/version/side", each value a string of tags such as "<MRZ><FACE>". Optional
	 * recognizers are not needed for success once any data arrived; a rejector that returns a
	 * valid result makes processDocument drop the frame.
	 */
	private HashMap<String, String> optionalRecognizers = new HashMap<String, String>();
	private HashMap<String, String> rejectorRecognizers = new HashMap<String, String>();
	/**
	 * One-permit semaphore created in UCNothing; it serializes writes to results.ocrResults
	 * between ML callbacks and applyBlinkIdModel.
	 */
	Semaphore lockML;
	/**
	 * The runner used outside search mode; in search mode it is swapped per frame together with
	 * recognizers, recognizerBundle and the image maps.
	 */
	RecognizerRunner recognizerRunner;
	//Recognizers
	ArrayList<Recognizer> recognizers;
	/**
	 * Dictionaries keyed by "id/version/side" so search mode can switch to the recognizers, bundle
	 * and runner of any configured document side.
	 */
	RecognizerBundle recognizerBundle;
	HashMap<String, ImageReturnProcessor> imageProcessors;
	HashMap<String, RectF> imageCropsFACE;
	HashMap<String, RectF> imageCropsMRZ;
	HashMap<String, RecognizerRunner> recognizerRunners;
	HashMap<String, ArrayList<Recognizer>> recognizersDictionary;
	HashMap<String, RecognizerBundle> recognizerBundleDictionary;
	// OCR
	HashMap<String, HashMap<String, ImageReturnProcessor>> imageProcessorsDictionary;
	/**
	 * Per-side maps of normalized regions cut from the face and MRZ full document images, keyed by
	 * region name such as "Signature" or "Fingerprint".
	 */
	HashMap<String, HashMap<String, RectF>> imageCropsFACEDictionary;
	HashMap<String, HashMap<String, RectF>> imageCropsMRZDictionary;

	/**
	 * Set from outside once camera permission is granted; the next capture state opens the camera
	 * and lowers the flag.
	 */
	public boolean cameraPermissionAccepted;

	/**
	 * Quarter turns between camera and display, 0 to 3. It rotates raw images before tokenizing,
	 * maps the card rectangle into camera space and sets the video orientation hint.
	 */
	private int rotationCamera;
	private int rotationCameraDevice;

	/**
	 * Keep surfaceDestroyed, releaseCamera and the finish states from stopping or releasing the
	 * camera twice.
	 */
	private boolean cameraPreviewing;
	private boolean cameraReleased;

	/**
	 * Constructor for the FPhiWidgetPreview Widget class
	 *
	 * @param c
	 *            current context
	 * @param rotationDisplay
	 *            display rotation
	 */
	protected FPhiWidgetPreview(Context c, int rotationDisplay, Bundle bundleSavedInstance, ContentResolver contentResolver, int _res_layout, WidgetResourceManager rm, WidgetDocumentManager documentManager, FPhiWidgetDrawerC.FPhiWidgetDrawerAbstract drawer) throws Exception {
		// The base class is built first so getConfiguration is available to everything below.
		super(c, bundleSavedInstance);
		listener = (WidgetPreviewListener) c;
		try{
			// The media player renders videos into a 1024x1024 FPhiSurface that the drawer
			// receives as "player". Any failure, including a LinkageError, is only printed,
			// leaving the widget to run without video.
			fphiSurface = new FPhiSurface(1024, 1024);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setSurface(fphiSurface.getSurface());
			mediaPlayer.setOnCompletionListener(this);
		}catch (Exception | LinkageError e){
			e.printStackTrace();
		}
		// Base time for widgetSeconds in drawOverlay.
		widgetTime = System.currentTimeMillis();

		// Calculate screen density
		DisplayMetrics outMetrics = new DisplayMetrics();
		// Density of the default display; it converts dp sizes and normalizes swipe distances.
		WindowManager wm = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
		wm.getDefaultDisplay().getMetrics(outMetrics);
		_screenDensity = outMetrics.density;

		// Create EventListener, if requested
		String eventListenerClassName = getConfiguration().getIFPhiWidgetSelphIDEventListener_classname();
		if (eventListenerClassName != null) {
			try {
				if (!(eventListenerClassName.equals(""))) {
					widgetEventListener = (IFPhiWidgetSelphIDEventListener) Class.forName(eventListenerClassName).newInstance();
				}
			} catch (ClassNotFoundException ex) {
				Log.e("FPhiWidget", "ClassNotFoundException " + eventListenerClassName);
			} catch (InstantiationException ex) {
				Log.e("FPhiWidget", "InstantiationException. Your event listener class must implement interface IFPhiWidgetSelphIDEventListener.");
			} catch (IllegalAccessException ex) {
				Log.e("FPhiWidget", "IllegalAccessException instantiating class " + eventListenerClassName);
			}
		}

		// Assign the resource and document managers
		this.RM = rm;

		// Set Drawer
		this.DM = documentManager;
		this.drawer = drawer;
		// Set Orientation initial

		this.orientationSwitched = false;
		this.contentResolver = contentResolver;
		this.rotationDisplay = rotationDisplay;
		// The widget is its own touch and click listener; onTouch returns false on ACTION_DOWN so
		// the click can still fire.
		this.setOnTouchListener(this);
		this.setOnClickListener(this);

		this.textPaint = new TextPaint();
		textPaint.setAntiAlias(true);

		// Set the SurfaceHolder
		this.surfaceView = new SurfaceView(getContext());
		// The overlay is constructed with this widget and draws on top of the SurfaceView that
		// shows the camera preview; a hardware layer is requested for it.
		this.overlayView = new FPhiWidgetOverlay(getContext(), this);
		overlayView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		this.setGravity(Gravity.CENTER);

		// testing is still false here because only newState sets it, so the surface and overlay
		// views are always added at construction.
		if (!this.testing) {
			this.removeAllViews();
			addWidgetViews();
		}
		// surfaceChanged on this holder is where the camera gets configured and the preview
		// starts.
		this.surfaceHolder = this.surfaceView.getHolder();
		this.surfaceHolder.addCallback(this);
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Read configuration parameters
		token_extra_data = getConfiguration().getParam("token_extra_data");
		// Only the exact strings "true" and "false" are accepted; any other value throws an
		// AssertionError during construction.
		cropPreviewImageToSize = getConfigurationParamAsBooleanOrDefault("crop_preview_frame_to_size", true);
		mirrorFrontCamera = getConfigurationParamAsBooleanOrDefault("mirror_front_camera", true);
		swapCameraDimensions = getConfigurationParamAsBooleanOrDefault("swap_camera_dimensions", false);

		forceInputOrientation = getConfigurationParamAsIntegerOrDefault("force_input_orientation", -1);

		// The graph is created last, after every field its callbacks may touch has been set.
		graph = new FPhiWidgetGraph(getContext(), _res_layout, this);
	}

	/**
	 * Reads a configuration string as a boolean. Null gives defval, "true" and "false" map
	 * directly, anything else such as "yes" or "TRUE" throws an AssertionError naming the
	 * parameter.
	 */
	private boolean getConfigurationParamAsBooleanOrDefault(String parameter, boolean defval) {
		boolean result = defval;
		String src = getConfiguration().getParam(parameter);
		if (src != null) {
			if (src.equals("true")) {
				result = true;
			} else if (src.equals("false")) {
				result = false;
			} else {
				throw new AssertionError("SetParam Error: \"" + src + "\" is not a valid value for \"" + parameter + "\". Use \"true\" or \"false\" only");
			}
		}
		return result;
	}

	/**
	 * Reads an integer parameter or returns defval when absent; a non-numeric value throws
	 * NumberFormatException.
	 */
	private int getConfigurationParamAsIntegerOrDefault(String parameter, int defval) {
		int result = defval;
		String src = getConfiguration().getParam(parameter);
		if (src != null) {
			result = Integer.parseInt(src);
		}
		return result;
	}

	/**
	 * Finds which split PDF417 token holds a field. A purely numeric locator is used as the index
	 * as it stands; otherwise the first token starting with the locator is chosen. Example: "3"
	 * gives 3, and "DAC" against ["ANSI", "DACXYZ"] gives 1. -1 means not found, and the caller
	 * then treats it as out of bounds.
	 */
	private int getPDFDataPosition(String dataToLocate, String[] tokens) {
		// Comes a number?
		if (dataToLocate.matches("[0-9]+")) {
			return Integer.parseInt(dataToLocate);
		}

		// Locate the field...
		for (int i = 0; i < tokens.length; ++i) {
			if (tokens[i].startsWith(dataToLocate)) return i;
		}

		// Not found.
		return -1;
	}


    /**
     * Handles the combined ID and card recognizers, which processDocument does not handle itself.
     * It writes OCR fields under "<prefix>/ML", "/MRZ" and "/BARCODE" and returns 1 when the
     * expected side's full image was captured, which the caller adds to both its result and
     * mandatory counters.
     */
    private int checkCustomRecognizers(Entity.Result result, WidgetSelphIDResult widgetResult)
    {
        // The prefix is "id/version/side" when both id and version are known, otherwise just the
        // side. Example: id "A", version "V1", side "Front" gives "A/V1/Front/ML/FirstName";
        // without them it is "Front/ML/FirstName".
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
            // Accepted states: Valid, StageValid, or Uncertain once the first side is done, so the
            // front of a two-sided document counts before the back is seen.
            if (bid_cr_result.getResultState() == Recognizer.Result.State.Valid ||
                    bid_cr_result.getResultState() == Recognizer.Result.State.Uncertain && bid_cr_result.isScanningFirstSideDone() ||
                    bid_cr_result.getResultState() == Recognizer.Result.State.StageValid)
            {
                boolean bFrontDocument = false;
                boolean bFrontFace = false;
                boolean bBackDocument = false;

                ClassInfo classInfo = bid_cr_result.getClassInfo();

                // The classification has to match documentID as its two-letter country and
                // scanType as its mapped type; otherwise only a log line is written and nothing is
                // stored.
                if  (isValidScannedDocument(documentID, scanType, classInfo)) {
                    if (documentSide.equals("Front") && bid_cr_result.getFullDocumentFrontImage() != null) {
                        imageFromBlinkID = bid_cr_result.getFullDocumentFrontImage();
                        bFrontDocument = true;

                        if (bid_cr_result.getFaceImage() != null) {
                            widgetResult.setFaceImage(bid_cr_result.getFaceImage().convertToBitmap());
                            widgetResult.tokenFaceImage = null;
                            bFrontFace = true;
                        }
                    }

                    if (documentSide.equals("Back") && bid_cr_result.getFullDocumentBackImage() != null) {
                        imageFromBlinkID = bid_cr_result.getFullDocumentBackImage();
                        bBackDocument = true;
                    }

                    // A front counts only with both the document image and the face image; a back
                    // needs only its document image.
                    if ((bFrontDocument && bFrontFace) || bBackDocument) {
                        Log.d("<SelphID>", "BlinkIdCombinedRecognizer");
                        ret = 1;
                    }

                    VizResult vizResult = null;

                    // Visual-zone fields come from the side being captured, so front and back
                    // fields go to the same prefix in separate captures.
                    if (documentSide.equals("Front")) {
                        vizResult = bid_cr_result.getFrontVizResult();
                    }
                    else vizResult = bid_cr_result.getBackVizResult();

                    // addResultInOCRResults skips null and empty values, so a missing field leaves
                    // no key instead of an empty one.
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "AdditionalAddressInformation", vizResult.getAdditionalAddressInformation());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "AdditionalNameInformation", vizResult.getAdditionalNameInformation());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "AdditionalPersonalIdNumber", vizResult.getAdditionalPersonalIdNumber());
                    // Multi-line addresses become one line with " - " between lines; names below
                    // get plain spaces instead.
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "Address", vizResult.getAddress().replace("\n", " - ").trim());
                    addResultInOCRResults( widgetResult.ocrResults, ml_key, "DateOfBirth", printMBDate(vizResult.getDateOfBirth().getDate(), "dd/MM/YYYY"));
                    // Missing day and month fall back to 31/12 for expiry and 1/1 for issue.
                    // Example: an expiry of year 2030 only becomes "31/12/2030"; a birth date with
                    // no year becomes "" and is skipped.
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

                    // With both numbers present, the document number goes to IDCardNumber and the
                    // personal id to DocumentNumber; with only one, that one becomes
                    // DocumentNumber; with neither, no number is stored.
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

                        // Fillers become spaces, then the NXX and UXX sequences become Ñ and Ü.
                        // FullName is the first name, a space, then the last name.
                        String f_name = bid_cr_result.getMrzResult().getSecondaryId().replace("<", " ").trim();
                        f_name = substituteSpecialStringsInMRZ( f_name );

                        String l_name = bid_cr_result.getMrzResult().getPrimaryId().replace("<", " ").trim();
                        l_name = substituteSpecialStringsInMRZ( l_name );

                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "LastName", l_name );
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "FirstName", f_name );
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "FullName", f_name + " " + l_name );

                        // The NFC key stored here is the sanitized MRZ document number, the same
                        // value as DocumentNumber under the MRZ prefix.
                        String nfc_key = bid_cr_result.getMrzResult().getSanitizedDocumentNumber();
                        addResultInOCRResults( widgetResult.ocrResults, mrz_key, "NfcKey", nfc_key);
                    }

                    // Barcode fields are written only when the barcode gave string data; the
                    // number mapping below follows the same rule as the visual zone.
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

                    // Before returning, configured move, join and copy rules rewrite the fields
                    // just stored; this runs for every accepted frame of a matching document, even
                    // when ret is 0.
                    applyBlinkIdModel(documentID, documentVersion, documentSide, widgetResult.ocrResults);

                    return ret;
                }
                else{
                    // Country.NONE means no document class was found, so only a classified
                    // document of the wrong kind is logged.
                    if ( classInfo.getCountry() !=  Country.NONE ) {
                        Log.v("<SelphID>", "Document not expected: " + printClassInfo(classInfo) );
                    }
                }
            }
        }

        // Card results: the front is accepted on StageValid or once the first side is done, the
        // back only on Valid.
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

                // The card number is stored as DocumentNumber, the owner both as FullName and
                // FirstName, the issuer enum's name as Issuer, and Verified holds "YES" or "NO"
                // from the card number check.
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "DocumentNumber", blinkcard_result.getCardNumber());
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "Prefix", blinkcard_result.getCardNumberPrefix());
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "DateOfExpiry", printMBDate(blinkcard_result.getExpiryDate().getDate(), "MM/YYYY"));
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "CVV", blinkcard_result.getCvv());
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "IBAN", blinkcard_result.getIban());

                addResultInOCRResults( widgetResult.ocrResults, ml_key, "FullName", blinkcard_result.getOwner());
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "FirstName", blinkcard_result.getOwner());
                addResultInOCRResults( widgetResult.ocrResults, ml_key, "Issuer", blinkcard_result.getIssuer() != null ? blinkcard_result.getIssuer().name() : null);

                addResultInOCRResults( widgetResult.ocrResults, ml_key, "Verified", blinkcard_result.isCardNumberValid() ? "YES" : "NO");
            }
        }


        // 0 when the result is of neither handled type or its state was not accepted.
        return ret;
    }

    /**
     * Applies the configured field rules for ML, MRZ and BARCODE data of one document side. Each
     * source reads the original map and writes into a temporary map and a removal set, so no rule
     * sees another's output; the changes are committed together under lockML, which the ML
     * callbacks also hold while writing the same map.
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
     * Reads rules under "<curr_key>/BLINKID/<source>"; each child node names a target field and
     * carries one of move, join or copy, checked in that order. Move puts another field's value on
     * the target and schedules the old key for removal. Join concatenates listed fields with a
     * separator. Copy duplicates a value and keeps the source. Targets land at
     * "<curr_key>/<source>/<field>".
     */
    private void applyBlinkIdModelWithSource( String src_name, String curr_key, HashMap<String, String> ocrResults,
                                              HashMap<String, String> ocrResults_temp, HashSet<String> ocrResults_toclean ) {
        String ml_key = curr_key + "/BLINKID/" + src_name;
        StringBuilder sb = new StringBuilder(512);

        // Get All nodes in ml_key
        ArrayList<String> fields = this.DM.getDocumentNodes( ml_key, true );
        // No rules configured for this source leaves the map untouched.
        if  (fields == null) return;

        for ( String f : fields )
        {
            // The builder is reused across fields and emptied for each one.
            sb.setLength(0);

            // Any field in ml_key has an specific sub-tag
            String source_field = ml_key + "/" + f;
            String target = curr_key + "/" + src_name + "/" + f;

            // Check move
            String move_field = this.DM.getDocumentNode( source_field + "/move", true );
            // A move with no source value does nothing, not even a removal; either way the field's
            // other rules are not looked at.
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
            // Example: join "FirstName,LastName" with separator " " and values "ANA" and "RUIZ"
            // gives "ANA RUIZ". Missing parts are skipped with their separator, and the result is
            // committed even when empty.
            if  (join_field != null)
            {
                // it must contain at least 2 elements
                String[] fields_to_join = join_field.split( Pattern.quote(",") ); // Split by ,
                // A join naming a single field, or no separator, is treated as a broken
                // configuration and throws an AssertionError.
                if  ( fields_to_join.length <= 1 ){
                    throw new AssertionError( "You must use join with at least 2 elements" );
                }

                // Check join separator
                String join_separator = this.DM.getDocumentNode( source_field + "/separator");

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
            // Copy keeps the source key, so both fields end up with the same value.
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
     * Stores value under "<prefix>/<key>" only when it is non-empty, so an existing value is never
     * overwritten by a blank one.
     */
    private void addResultInOCRResults( HashMap<String, String> ocrResults, String ml_key, String key, String value )
    {
        if  ( value != null && !value.isEmpty() )
            ocrResults.put( ml_key + "/" + key, value );
    }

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
                    lastDocumentImage = documentFrontImage;
                    results.setFrontDocumentImage( documentFrontImage );

                    if ( getConfiguration().isGenerateRawImages() && cameraImageFull != null )
                        results.setRawFrontDocumentImage( Bitmap.createBitmap( cameraImageFull ) );

                    // Clearing these tokens is what makes tokenizeFrontImagesImpl encode the new
                    // image instead of keeping an older token.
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
     * Removes a side's document and raw images before a retry; the tokens are left as they are.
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
        // Index just before each line in the joined text, whose lines are separated by one
        // character. Three 30-character lines give 93 characters starting at 0, 31 and 62; two
        // 44-character lines give 90 starting at 0 and 45. len is the line length: 30 or 44.
        int[]   qmr3 = { -1, 30, 61 };
        int[]   qmr2 = { -1, 44 };
        int[]   qmd = qmr3;
        String r;

        if (!mrzData.isMrzParsed() && mrzData.getMrzText().length() <= 0)
            return false;

        // Passports default to 2 lines, other types to 3; the "<side>/lines" node overrides this.
        numLines = (scanType != WidgetSelphIDDocumentType.DTPassport) ? 3 : 2;
        r = DM.getDocumentNode( side + "/lines", true );
        if ( r != null ) numLines = Integer.parseInt( r );

        currentYear = Calendar.getInstance().get( Calendar.YEAR );

        String text = mrzData.getMrzText();
        // Verified and MrzText are stored before the format checks, so they remain even when the
        // method returns false.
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

        int len = qmd[1] - qmd[0] - 1;

        ArrayList<String> list;
        list = DM.getDocumentNodes( side, true );
        // Without a field list for this prefix the parsed MrzResult is copied field by field with
        // fillers removed; with a list, fields are cut from the raw text by position.
        if ( list == null || list.size() <= 0 ) {
            // Default fields (no document configuration)
            String firstName = "", lastName = "";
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
            lastName = substituteSpecialStringsInMRZ(r);
            r = mrzData.getSecondaryId().replace("<", " ").trim();
            results.ocrResults.put(side+"/SecondaryID", r);
            firstName = substituteSpecialStringsInMRZ(r);
            results.ocrResults.put(side+"/LastName",  lastName);
            results.ocrResults.put(side+"/FirstName", firstName );
            val = firstName + " " + lastName;
            results.ocrResults.put(side+"/FullName", val);

            r = mrzData.getDocumentNumber();
            r = r.replace("<", " ").trim();
            results.ocrResults.put(side+"/NfcKey", r);
        } else {
            // Parse fields according to the document configuration list.
            Pattern cond = Pattern.compile("([0-9A-Za-z]+) ?\\=\\= ?([0-9A-Za-z]+) ?\\? ?([0-9A-Za-z]+) ?\\: ?([0-9A-Za-z]+)");

            for ( String key : list ) {
                String rkey;
                // Only nodes tagged "field" are read; a node without a tag would fail here on
                // null.
                rkey = DM.getDocumentNode(side + "/" + key + "/tag");
                if (!rkey.equals("field")) {
                    continue;
                }

                rkey = side+"/"+key+"/line";
                String lstr = DM.getDocumentNode(rkey);
                rkey = side+"/"+key+"/starts";
                String sstr = DM.getDocumentNode(rkey);
                rkey = side+"/"+key+"/count";
                String cstr = DM.getDocumentNode(rkey);

                // Lines are 1-based in the configuration; an index beyond the lines of this format
                // makes the whole parse fail.
                int lnum = Integer.parseInt( lstr ) - 1;
                if (lnum < 0 || lnum >= qmd.length) return false;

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

                // Dates are YYMMDD. Birth dates use the current year as the century pivot and
                // expiry dates the current year plus 50. Example in 2024: "950101" becomes
                // "01/01/1995" and "301231" becomes "31/12/2030".
                switch (key) {
                    case "DateOfBirth":
                        r = parseDateInFormatYYMMDD(r, currentYear, "dd/MM/YYYY");
                        break;
                    case "DateOfExpiry":
                        r = parseDateInFormatYYMMDD(r, currentYear + 50, "dd/MM/YYYY");
                        break;
                    case "FirstName":
                        // Raw names also go to SecondaryID and PrimaryID before the NXX and UXX
                        // sequences are replaced.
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
            String firstName, lastName, val;
            // FullName is composed only when both parts were produced.
            firstName = results.ocrResults.get(side + "/FirstName");
            lastName = results.ocrResults.get(side + "/LastName");
            if (firstName != null && lastName != null) {
                val = firstName + " " + lastName;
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

        primaryId = primaryId.replace("NXX", "Ñ");
        primaryId = primaryId.replace("UXX", "Ü");

        return primaryId;
    }

    //----------------------------------------------------------------------
    // Parse Date with Country
    //----------------------------------------------------------------------
    String parseDateWithDate( String r, int limit, String country ) {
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
            year = Integer.parseInt(year)+2000 > yearLimit ? "19"+year : "20"+year;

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

    /**
     * A null date or year 0 gives "". A missing month or day takes dMonth or dDay, which with the
     * default 0 prints "00". Example: 2030 with no month or day and defaults 31 and 12 gives
     * "31/12/2030".
     */
    String printMBDate( Date d, String format, int dDay, int dMonth ) {
        if (d == null) return "";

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

    /********************************************************************************************************************
     *  B_PROVIDE RESULT
     */
    private void processDocument(String kPack, RecognitionSuccessType successtype) {
        // Once a capture has been decided, any later callback is discarded.
        if (document_processed) {
            Log.d("<SelphID>", "-- Scanning REJECTED --");
            this.processing_image = false;
            return;
        }

        // Before any detection the timeout runs from startCapture; after the first detection it
        // runs from firstCaptureTime, so the user gets the full time again once a document is
        // seen. Example: Medium gives 20000 ms.
        int timeoutMs = (int)(captureTimeout * 1000);
        long elapsed = System.currentTimeMillis() - startCapture;
        long elapsedTotal = System.currentTimeMillis();

        // If this is the first capture is more than the timeout
        if ((firstCaptureTime == 0) && (elapsed > (timeoutMs))){
            document_processed = true;
            graph.sendMessage(this.getContext(), "Timeout");

            this.exitProcessingImage();
            return;
        }
        else
        if ((firstCaptureTime != 0) && (elapsedTotal - firstCaptureTime > (timeoutMs))){
            document_processed = true;
            graph.sendMessage(this.getContext(), "Timeout");

            this.exitProcessingImage();
            return;
        }

        // Locals start from the fields; a key passed in by the test path replaces them and must
        // have the three parts "id/version/side".
        String documentID = this.documentID;
        String documentVersion = this.documentVersion;
        String documentSide = this.documentSide;
        if (kPack != null) {
            String[] parts = kPack.split(Pattern.quote("/"));

            documentID = parts[0];
            documentVersion = parts[1];
            documentSide = parts[2];
        }
        else
        {
            kPack = this.documentID + "/" + this.documentVersion + "/" + this.documentSide;
        }

        Log.v("<SelphID>", "Reading: " + kPack);

        // Tags of optional and rejector recognizers for this document side; a missing entry means
        // none.
        String optionalTags = this.optionalRecognizers.get(kPack);
        if (optionalTags == null)
            optionalTags = "";

        String rejectorTags = this.rejectorRecognizers.get(kPack);
        if (rejectorTags == null)
            rejectorTags = "";

        // A dictionary entry for the key wins over the last configured list, which search mode
        // relies on.
        ArrayList<Recognizer> recognizers = this.recognizers;
        ArrayList<Recognizer> tempRecognizers = null;
        if (this.recognizersDictionary != null) tempRecognizers = this.recognizersDictionary.get(kPack);
        if (tempRecognizers != null) {
            recognizers = tempRecognizers;
        }

        if (recognizers == null) {
            Log.d("<SelphID>","Document UNSUCCESSFUL");
            this.exitProcessingImage();
            return;
        }

        Log.d("<SelphID>","RecognizerBundle with " + recognizers.size() + " recognizer"  + (recognizers.size() == 1 ? "" : "s"));
        Log.v("<SelphID>", "--- Recognizers: " + recognizers.hashCode() + " ---");

        if (successtype == RecognitionSuccessType.UNSUCCESSFUL) {
            Log.d("<SelphID>","Document UNSUCCESSFUL");
            this.exitProcessingImage();
            return;
        }

        // A PARTIAL result raises the side's status to 1 but still goes on to read results.
        if (successtype == RecognitionSuccessType.PARTIAL) {
            this.setCaptureStatus(1, this.documentSide);
        }

        // Both clocks start at the first result that is not UNSUCCESSFUL and are reset only on
        // entering a capture state.
        if (this.firstCaptureTime == 0)
            this.firstCaptureTime = System.currentTimeMillis();
        long tryCaptureTime = System.currentTimeMillis() - this.firstCaptureTime;

        if (this.firstValidCaptureTime == 0)
            this.firstValidCaptureTime = System.currentTimeMillis();
        long tryValidCaptureTime = System.currentTimeMillis() - this.firstValidCaptureTime;

        // Candidate images are per frame so an older frame's image cannot be chosen.
        imageFromBlinkID = null;
        imageFromDocumentFace = null;
        imageFromMrtd = null;
        imageFromCrop = null;
        // check the results of individual recognizers
        int resultsNumber          = 0;
        // resultsNumber counts recognizers that gave usable data. mandatoryNumber counts those
        // neither optional nor rejector, and mandatoryResultsNumber those of them that delivered.
        int mandatoryNumber        = 0;
        int mandatoryResultsNumber = 0;
        int detectorFound = 0;
        boolean detectorOk = false;
        int documentFound = 0;
        // Each result is tested against every recognizer type, and the custom check runs for every
        // result too.
        for (int i = 0; i < recognizers.size(); ++i) {
            // first, get the result
            Entity.Result baseResult = recognizers.get(i).getResult();
            boolean isOptional = false;
            boolean isRejector = false;
            if (baseResult instanceof DocumentFaceRecognizer.Result) {
                DocumentFaceRecognizer.Result documentFaceResult = (DocumentFaceRecognizer.Result) baseResult;
                isOptional = optionalTags.contains("<FACE>");
                isRejector = rejectorTags.contains("<FACE>");
                // A valid result from a recognizer tagged as rejector abandons the whole frame.
                if ((!isOptional)&&(!isRejector)) mandatoryNumber++;
                if (documentFaceResult.getResultState() == Recognizer.Result.State.Valid) {
                    if (isRejector)
                    {
                        this.exitProcessingImage();
                        return;
                    }
                    // increase it only if the result is valid
                    Bitmap original = documentFaceResult.getFullDocumentImage().convertToBitmap();
                    // The full image must be landscape; a portrait or missing image drops this
                    // result without counting it.
                    if ((original == null)||(original.getWidth() <= original.getHeight()))
                        Log.d("<SelphID>", "Wrong dimensions in Document Image");
                    else
                    {
                        this.imageFromDocumentFace = documentFaceResult.getFullDocumentImage();
                        faceImage = documentFaceResult.getFaceImage().convertToBitmap();
                        results.setFaceImage(faceImage);
                        results.tokenFaceImage = null;
                        Log.d("<SelphID>", "Face Image (" + faceImage.getWidth() + "x" + faceImage.getHeight() + ")");
                        documentFound = 1;

                        // Crop regions are stored normalized and scaled here to the image.
                        // Example: (0.1, 0.6, 0.4, 0.9) on a 1000x600 image cuts (100, 360, 400,
                        // 540), a 300x180 bitmap.
                        if (this.imageCropsFACE != null) {
                            RectF signatureRect = this.imageCropsFACE.get("Signature");
                            if (signatureRect != null) {
                                signatureRect = new RectF(signatureRect);
                                signatureRect.left *= (float)original.getWidth();
                                signatureRect.top *= (float)original.getHeight();
                                signatureRect.right *= (float)original.getWidth();
                                signatureRect.bottom *= (float)original.getHeight();
                                Bitmap signatureBitmap = Bitmap.createBitmap(original, (int)signatureRect.left, (int)signatureRect.top, (int)signatureRect.width(), (int)signatureRect.height());

                                results.setSignatureImage(signatureBitmap);
                                results.tokenSignatureImage = null;

                            }
                            RectF fingerprintRect = this.imageCropsFACE.get("Fingerprint");
                            if (fingerprintRect != null) {
                                fingerprintRect = new RectF(fingerprintRect);
                                fingerprintRect.left *= (float) original.getWidth();
                                fingerprintRect.top *= (float) original.getHeight();
                                fingerprintRect.right *= (float) original.getWidth();
                                fingerprintRect.bottom *= (float) original.getHeight();
                                Bitmap fingerprintBitmap = Bitmap.createBitmap(original, (int) fingerprintRect.left, (int) fingerprintRect.top, (int) fingerprintRect.width(), (int) fingerprintRect.height());

                                results.setFingerprintImage(fingerprintBitmap);
                                results.tokenFingerprintImage = null;

                            }
                        }

                        ++resultsNumber;
                        if (!isOptional)
                            mandatoryResultsNumber++;
                        // Removing before appending keeps each tag once however many frames
                        // succeed.
                        recognizersWithResult = recognizersWithResult.replace("<DocumentFaceRecognizer>", "");
                        recognizersWithResult += "<DocumentFaceRecognizer>";
                        Log.d("<SelphID>", "- DocumentFaceRecognizer");
                    }
                }
            }
            if (baseResult instanceof MrtdRecognizer.Result) {
                MrtdRecognizer.Result mrzResult = (MrtdRecognizer.Result) baseResult;
                isOptional = optionalTags.contains("<MRZ>");
                isRejector = rejectorTags.contains("<MRZ>");
                if ((!isOptional)&&(!isRejector)) mandatoryNumber++;
                if (mrzResult.getResultState() == Recognizer.Result.State.Valid) {
                    if (isRejector)
                    {
                        this.exitProcessingImage();
                        return;
                    }

                    // A parsed MRZ counts only if parseMRZWithResult also accepts its line format;
                    // the document image below is taken either way.
                    if (mrzResult.getMrzResult().isMrzParsed()) {

                        MrzResult mrz = mrzResult.getMrzResult();

                        String mrzPack;
                        if ((documentID != null)&&(!documentID.equals(""))&&(documentVersion != null)&&(!documentVersion.equals(""))) {
                            mrzPack = documentID + "/" + documentVersion + "/" + documentSide + "/MRZ";
                        }
                        else
                        {
                            mrzPack = documentSide + "/MRZ";
                        }

                        if (this.parseMRZWithResult(mrz, mrzPack, results)) {
                            ++resultsNumber;
                            if (!isOptional)
                                mandatoryResultsNumber++;

                            recognizersWithResult = recognizersWithResult.replace("<MrtdRecognizer>", "");
                            recognizersWithResult += "<MrtdRecognizer>";
                            Log.d("<SelphID>", "- MrtdRecognizer");
                        }
                        else
                        {
                            Log.i("<SelphID>", "MRZ Not parsed (Custom)");
                        }

                    }
                    else {
                        Log.i("<SelphID>", "MRZ Not parsed");
                    }
                    if (mrzResult.getFullDocumentImage() != null) {
                        Bitmap original = mrzResult.getFullDocumentImage().convertToBitmap();
                        this.imageFromMrtd = mrzResult.getFullDocumentImage();
                        documentFound = 1;

                        if (this.imageCropsMRZ != null) {
                            RectF signatureRect = this.imageCropsMRZ.get("Signature");
                            if (signatureRect != null) {
                                signatureRect = new RectF(signatureRect);
                                signatureRect.left *= (float)original.getWidth();
                                signatureRect.top *= (float)original.getHeight();
                                signatureRect.right *= (float)original.getWidth();
                                signatureRect.bottom *= (float)original.getHeight();

                                Bitmap signatureBitmap = Bitmap.createBitmap(original, (int)signatureRect.left, (int)signatureRect.top, (int)signatureRect.width(), (int)signatureRect.height());

                                results.setSignatureImage(signatureBitmap);
                                results.tokenSignatureImage = null;
                            }
                            RectF fingerprintRect = this.imageCropsMRZ.get("Fingerprint");
                            if (fingerprintRect != null) {
                                fingerprintRect = new RectF(fingerprintRect);
                                fingerprintRect.left *= (float) original.getWidth();
                                fingerprintRect.top *= (float) original.getHeight();
                                fingerprintRect.right *= (float) original.getWidth();
                                fingerprintRect.bottom *= (float) original.getHeight();
                                Bitmap fingerprintBitmap = Bitmap.createBitmap(original, (int) fingerprintRect.left, (int) fingerprintRect.top, (int) fingerprintRect.width(), (int) fingerprintRect.height());

                                results.setFingerprintImage(fingerprintBitmap);
                                results.tokenFingerprintImage = null;
                            }
                        }
                    }
                }
                else if (mrzResult.getResultState() == Recognizer.Result.State.Uncertain) {
                    Log.i("<SelphID>", "MRZ not valid - Status: " + mrzResult.getResultState());
                }
            }
            if (baseResult instanceof Pdf417Recognizer.Result) {
                Pdf417Recognizer.Result pdf417Result = (Pdf417Recognizer.Result) baseResult;
                isOptional = optionalTags.contains("<PDF417>");
                isRejector = rejectorTags.contains("<PDF417>");
                if ((!isOptional)&&(!isRejector)) mandatoryNumber++;
                if (pdf417Result.getResultState() == Recognizer.Result.State.Valid) {
                    if (isRejector)
                    {
                        this.exitProcessingImage();
                        return;
                    }
                    // Up to ten parts each for address, first and last names; only the first three
                    // to five are filled by the switch below and joined after the loop.
                    String[] address = new String[10];
                    String[] firstName = new String[10];
                    String[] lastName = new String[10];

                    Calendar rightNow = Calendar.getInstance();
                    int currentYear = rightNow.get(Calendar.YEAR);

                    String pack;
                    if ((documentID != null)&&(!documentID.equals(""))&&(documentVersion != null)&&(!documentVersion.equals(""))) {
                        pack = documentID + "/" + documentVersion + "/" + documentSide + "/PDF417";
                    }
                    else
                    {
                        pack = documentSide + "/PDF417";
                    }

                    String pdfData = pdf417Result.getStringData();

                    results.ocrResults.put(pack + "/PdfData", pdfData);


                    // With allow_out_of_bounds "yes", missing tokens or indices are logged but not
                    // counted as errors.
                    String allowOutOfBoundsStr = this.DM.getDocumentNode(pack + "/allow_out_of_bounds", true);
                    boolean allowOutOfBounds = (allowOutOfBoundsStr != null) && allowOutOfBoundsStr.equals("yes");

                    int Errors = 0;
                    String decode = this.DM.getDocumentNode(pack + "/decode", true);
                    if (decode != null)
                    if (decode.startsWith("splitBy:")) {
                        String splitBy = decode.replace("splitBy:", "");
                        if (splitBy.equals("\\n"))
                            splitBy = "\n";

                        String[] codes = pdfData.split(Pattern.quote(splitBy));

                        if (codes.length < 2) {
                            Errors++;
                        }


                        ArrayList<String> infoFields = this.DM.getDocumentNodes(pack);
                        if (infoFields != null) {
                            for (String f : infoFields) {
                                String optionalStr = this.DM.getDocumentNode(pack + "/" + f + "/optional", true);
                                boolean optional = (optionalStr != null) && optionalStr.equals("yes");

                                String dataStr = this.DM.getDocumentNode(pack + "/" + f + "/data");
                                // The data node is either a token index or a prefix that
                                // getPDFDataPosition looks for.
                                int data = this.getPDFDataPosition(dataStr, codes);

                                if ((codes.length > data)&&(data >= 0))
                                {
                                    String fData = codes[data];

                                    /* Operation */
                                    String op = this.DM.getDocumentNode(pack + "/" + f + "/op", true);
                                    // "substring:n" drops leading characters; a negative n keeps
                                    // only the last |n|. Example: "substring:-4" on "ABC12345"
                                    // gives "2345", and "substring:3" gives "12345".
                                    if (op != null && op.contains("substring:")) {

                                        int substring = Integer.parseInt(op.replace("substring:", ""));

                                        if (substring < 0) substring = fData.length() + substring;

                                        fData = fData.substring(substring);

                                    }

                                    String[] parts;
                                    // Text after '|' in a node name is ignored when naming the
                                    // field, so several nodes can feed one field.
                                    parts = f.split(Pattern.quote("|"));

                                    switch (parts[0]) {
                                        case "LastName1":
                                            lastName[0] = fData;
                                            break;
                                        case "LastName2":
                                            lastName[1] = fData;
                                            break;
                                        case "LastName3":
                                            lastName[2] = fData;
                                            break;
                                        case "FirstName1":
                                            firstName[0] = fData;
                                            break;
                                        case "FirstName2":
                                            firstName[1] = fData;
                                            break;
                                        case "FirstName3":
                                            firstName[2] = fData;
                                            break;
                                        case "Address1":
                                            address[0] = fData.trim();
                                            break;
                                        case "Address2":
                                            address[1] = fData.trim();
                                            break;
                                        case "Address3":
                                            address[2] = fData.trim();
                                            break;
                                        case "Address4":
                                            address[3] = fData.trim();
                                            break;
                                        case "Address5":
                                            address[4] = fData.trim();
                                            break;
                                        case "Gender":
                                            // Gender codes 1 and 2 become M and F; other values
                                            // are kept as read.
                                            if (fData.equals("1")) fData = "M";
                                            else if (fData.equals("2")) fData = "F";
                                            break;
                                        case "CuilCode":
                                            // A three-character code is wrapped around the stored
                                            // DocumentNumber into the top-level "Cuil" key.
                                            // Example: "201" with number "12345678" gives
                                            // "20-12345678-1". The number must have been processed
                                            // earlier in the node list.
                                            String DocumentNumber = results.ocrResults.get(pack + "/DocumentNumber");
                                            if (fData.length() == 3) {
                                                String fDatacuil = fData.substring(0, 2) + "-" + DocumentNumber + "-" + fData.charAt(2);
                                                results.ocrResults.put("Cuil", fDatacuil);
                                            }
                                            break;
                                        case "DateOfBirth":
                                            // The document id selects the date order, with the
                                            // current year as pivot for birth and issue and plus
                                            // 50 for expiry.
                                            fData = this.parseDateWithDate(fData, currentYear, documentID);

                                            break;
                                        case "DateOfExpiry":
                                            fData = this.parseDateWithDate(fData, currentYear + 50, documentID);
                                            break;
                                        case "DateOfIssue":
                                            fData = this.parseDateWithDate(fData, currentYear, documentID);
                                            break;
                                    }

                                    fData = fData.trim();

                                    String nodePack = pack + "/" + parts[0];
                                    // An existing value for the field wins, so the first node that
                                    // yields text sets it.
                                    if (!fData.equals("")) {
                                        if (results.ocrResults.get(nodePack) == null)
                                            results.ocrResults.put(nodePack, fData.trim());
                                    }

                                }
                                else
                                {
                                    // A field not found in the data is an error only when neither
                                    // allow_out_of_bounds nor the field's optional flag is set.
                                    if ((!allowOutOfBounds) && (!optional))
                                    {
                                        Log.e("<SelphID>", "Data for field '" + f + "' out of bounds. String split into " + codes.length + " parts. Indexing part " + data);
                                        Errors++;
                                    }
                                    else
                                        Log.v("<SelphID>", "Data for field '" + f + "' out of bounds. String split into " + codes.length + " parts. Indexing part " + data);
                                }
                            }
                        }
                    } else if (decode.equals("substring")) {
                        // Locate every value in the PdfData with the coords it has been told to find

                        ArrayList<String> infoFields = this.DM.getDocumentNodes(pack);
                        if (infoFields != null) {
                            for (String f : infoFields) {
                                // Positions are 1-based and the end is exclusive after the shift.
                                // Example: starts 1 and ends 5 give pdfData.substring(0, 4), the
                                // first four characters.
                                int starts = Integer.parseInt(this.DM.getDocumentNode(pack + "/" + f + "/starts"));
                                int ends = Integer.parseInt(this.DM.getDocumentNode(pack + "/" + f + "/ends"));
                                starts = starts - 1;    // Arrays start in 0, but this app's configuration expects the string to start on 1
                                ends = ends - 1;        // Arrays start in 0, but this app's configuration expects the string to start on 1

                                if (((starts >= 0) && (starts < pdfData.length())) &&
                                        ((ends >= 0) && (ends < pdfData.length()))) {
                                    String fData = pdfData.substring(starts, ends);

                                    String nodePack = pack + "/" + f;
                                    results.ocrResults.put(nodePack, fData.trim());
                                }
                                else
                                {
                                    if (allowOutOfBounds) {
                                        Log.v("<SelphID>", "Indices out of bounds. Data length is " + pdfData.length() + ". Starts is " + starts + " and ends is " + ends);
                                    }
                                    else {
                                        Errors++;
                                        Log.e("<SelphID>", "Indices out of bounds. Data length is " + pdfData.length() + ". Starts is " + starts + " and ends is " + ends);
                                    }
                                }

                            }
                        }
                    }

                    // Address parts join with " - " up to the first part never set, skipping empty
                    // ones. Example: "STREET 1", "", "TOWN" gives "STREET 1 - TOWN".
                    if (address[0] != null) {
                        String fdir = address[0];
                        int tot = 1;
                        while (address[tot] != null) {
                            if (!address[tot].equals("")) fdir = fdir + " - " + address[tot];
                            tot++;
                        }

                        results.ocrResults.put(pack + "/Address", fdir);
                    }

                    // Name parts join with single spaces in the same way; last names follow below.
                    if (firstName[0] != null) {
                        String fflName = firstName[0];
                        String fSec = " ";
                        int tot = 1;
                        while (firstName[tot] != null) {
                            if (!firstName[tot].equals("")) fflName += fSec + firstName[tot];
                            tot++;
                        }

                        results.ocrResults.put(pack + "/FirstName", fflName.trim());
                    }

                    if (lastName[0] != null) {
                        String flName = lastName[0];
                        String fSecond = " ";
                        int total = 1;
                        while (lastName[total] != null) {
                            if (!lastName[total].equals("")) flName += fSecond + lastName[total];
                            total++;
                        }

                        results.ocrResults.put(pack + "/LastName", flName.trim());
                    }

                    // Only an error-free decode counts the PDF417 result; with no decode node
                    // there is nothing to fail, so it counts.
                    if (Errors == 0) {
                        ++resultsNumber;
                        if (!isOptional)
                            mandatoryResultsNumber++;
                        recognizersWithResult = recognizersWithResult.replace("<Pdf417Recognizer>", "");
                        recognizersWithResult += "<Pdf417Recognizer>";
                        Log.d("<SelphID>", "- Pdf417Recognizer");
                    }
                }
            }
            if (baseResult instanceof BarcodeRecognizer.Result) {
                BarcodeRecognizer.Result barcodeResult = (BarcodeRecognizer.Result) baseResult;

                isOptional = optionalTags.contains("<BARCODE>");
                isRejector = rejectorTags.contains("<BARCODE>");
                if ((!isOptional)&&(!isRejector)) mandatoryNumber++;

                if (barcodeResult.getResultState() == Recognizer.Result.State.Valid) {
                    if (isRejector)
                    {
                        this.exitProcessingImage();
                        return;
                    }

                    String pack;
                    if ((documentID != null)&&(!documentID.equals(""))&&(documentVersion != null)&&(!documentVersion.equals(""))) {
                        pack = documentID + "/" + documentVersion + "/" + documentSide + "/BARCODE";
                    }
                    else
                    {
                        pack = documentSide + "/BARCODE";
                    }

                    String BarcodeData = barcodeResult.getStringData();

                    results.ocrResults.put(pack + "/BarcodeData", BarcodeData);
                    results.ocrResults.put(pack + "/BarcodeType", barcodeResult.getBarcodeType().toString());

                    int Errors = 0;
                    String decode = this.DM.getDocumentNode(pack + "/decode", true);
                    if (decode != null)
                    if (decode.startsWith("splitBy:")) {
                        String splitBy = decode.replace("splitBy:", "");

                        // Unlike PDF417, the separator is not translated, and every data node must
                        // be a number.
                        String[] codes = BarcodeData.split(Pattern.quote(splitBy));

                        ArrayList<String> infoFields = this.DM.getDocumentNodes(pack);
                        if (infoFields != null) {
                            for (String f : infoFields) {
                                int data = Integer.parseInt(this.DM.getDocumentNode(pack + "/" + f + "/data"));
                                if ((codes.length > data) && (data >= 0)) {
                                    String fData = codes[data];

                                    String nodePack = pack + "/" + f;
                                    results.ocrResults.put(nodePack, fData.trim());
                                } else {
                                    Errors++;
                                    Log.e("<SelphID>", "ERROR: Data of field '" + f + "' out of bounds. String split into " + codes.length + " parts. Indexing part " + data);
                                }
                            }
                        }
                    } else if (decode.equals("substring")) {
                        // Locate every value in the BarcodeData with the coords it has been told to find

                        ArrayList<String> infoFields = this.DM.getDocumentNodes(pack);
                        if (infoFields != null) {
                            for (String f : infoFields) {
                                int starts = Integer.parseInt(this.DM.getDocumentNode(pack + "/" + f + "/starts"));
                                int ends = Integer.parseInt(this.DM.getDocumentNode(pack + "/" + f + "/ends"));
                                starts = starts - 1;    // Arrays start in 0, but this app's configuration expects the string to start on 1
                                ends = ends - 1;        // Arrays start in 0, but this app's configuration expects the string to start on 1
                                // Here the end may equal the data length, so a field may run to
                                // the last character.
                                if ((starts >= 0) && (starts <= ends) && (ends <= BarcodeData.length())) {
                                    String fData = BarcodeData.substring(starts, ends);

                                    String nodePack = pack + "/" + f;
                                    results.ocrResults.put(nodePack, fData.trim());
                                } else {
                                    Errors++;
                                    Log.e("<SelphID>", "Indices out of bounds. Data length is " + BarcodeData.length() + ". Starts is " + starts + " and ends is " + ends);
                                }
                            }
                        }
                    }

                    if (Errors == 0) {
                        ++resultsNumber;
                        if (!isOptional)
                            mandatoryResultsNumber++;
                        recognizersWithResult = recognizersWithResult.replace("<BarcodeRecognizer>", "");
                        recognizersWithResult += "<BarcodeRecognizer>";
                        Log.d("<SelphID>", "- BarcodeRecognizer");
                    }
                }
            }
            if (baseResult instanceof DetectorRecognizer.Result) {
                DetectorRecognizer.Result obtainedResult = (DetectorRecognizer.Result) baseResult;

                isOptional = optionalTags.contains("<OCR>");
                isRejector = rejectorTags.contains("<OCR>");
                if ((!isOptional)&&(!isRejector)) mandatoryNumber++;
                // Any state other than Empty counts as a detection, even if no processor produced
                // an image.
                if (obtainedResult.getResultState() != Recognizer.Result.State.Empty) {
                    if (isRejector)
                    {
                        this.exitProcessingImage();
                        return;
                    }

                    // The FullDocument processor exists only when a full document recognizer was
                    // configured; its image must also be landscape.
                    ImageReturnProcessor fullDocumentProcessor = this.imageProcessors.get("FullDocument");
                    if (fullDocumentProcessor != null && fullDocumentProcessor.getResult().getResultState() == Processor.Result.State.Valid) {
                        Bitmap original = fullDocumentProcessor.getResult().getRawImage().convertToBitmap();
                        if ((original == null)||(original.getWidth() <= original.getHeight()))
                            Log.d("<SelphID>", "Wrong dimensions in Document Image");
                        else
                        {
                            this.imageFromCrop = fullDocumentProcessor.getResult().getRawImage();
                            documentFound = 1;
                        }
                    }

                    // Accepted when a document image was found or no full document crop is configured
                    boolean documentAccepted = !(documentFound == 0 && fullDocumentProcessor != null);

                    {
                        // The face processor is looked up in the order Face/0, Face/90, Face/180,
                        // Face/270, then plain Face. angle records the rotation of the key that
                        // matched, and it is undone by rotating by -angle.
                        float angle = 0;
                        ImageReturnProcessor imageProcessor = this.imageProcessors.get("Face/0");
                        if (imageProcessor == null) {
                            imageProcessor = this.imageProcessors.get("Face/90");
                            angle = 90;
                        }

                        if (imageProcessor == null) {
                            imageProcessor = this.imageProcessors.get("Face/180");
                            angle = 180;
                        }

                        if (imageProcessor == null) {
                            imageProcessor = this.imageProcessors.get("Face/270");
                            angle = 270;
                        }

                        if (imageProcessor == null) {
                            imageProcessor = this.imageProcessors.get("Face");
                            angle = 0;
                        }

                        if (imageProcessor != null && imageProcessor.getResult().getResultState() == Processor.Result.State.Valid) {
                            Bitmap original = imageProcessor.getResult().getRawImage().convertToBitmap();
                            if (angle > 0) original = rotateBitmap(original, -angle);

                            // The face crop is doubled in both dimensions with filtering before it
                            // is stored.
                            Bitmap croppedImage = Bitmap.createScaledBitmap(original, original.getWidth() * 2, original.getHeight() * 2, true);

                            results.setFaceImage(croppedImage);
                            results.tokenFaceImage = null;
                            Log.d("<SelphID>", "Face Image (" + croppedImage.getWidth() + "x" + croppedImage.getHeight() + ")");
                        }
                    }
                    {
                        ImageReturnProcessor imageProcessor = this.imageProcessors.get("Signature");
                        if (imageProcessor != null && imageProcessor.getResult().getResultState() == Processor.Result.State.Valid) {
                            Bitmap original = imageProcessor.getResult().getRawImage().convertToBitmap();

                            results.setSignatureImage(original);
                            results.tokenSignatureImage = null;
                        }
                    }
                    {
                        ImageReturnProcessor imageProcessor = this.imageProcessors.get("Fingerprint");
                        if (imageProcessor != null && imageProcessor.getResult().getResultState() == Processor.Result.State.Valid) {
                            Bitmap original = imageProcessor.getResult().getRawImage().convertToBitmap();

                            results.setFingerprintImage(original);
                            results.tokenFingerprintImage = null;
                        }
                    }

                    if (documentAccepted) {
                        ++resultsNumber;
                        if (!isOptional)
                            mandatoryResultsNumber++;
                        recognizersWithResult = recognizersWithResult.replace("<DetectorRecognizer>", "");
                        recognizersWithResult += "<DetectorRecognizer>";
                        Log.d("<SelphID>", "- DetectorRecognizer");
                        detectorOk = true;
                    }
                }
                // A detector present in the list switches the decision below to the detector path,
                // whatever its state.
                detectorFound = 1;
            }
            // Custom Recognizers

            int c = checkCustomRecognizers(baseResult, results);
            // The combined and card recognizers count toward both totals, so they never appear as
            // optional.
            resultsNumber += c;
            mandatoryResultsNumber += c;
        }
        // By default every recognizer has to deliver; once any has, only the mandatory ones must.
        // Example: three recognizers with one optional, two mandatory delivered: 2/3 results, but
        // enough.
        boolean resultsParsedEnough = resultsNumber >= recognizers.size();
        boolean resultsMandatoriesParsedEnough = mandatoryResultsNumber >= mandatoryNumber;
        String output = tryCaptureTime + "ms: " + resultsNumber + "/" + recognizers.size() + " recognizers returned data" + ((resultsNumber > 0 && resultsMandatoriesParsedEnough) ? " (All mandatory)" : "");

        Log.d("<SelphID>", output);

        // The first attempt at a side waits 2000 ms after the first detection before accepting,
        // letting better frames arrive; retries and tests accept at once.
        long minMsTime = 0;
        if (numCaptures == 1)
            minMsTime = 2000;

        if (resultsNumber > 0 && tryValidCaptureTime >= 0)
                resultsParsedEnough = resultsMandatoriesParsedEnough;

        if ((tryCaptureTime >= minMsTime)||this.testing)
        {
            //   DETECTOR
            if (detectorFound != 0) {
                // A valid detector with enough results is accepted; in generic mode a valid
                // detector alone is accepted one second after the first detection.
                if ((detectorOk && resultsParsedEnough) || (detectorOk && (this.scanMode == WidgetSelphIDScanMode.SMGeneric) && tryValidCaptureTime >= 1000)) {
                    Log.d("<SelphID>", "DETECTED: " + documentID + "/" + documentVersion + "/" + documentSide);
                    if ((this.results.documentCaptured == null)||(this.testing))
                        this.results.documentCaptured = this.getDocumentCaptured(documentID, documentVersion);
                    updateFullDocumentImage(getBestDocumentImage(this.imageFromBlinkID, this.imageFromDocumentFace,this.imageFromCrop, this.imageFromMrtd), documentSide, results, true);

                    this.document_processed = true;
                    this.setCaptureStatus(2, documentSide);
                    graph.sendMessage(this.getContext(), "DocumentCaptured" + (this.applyMachineLearningAfterCapture ? "ForML" : ""));
                    this.exitProcessingImageSuccessfully();
                    return;
                }
                else {
                    // A rejected frame forgets which recognizers succeeded, so the tags reflect
                    // only the accepted frame.
                    recognizersWithResult = "";
                }
            }
            else
            //   DOCUMENT
            {
                // In generic mode, documents other than passports and cards have no document-level
                // recognizer, so the checks below stand in for it after one second.
                boolean documentDetected = !((this.scanMode == WidgetSelphIDScanMode.SMGeneric)&&(this.scanType != WidgetSelphIDDocumentType.DTPassport)&&(this.scanType != WidgetSelphIDDocumentType.DTCreditCard));
                if (documentDetected && resultsParsedEnough) {
                    Log.d("<SelphID>", "DETECTED: " + documentID + "/" + documentVersion + "/" + documentSide);
                    if ((this.results.documentCaptured == null)||(this.testing))
                        this.results.documentCaptured = this.getDocumentCaptured(documentID, documentVersion);
                    updateFullDocumentImage(getBestDocumentImage(this.imageFromBlinkID, this.imageFromDocumentFace,this.imageFromCrop, this.imageFromMrtd), documentSide, results, true);

                    this.document_processed = true;
                    this.setCaptureStatus(2, documentSide);
                    graph.sendMessage(this.getContext(), "DocumentCaptured" + (this.applyMachineLearningAfterCapture ? "ForML" : ""));
                    this.exitProcessingImageSuccessfully();
                    return;
                }
                else
                if (!documentDetected && tryValidCaptureTime >= 1000) {
                    if (documentFound != 0) {
                        Log.d("<SelphID>", "DETECTED: " + documentID + "/" + documentVersion + "/" + documentSide);
                        if ((this.results.documentCaptured == null)||(this.testing))
                            this.results.documentCaptured = this.getDocumentCaptured(documentID, documentVersion);
                        updateFullDocumentImage(getBestDocumentImage(this.imageFromBlinkID, this.imageFromDocumentFace,this.imageFromCrop, this.imageFromMrtd), documentSide, results, true);

                        this.document_processed = true;
                        this.setCaptureStatus(2, documentSide);
                        graph.sendMessage(this.getContext(), "DocumentCaptured" + (this.applyMachineLearningAfterCapture ? "ForML" : ""));
                        this.exitProcessingImageSuccessfully();
                        return;
                    }
                    if (this.imageProcessors != null) {
                        ImageReturnProcessor fullImageRecognizer = this.imageProcessors.get("FullDocument");
                        if (fullImageRecognizer != null && fullImageRecognizer.getResult().getResultState() == Processor.Result.State.Valid) {
                            Log.d("<SelphID>", "DETECTED: " + documentID + "/" + documentVersion + "/" + documentSide);
                            if ((this.results.documentCaptured == null)||(this.testing))
                                this.results.documentCaptured = this.getDocumentCaptured(documentID, documentVersion);
                            updateFullDocumentImage(getBestDocumentImage(this.imageFromBlinkID, this.imageFromDocumentFace,this.imageFromCrop, this.imageFromMrtd), documentSide, results, true);

                            this.document_processed = true;
                            this.setCaptureStatus(2, documentSide);
                            graph.sendMessage(this.getContext(), "DocumentCaptured" + (this.applyMachineLearningAfterCapture ? "ForML" : ""));
                            this.exitProcessingImageSuccessfully();
                            return;
                        }
                    }
                }
                else {
                    recognizersWithResult = "";
                }
            }
        }

        this.exitProcessingImage();
    }


	/**
	 * "id/version", or null when either part is unknown.
	 */
	private String getDocumentCaptured(String document, String version){
		if(document != null && version != null)
			return document + "/" + version;
		return null;
	}

	/**
	 * In tests every finished frame is one test; the last sends "Timeout" to end and the others
	 * send an error so the graph moves to the next one. Clearing processing_image lets the camera
	 * thread submit the next frame.
	 */
	private void exitProcessingImage(){
		if(testing){
			numTestsDone++;
			Log.v("<SelphID>", "-------- TEST "+ numTestsDone + "/" + numTests + " DONE --- ML --");

			if(numTestsDone == numTests)
				graph.sendMessage(getContext(), "Timeout");
			else
				graph.sendMessage(getContext(), "Error//InvalidDocument");
		}
		processing_image = false;
	}

	/**
	 * Ends processing after a success; tests are not counted here because the success states
	 * advance them.
	 */
	private void exitProcessingImageSuccessfully(){
		processing_image = false;
	}


	/**
	 * Wraps one image into a base64 token. autoclean uses JPEG at quality times 100 (0.85 becomes
	 * 85); otherwise PNG, which is lossless and ignores quality. token_extra_data is added when
	 * set. Returns null for a null image or when formatting fails.
	 */
	private String tokenizeImage(Bitmap img, String imageName, boolean autoclean, float quality){
		if(img == null)
			return null;
		quality *= 100;
		Log.d("<SelphID>", "Tokenizing '"+imageName+"'");

		FPBSelphIDDocumentRawData myToken = new FPBSelphIDDocumentRawData();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(autoclean) {
			img.compress(Bitmap.CompressFormat.JPEG, (int) quality, baos);
		}
		else{
			img.compress(Bitmap.CompressFormat.PNG, 100, baos);
		}
		HashMap<String, byte[]> map_img = new HashMap<String, byte[]>();
		map_img.put(imageName, baos.toByteArray());
		myToken.addImageData(map_img);

		if (token_extra_data != null) {
			HashMap<String, String> map_extra = new HashMap<String, String>();
			map_extra.put("ExtraData", token_extra_data);
			myToken.addExtraData(map_extra);
		}


		boolean bRet = myToken.formatRawData();
		return (bRet) ? myToken.getFormattedRawBase64() : null;
	}


	/**
	 * Wraps the whole OCR map, plus optional extra data, into one base64 token; null when
	 * formatting fails.
	 */
	private String tokenizeOCRResults(HashMap<String, String> ocrResults) {
		Log.d("<SelphID>", "Tokenizing 'OCR results'");

		FPBSelphIDDocumentRawData myToken= new FPBSelphIDDocumentRawData();
		myToken.addDocumentData(ocrResults);

		if (token_extra_data != null) {
			HashMap<String, String> map_extra = new HashMap<String, String>();
			map_extra.put("ExtraData", token_extra_data);
			myToken.addExtraData(map_extra);
		}

		boolean bRet = myToken.formatRawData();
		return (bRet) ? myToken.getFormattedRawBase64() : null;
	}


	/**
	 * Outside tests the encoding runs on its own thread so the UI keeps drawing; in tests it runs
	 * inline so the test flow can advance straight away.
	 */
	private void tokenizeFrontImages(){
		if(!testing) {
			Thread tokenizeThread = new Thread(new Runnable() {
				public void run() {
					tokenizeFrontImagesImpl();
				}
			});
			tokenizeThread.start();
		}
		else{
			tokenizeFrontImagesImpl();
		}
	}

	private void tokenizeFrontImagesImpl(){

		// The finished flag is lowered first so UCFinishPrev waits for this pass to complete.
		tokenizingFinished = false;

		float quality = getConfiguration().getTokenImageQuality();
		// Example: quality 0.7 shrinks a 1600x1000 front image to 800x500 before encoding; quality
		// 0.8 keeps it full size.
		final float autoclean_resizeFactor = (quality >= 0.8f) ? 1.0f : 0.5f; // with a token quality of at least 0.8 (=80%) the full resolution is used, otherwise the image is scaled by half

		// A side is encoded only when its token is null, and capturing a new image clears the
		// token, so a retake is encoded again.
		if(results.tokenFrontDocument==null) {
			if(results.documentFrontImage != null)
				results.documentFrontImage = Bitmap.createScaledBitmap(results.documentFrontImage,
						(int) (results.documentFrontImage.getWidth() * autoclean_resizeFactor),
						(int) (results.documentFrontImage.getHeight() * autoclean_resizeFactor),
						true);
			results.setTokenFrontDocument(tokenizeImage(results.documentFrontImage, "DocumentFrontImage", true, quality));
		}
		if(results.tokenFaceImage==null){
			// The face is encoded at a fixed 0.95 whatever the configured quality.
			results.setTokenFaceImage(tokenizeImage(results.faceImage, "FaceImage", true, 0.95f));
		}
		if(results.tokenRawFrontDocument==null){
			// The raw frame is in camera orientation and is turned by rotationCamera quarter turns
			// to match the display first.
			results.rawDocumentFrontImage = rotateBitmap(results.rawDocumentFrontImage, rotationCamera * 90);
			results.setTokenRawFrontDocument(tokenizeImage(results.rawDocumentFrontImage, "RawDocumentFrontImage", true, quality));
		}

		tokenizingFinished = true;
	}

	private void tokenizeBackImages(){
		if(!testing) {
			Thread tokenizeThread = new Thread(new Runnable() {
				public void run() {
					tokenizeBackImagesImpl();
				}
			});
			tokenizeThread.start();
		}
		else{
			tokenizeBackImagesImpl();
		}
	}


	/**
	 * The same as the front pass for the back side, with no face image.
	 */
	private void tokenizeBackImagesImpl(){

		tokenizingFinished = false;

		float quality = getConfiguration().getTokenImageQuality();
		final float autoclean_resizeFactor = (quality >= 0.8f) ? 1.0f : 0.5f; // with a token quality of at least 0.8 (=80%) the full resolution is used, otherwise the image is scaled by half

		if(results.tokenBackDocument==null) {
			if(results.documentBackImage != null)
				results.documentBackImage = Bitmap.createScaledBitmap(results.documentBackImage,
						(int) (results.documentBackImage.getWidth() * autoclean_resizeFactor),
						(int) (results.documentBackImage.getHeight() * autoclean_resizeFactor),
						true);
			results.setTokenBackDocument(tokenizeImage(results.documentBackImage, "DocumentBackImage", true, quality));
		}
		if(results.tokenRawBackDocument==null){
			results.rawDocumentBackImage = rotateBitmap(results.rawDocumentBackImage, rotationCamera * 90);
			results.setTokenRawBackDocument(tokenizeImage(results.rawDocumentBackImage, "RawDocumentBackImage", true, quality));
		}

		tokenizingFinished = true;
	}

	/**
	 * Picks the widest preview size whose width lies between 640 and 2000, breaking ties by the
	 * aspect ratio closest to the screen's. Example on a 2340x1080 screen (ratio 2.17): 1920x1080
	 * (1.78) beats 1920x1440 (1.33). With no size in range, the first one is used.
	 */
	private Camera.Size getOptimalPreviewSizeBestResolution(List<Camera.Size> sizes) {

		if (sizes == null || sizes.size() == 0)
			return null;

		Camera.Size optSize = null;

		//--------------------------------------------
		// check the screen ratio

		float optimal_ratio = Float.MAX_VALUE;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// We get the current screen ratio (it does not matter which one is greater or smaller)
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		// Orientation-independent ratio, long side over short side.
		float screenRatio = (float)Math.max(width, height)/Math.min(width, height);
		//--------------------------------------------

		// searching for max preview size
		for (Camera.Size size : sizes) {

			if ((size.width >= 640) && (size.width <= 2000)){
				// we want to use better resolution
				if(optSize == null || size.width > optSize.width){
					optSize = size;
					optimal_ratio = Math.abs((float)size.width/(float)size.height - screenRatio);
				}
				// If we have the same resolution, then we choose the one that has ratio similar to the screen ratio
				else if(size.width == optSize.width){

					// Equal widths compare their distance to the screen ratio and keep the closer
					// one.
					float predictedRatio = (float)size.width/(float)size.height;
					if(Math.abs(predictedRatio - screenRatio) < optimal_ratio){
						optSize = size;
						optimal_ratio = Math.abs(predictedRatio - screenRatio);
					}
				}
			}
		}
		if(optSize == null)
			optSize = sizes.get(0);

		Log.v("<SelphID>", "Calculated Preview Size (" + optSize.width + "x" + optSize.height + ")");

		return optSize;
	}



	// ONBACKPRESSED

	public void onBackPressed(){
		graph.sendMessage(getContext(), "UserCancel");
	}

	/**
	 * Measures normally, notes portrait orientation, and once a camera is present chooses the
	 * preview size. A preview whose short side is under 720 px raises a "FeatureNotSupported"
	 * event; camera errors during this are ignored.
	 */
	@Override
	public void onMeasure(int w, int h) {
		int W = resolveSize(getSuggestedMinimumWidth(), w);
		int H = resolveSize(getSuggestedMinimumHeight(), h);
		if (H > W)
			orientationSwitched=true;

		measureChildren(w, h);
		setMeasuredDimension(W, H);

		try {
			if(mSupportedPreviewSizes == null && camera != null)
				mSupportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();

			if(mSupportedPreviewSizes != null && camera != null) {
				mPreviewSize = getOptimalPreviewSizeBestResolution(getAvailablePreviewSizes());
				if(mPreviewSize != null && Math.min(mPreviewSize.width, mPreviewSize.height) < 720)
					sendEvent("FeatureNotSupported", "HDCameraPreview");
			}
		}
		catch(RuntimeException e){}
	}

	/**
	 * Returns the supported preview sizes as a new list. If the camera no longer answers it is
	 * dropped and an empty list comes back, which makes the size choice return null.
	 */
	protected List<Camera.Size> getAvailablePreviewSizes(){
		ArrayList<Camera.Size> sizes = new ArrayList<>();
		List<Camera.Size> previewSizes;
		try {
			camera.getParameters().getSupportedPictureSizes();
			previewSizes = camera.getParameters().getSupportedPreviewSizes();
		}
		catch(RuntimeException e){
			camera = null;
			return sizes;
		}
		for (Camera.Size size : previewSizes)
			sizes.add(size);

		if(sizes.size() == 0)
			return previewSizes;
		return sizes;
	}

	/**
	 * Lays out the preview surface where the drawer asks and stretches the overlay over the whole
	 * widget. It also gives the drawer the canvas size and the top and bottom insets, starts the
	 * automaton on first reaching UCNothing, and ends the state change so drawOverlay switches to
	 * the new elements.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(getChildCount() == 0)
			return;

		int W = r - l;
		int H = b - t;

		if(drawer != null) {
			Context context = getContext();
			Window window = ((Activity) context).getWindow();

			float cutoutSize = 0;
			float blackBarsSize = 0;

			// Insets of the cutout and the system bars when the window is laid out without limits
			boolean noLimits =(window.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0;
			// When the window is laid out without limits the drawer is told the top cutout height
			// and the bottom inset, taken from the display cutout or, failing that, the stable
			// insets.
			if(noLimits) {
				DisplayCutout displayCutout;
				if(Build.VERSION.SDK_INT >= 28) {
					displayCutout = window.getDecorView().getRootWindowInsets().getDisplayCutout();
					if (displayCutout != null) {
						cutoutSize = displayCutout.getSafeInsetTop();
					}
				}

				if(Build.VERSION.SDK_INT >= 23) {
					if (cutoutSize == 0)
						cutoutSize = window.getDecorView().getRootWindowInsets().getStableInsetTop();
				}

				if(Build.VERSION.SDK_INT >= 28) {
					displayCutout = window.getDecorView().getRootWindowInsets().getDisplayCutout();
					if (displayCutout != null) {
						blackBarsSize = displayCutout.getSafeInsetBottom();
					}
				}

				if (Build.VERSION.SDK_INT >= 23) {
					if (blackBarsSize == 0)
						blackBarsSize = window.getDecorView().getRootWindowInsets().getStableInsetBottom();
				}
			}

			// Without a measured bottom inset the system navigation bar height resource is used,
			// or 0 if it does not exist.
			if(blackBarsSize == 0) {
				Resources resources = context.getResources();
				int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
				blackBarsSize = (resourceId > 0) ? (resources.getDimensionPixelSize(resourceId)) : 0;
			}

			drawer.setCanvasSize(context, W, H, cutoutSize, blackBarsSize);
		}

		canvasWidth = W;
		canvasHeight = H;
		// Camera dimensions for the drawer, defaulting to the canvas size, never zero, and swapped
		// in portrait so a 1920x1080 preview reports 1080x1920.
		int cw=W, ch=H;

		if(mPreviewSize!=null){
			cw = mPreviewSize.width;
			ch = mPreviewSize.height;
		}
		if(cw==0) cw=1;
		if(ch==0) ch=1;
		if(orientationSwitched){
			int inter = cw;
			cw = ch;
			ch = inter;
		}

		// Force recalculate drawer layout.
		attributesLayout.clear();
		attributesLayout.put("widget", this);
		attributesLayout.put("state", state);
		attributesLayout.put("state_prev", statePrev);
		attributesLayout.put("progress", 0.0f);
		if(swapCameraDimensions) {
			attributesLayout.put("camera_width", ch);
			attributesLayout.put("camera_height", cw);
		}
		else {
			attributesLayout.put("camera_width", cw);
			attributesLayout.put("camera_height", ch);
		}
		// A null layout, or tutorial-only mode, places the preview surface in a 2x2 rectangle
		// around the origin so it is not visible.
		RectF rect = null;

		if(!tutorialOnly && drawer!=null)
			rect = drawer.getLayout(null, null, null, 0.0f, 0.0f, "Normal", attributesLayout);

		//- previewView
		if(rect!=null)
			surfaceView.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
		else
			surfaceView.layout(-1, -1, 1, 1);

		// The graph starts running only once layout has happened in UCNothing, so the drawer sizes
		// are known before the first view.
		if(getState().equals("UCNothing"))
			startAutomata();

		if(overlayView != null)
			overlayView.layout(l, t, r, b);

		stateChanging=false;
	}

	/**
	 * Stops the preview and releases the camera if still held (tests keep it), then detaches from
	 * the holder. The flags make this safe to combine with releaseCamera.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera != null) {
			if(cameraPreviewing) {
				cameraPreviewing = false;
				camera.stopPreview();
				camera.setPreviewCallback(null);
				Log.i("<SelphID>", "Camera stopped!");
			}
			if(!cameraReleased) {
				cameraReleased = true;
				if(!testing)
					camera.release();
				Log.i("<SelphID>", "Camera released!");
			}
			camera = null;
		}
		else {
			cameraPreviewing = false;
			cameraReleased = true;
		}
		holder.removeCallback(this);
	}

	/**
	 * Configures and starts the camera whenever the surface changes; setCamera also calls this
	 * with zero sizes. It sets preview and picture sizes, rotation and the frame callback, then
	 * starts the preview once and asks for a new layout.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if(holder == null)
			return;

		if(camera != null && !cameraReleased) {
			Camera.Parameters parameters;
			try {
				parameters = camera.getParameters();
			}
			catch(RuntimeException e){
				camera = null;
				return;
			}

			if(mPreviewSize != null) {
				parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

				// Picture size with the same ratio as the preview
				float previewRatio = (float) mPreviewSize.width / mPreviewSize.height;
				// The first picture size whose ratio is within 0.01 of the preview's is chosen.
				// Example: a 1920x1080 preview (1.778) matches 4000x2250; without a match the
				// camera's picture size is left as it was.
				for (Camera.Size size : parameters.getSupportedPictureSizes()) {
					if(Math.abs((float) size.width / size.height - previewRatio) < 0.01f) {
						parameters.setPictureSize(size.width, size.height);
						break;
					}
				}

				// force_camera_rotation fixes quarter turns 0 to 3, and other values throw an
				// AssertionError. Without it the rotation comes from the display and the camera
				// mounting.
				String forcedRotationParam = getConfiguration().getParam("force_camera_rotation");
				int forcedRotation;
				if(forcedRotationParam != null) {
					forcedRotation = Integer.parseInt(forcedRotationParam);
					if(forcedRotation < 0 || forcedRotation > 3)
						throw new AssertionError("SetParam Error: \"" + forcedRotationParam
								+ "\" is not a valid value for \"force_camera_rotation\". Use 0, 1, 2 or 3 only");
				}
				else
					forcedRotation = -1;

				if(forcedRotation != -1) {
					rotationCamera = forcedRotation;
					camera.setDisplayOrientation(forcedRotation * 90);
				}
				else {
					rotationCamera = getCameraDisplayOrientation(cameraId);
					camera.setDisplayOrientation(rotationCamera * 90);
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(cameraId, info);
					// For a front camera the stored rotation is mirrored, so 1 becomes 3 and 3
					// becomes 1, while the display keeps the computed value.
					if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						rotationCamera = (4 - rotationCamera) % 4;
				}

				// Frames start reaching the callback only after the preview has started.
				camera.setPreviewCallback(SetPreviewCallBack());
				try {
					camera.setPreviewDisplay(surfaceView.getHolder());
				}
				catch(Exception e){
					// Without a display the preview would show nothing: it starts at the next surface change.
					e.printStackTrace();
					return;
				}

				// A camera released earlier is reopened with the same id before starting.
				if(cameraReleased) {
					cameraReleased = false;
					camera = Camera.open(cameraId);
				}
				// cameraPreviewing keeps repeated surface changes from starting the preview twice.
				if(camera != null && !cameraPreviewing) {
					camera.setParameters(parameters);
					camera.startPreview();
					cameraPreviewing = true;
				}
			}
			requestLayout();
		}
	}

	/**
	 * Adopts an opened camera and configures it at once through the current holder.
	 */
	protected void setCamera(Camera localCamera, int cameraId){
		cameraReleased = false;
		cameraPreviewing = false;
		camera = localCamera;
		this.cameraId = cameraId;
		surfaceChanged(surfaceHolder, 0, 0, 0);
	}

	/**
	 * Stops and releases the camera (tests keep it) and detaches from the surface holder; later
	 * surface changes no longer reach this widget.
	 */
	protected void releaseCamera(){
		if(cameraPreviewing) {
			cameraPreviewing = false;
			if(camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
			}
			Log.i("<SelphID>", "Camera stopped!");
		}
		if(!cameraReleased) {
			cameraReleased = true;
			if(!testing && camera != null) {
				camera.release();
				Log.i("<SelphID>", "Camera released!");
			}
		}
		camera = null;
		if(surfaceHolder != null) {
			surfaceHolder.removeCallback(this);
			surfaceHolder = null;
		}
	}

	// Returns the camera display orientation in quarter turns
	protected int getCameraDisplayOrientation(int cameraId){
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch(rotationDisplay){
			case 1: degrees = 90; break;
			case 2: degrees = 180; break;
			case 3: degrees = 270; break;
		}
		int result;
		// Standard orientation formula in quarter turns. Example: a back camera mounted at 90 with
		// display rotation 0 gives 90, returned as 1; a front camera at 270 gives (360 - 270) %
		// 360 = 90, also 1.
		if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			result = (360 - (info.orientation + degrees) % 360) % 360;
		else
			result = (info.orientation - degrees + 360) % 360;
		return result / 90;
	}

	protected void setDebug(boolean debug){ this.debug=debug; }
	protected void setLicense(String license){ this.license=license; }
	protected void setTokenPreviousCaptureData(String tokenPreviousCaptureData){ this.tokenPreviousCaptureData = tokenPreviousCaptureData; }
	/**
	 * Stores the capture options; the capture states read them, for example scanSide picks the
	 * first side and scanMode picks how runners are built.
	 */
	protected void setMode(WidgetSelphIDDocumentType scanType, WidgetSelphIDDocumentSide scanSide, WidgetSelphIDScanMode scanMode, String specificData, boolean showAfterCapture, boolean wizardMode, boolean tutorial, boolean tutorialOnly, boolean preferredFrontCamera){
		this.scanType = scanType;
		this.scanSide = scanSide;
		this.scanMode = scanMode;
		this.specificData = specificData;
		this.showAfterCapture = showAfterCapture;
		this.wizardMode = wizardMode;
		this.tutorial = tutorial;
		this.tutorialOnly = tutorialOnly;
		this.preferredFrontCamera = preferredFrontCamera;
	}

	/**
	 * Converts dp to px; at density 3, 20 dp is 60 px.
	 */
	private float toPixels(float value){ return value*_screenDensity; }

    /**
     * Builds the per-frame camera callback. Each frame updates the camera rate, feeds the recorder
     * and maps the state name to an id. Capture states submit at most one frame at a time for
     * recognition; the success, error and transition states send "Timer" when their time is up;
     * UCFinishPrev waits for tokenizing to end.
     */
    private Camera.PreviewCallback SetPreviewCallBack() throws WidgetException {
        return new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] _data, final Camera _camera) {
                // Frames are ignored while newState is rebuilding fields that recognition uses.
                if (processing_new_state) {
                    return;
                }

                int width;
                int height;

                try {
                    width = _camera.getParameters().getPreviewSize().width;
                    height = _camera.getParameters().getPreviewSize().height;
                } catch (RuntimeException e) {
                    return;
                }

                actualTimeCamera = System.currentTimeMillis();

                // Measured with actualTime, so t is the state age as of the last overlay draw or
                // state change, not of this frame.
                float t = ((float) (actualTime - stateTime)) / 1000.0f;

                fpscCount++;
                // Example: 12 frames over 600 ms give 20 fps, after which the count restarts.
                if (actualTimeCamera - fpscTime > 500) {
                    fpsc = fpscCount / ((float) (actualTimeCamera - fpscTime) / 1000.0f);
                    fpscCount = 0;
                    fpscTime = actualTimeCamera;
                }

                if (isRecording) {
                    encode(_data);
                }

                /* Get state properly */
                final int stateID;
                switch (state) {
                    case "UCNothing":
                        stateID = 0;
                        break;
                    case "UCCapture":
                        stateID = 1;
                        break;
                    case "UCCaptureFront":
                        stateID = 2;
                        break;
                    case "UCCaptureBack":
                        stateID = 3;
                        break;
                    case "UCCaptureSuccessFront":
                        stateID = 4;
                        break;
                    case "UCCaptureSuccessBack":
                        stateID = 5;
                        break;
                    case "UCCaptureErrorFront":
                        stateID = 6;
                        break;
                    case "UCCaptureErrorBack":
                        stateID = 7;
                        break;
                    case "UCCaptureFinish":
                        stateID = 8;
                        break;
                    case "UCCaptureOtherSideTransition":
                        stateID = 9;
                        break;
                    case "UCShow":
                        stateID = 10;
                        break;
                    case "UCShowFinish":
                        stateID = 11;
                        break;
                    case "UCCancelByUserPrev":
                        stateID = 12;
                        break;
                    case "UCCancelByUser":
                        stateID = 13;
                        break;
                    case "UCTimeout":
                        stateID = 14;
                        break;
                    case "UCFinishPrev":
                        stateID = 15;
                        break;
                    case "UCFinish":
                        stateID = 16;
                        break;
                    default:
                        stateID = -1;
                        break;
                }

                switch (stateID) {
                    case 1: {
                        // Doing Nothing
                        break;
                    }
                    case 2:
                    case 3: {
                        // A frame still being recognized, or a stop request, skips this one; the
                        // flag is cleared by processDocument or its early exits.
                        if (threadExtractingMustFinish || processing_image) {
                            break;
                        }
                        processing_image = true;

                        /* Set camera focus to Autofocus at first */
                        if (usingFocusModeAuto) {
                            // While the earlier autofocus has finished and the state is under five
                            // seconds old, focusing is triggered again.
                            if (autoFocusFocused && t < 5.0) {
                                cameraAutoFocus();
                            }
                        }

                        /* Check if we need to register the video */
                        if (!isRecording) {
                            // Recording starts on the first capture frame when a video file name
                            // is configured; startRecording refuses after one failure.
                            String videoPath = getConfiguration().getVideoFilename();
                            if (videoPath != null && !videoPath.equals("")) {
                                startRecording();
                            }
                        }

                        // Portrait input unless force_input_orientation says otherwise.
                        Orientation orientation = Orientation.ORIENTATION_PORTRAIT;
                        if (forceInputOrientation != -1) {
                            orientation = getMBOrientation(forceInputOrientation);
                        }

                        if (scanMode != WidgetSelphIDScanMode.SMSearch) {
                            if (recognizerRunner != null) {
                                // A runner that is still busy or not initialized lets the frame
                                // pass unprocessed while processing_image stays set.
                                if (recognizerRunner.getCurrentState() == RecognizerRunner.State.READY) {
                                    Bitmap bitmap;

                                    try {
                                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        break;
                                    }

                                    // The NV21 frame becomes RGBA; cameraImageFull keeps the full
                                    // frame for raw document images before any crop.
                                    renderScriptNV21ToRGBA8888(getContext(), width, height, _data).copyTo(bitmap);

                                    cameraImageFull = Bitmap.createBitmap(bitmap);

                                    // The on-screen card rectangle with 20 dp of padding is mapped
                                    // into frame coordinates for cropping.
                                    Rect idRect = getIDRectWithPadding(toPixels(20.0f));
                                    Rect idRectInCam = transformFromScreenToCamera(idRect,
                                            canvasWidth, canvasHeight,
                                            bitmap.getWidth(), bitmap.getHeight());

                                    if (cropPreviewImageToSize) {
                                        try {
                                            /* Here crop is done */
                                            cameraImageCropped = Bitmap.createBitmap(bitmap,
                                                    idRectInCam.left, idRectInCam.top,
                                                    idRectInCam.width(), idRectInCam.height());

                                        } catch (OutOfMemoryError e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    } else {
                                        cameraImageCropped = cameraImageFull;
                                    }

                                    // Credit cards keep recognizer state across frames so front
                                    // and back can combine; other types start each frame fresh.
                                    if (scanType != WidgetSelphIDDocumentType.DTCreditCard) {
                                        recognizerRunner.resetRecognitionState();
                                    }

                                    recognizerRunner.recognizeBitmapWithRecognizers(cameraImageCropped, orientation,
                                            new ScanResultListener() {
                                                @Override
                                                public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
                                                    processDocument(null, recognitionSuccessType);
                                                }

                                                @Override
                                                public void onUnrecoverableError(Throwable throwable) {
                                                    throwable.printStackTrace();
                                                    throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
                                                }
                                            }, recognizerBundle);
                                }
                            } else {
                                Log.e("<SelphID>", "ERROR: RecognizerRunner is NULL");
                            }
                        } else {
                            if (recognizerRunners != null) {
                                // Search mode visits one runner per frame in turn. Example with
                                // three runners: frames use keys 0, 1, 2, 0 in the HashMap's key
                                // order. The key also sets the document fields that
                                // processDocument reads.
                                nextRunnerToProcess = nextRunnerToProcess % recognizerRunners.size();

                                String[] keys =
                                        recognizerRunners.keySet().toArray(new String[recognizerRunners.size()]);

                                String key = keys[nextRunnerToProcess];
                                String[] keyArray = key.split("/");

                                if (keyArray.length != 3) {
                                    throw new AssertionError();
                                }

                                documentID = keyArray[0];
                                documentVersion = keyArray[1];
                                documentSide = keyArray[2];

                                // All per-document fields switch together so processDocument reads
                                // the image maps of the runner that produced the result.
                                recognizers = recognizersDictionary.get(key);
                                recognizerRunner = recognizerRunners.get(key);
                                recognizerBundle = recognizerBundleDictionary.get(key);

                                imageProcessors = imageProcessorsDictionary.get(key);
                                imageCropsFACE = imageCropsFACEDictionary.get(key);
                                imageCropsMRZ = imageCropsMRZDictionary.get(key);

                                if (recognizerRunner.getCurrentState() == RecognizerRunner.State.READY) {
                                    Bitmap bitmap;

                                    try {
                                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        break;
                                    }

                                    renderScriptNV21ToRGBA8888(getContext(), width, height, _data).copyTo(bitmap);

                                    cameraImageFull = Bitmap.createBitmap(bitmap);

                                    Rect idRect = getIDRectWithPadding(toPixels(20.0f));
                                    Rect idRectInCam = transformFromScreenToCamera(idRect,
                                            canvasWidth, canvasHeight,
                                            bitmap.getWidth(), bitmap.getHeight());

                                    if (cropPreviewImageToSize) {
                                        try {
                                            /* Here crop is done */
                                            cameraImageCropped = Bitmap.createBitmap(bitmap,
                                                    idRectInCam.left, idRectInCam.top,
                                                    idRectInCam.width(), idRectInCam.height());
                                        } catch (OutOfMemoryError e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    } else {
                                        cameraImageCropped = cameraImageFull;
                                    }

                                    try {
                                        // Blocks the camera thread until the previous search
                                        // recognition has reported, keeping the switched fields
                                        // stable until processDocument is done.
                                        lockProcessing.acquire();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    Log.v("<SelphID>", "---------------------------------");
                                    Log.v("<SelphID>", "Processing: " + key);

                                    // Preset runners keep their state, so a multi-side recognizer
                                    // can finish over several frames.
                                    if (!documentVersion.startsWith("Preset")) {
                                        recognizerRunner.resetRecognitionState();
                                    }

                                    recognizerRunner.recognizeBitmapWithRecognizers(cameraImageCropped, orientation,
                                            new ScanResultListener() {
                                                @Override
                                                public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
                                                    processDocument(null, recognitionSuccessType);
                                                    lockProcessing.release();
                                                }

                                                @Override
                                                public void onUnrecoverableError(Throwable throwable) {
                                                    throwable.printStackTrace();
                                                    throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
                                                }
                                            }, recognizerBundle);

                                    // The index advances only when a frame was submitted; a busy
                                    // runner is tried again on the next frame.
                                    nextRunnerToProcess++;
                                }
                            } else {
                                Log.e("<SelphID>", "ERROR: RecognizerRunners is NULL");
                            }
                        }
                        break;
                    }
                    case 4:
                    case 5: {
                        // Success, error and transition views end by time; each later frame sends
                        // "Timer" again until the state changes.
                        if (t > Duration_UCCaptureSuccess) graph.sendMessage(getContext(), "Timer");
                        break;
                    }
                    case 6:
                    case 7: {
                        if (t > Duration_UCCaptureError) graph.sendMessage(getContext(), "Timer");
                        break;
                    }
                    case 9: {
                        if (t > Duration_UCCaptureOtherSideTransition) graph.sendMessage(getContext(), "Timer");
                        break;
                    }
                    case 15: {
                        // The graph leaves UCFinishPrev once the background tokenizing has set its
                        // flag.
                        if (tokenizingFinished) graph.sendMessage(getContext(), "TokenizingFinished");
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Maps 0 to 3 to portrait, landscape right, portrait upside down and landscape left; other
     * values report BadConfiguration and return ORIENTATION_UNKNOWN.
     */
    private Orientation getMBOrientation(int forceInputOrientation) {
        switch (forceInputOrientation) {
            case 0:
                return Orientation.ORIENTATION_PORTRAIT;
            case 1:
                return Orientation.ORIENTATION_LANDSCAPE_RIGHT;
            case 2:
                return Orientation.ORIENTATION_PORTRAIT_UPSIDE;
            case 3:
                return Orientation.ORIENTATION_LANDSCAPE_LEFT;
            default:
                throwError(
                        WidgetExceptionType.BadConfiguration,
                        "Invalid orientation (" + forceInputOrientation + ")");
                return Orientation.ORIENTATION_UNKNOWN;
        }

    }

    /**
     * Runs the stored test image through recognition instead of camera frames, always as landscape
     * right. In search mode each call tests the runner at index numTestsDone, and
     * exitProcessingImage or the error state advance the count until numTests is reached.
     */
    private void testImageWithImage(final Bitmap test) {
        if (scanMode != WidgetSelphIDScanMode.SMSearch) {
            if (recognizerRunner != null) {
                numTests = 1;

                if (recognizerRunner.getCurrentState() == RecognizerRunner.State.READY) {
                    recognizerRunner.recognizeBitmapWithRecognizers(test, Orientation.ORIENTATION_LANDSCAPE_RIGHT,
                            new ScanResultListener() {
                                @Override
                                public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
                                    processDocument(null, recognitionSuccessType);
                                }

                                @Override
                                public void onUnrecoverableError(Throwable throwable) {
                                    throwable.printStackTrace();
                                    throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
                                }
                            }, recognizerBundle);
                }
            } else {
                Log.e("<SelphID>", "ERROR: RecognizerRunner is NULL");
            }
        } else {
            if (recognizerRunners != null) {
                numTests = recognizerRunners.size();
                // Once every runner has been tested nothing more is submitted.
                if (numTestsDone < numTests) {
                    final String[] keys =
                            recognizerRunners.keySet().toArray(new String[recognizerRunners.size()]);

                    final String key = keys[numTestsDone];

                    recognizerRunner = recognizerRunners.get(key);

                    if (recognizerRunner.getCurrentState() == RecognizerRunner.State.READY) {
                        String[] keyArray = key.split(Pattern.quote("/"));

                        if (keyArray.length != 3) {
                            throw new AssertionError();
                        }

                        documentID = keyArray[0];
                        documentVersion = keyArray[1];
                        documentSide = keyArray[2];

                        recognizers = recognizersDictionary.get(key);
                        recognizerBundle = recognizerBundleDictionary.get(key);

                        imageProcessors = imageProcessorsDictionary.get(key);
                        imageCropsFACE = imageCropsFACEDictionary.get(key);
                        imageCropsMRZ = imageCropsMRZDictionary.get(key);

                        Log.i("<SelphID>", "Testing... " + documentID + "/" + documentVersion + "/" + documentSide);

                        try {
                            lockProcessing.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        recognizerRunner.recognizeBitmapWithRecognizers(test, Orientation.ORIENTATION_LANDSCAPE_RIGHT,
                                new ScanResultListener() {
                                    // The key travels with the listener so processDocument reads
                                    // the right document even if the fields change meanwhile.
                                    final String documentKey = key;

                                    @Override
                                    public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
                                        processDocument(documentKey, recognitionSuccessType);
                                        lockProcessing.release();
                                    }

                                    @Override
                                    public void onUnrecoverableError(Throwable throwable) {
                                        throwable.printStackTrace();
                                        throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
                                    }
                                }, recognizerBundle);
                    }
                }
            } else {
                Log.e("<SelphID>", "ERROR: RecognizerRunners is NULL");
            }
        }
    }

    /**
     * Returns a new bitmap rotated by angle degrees about its centre; the result's size swaps for
     * quarter turns.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Screen rectangle of the card guide: width is the canvas minus 16 dp on each side, height
     * follows the ID-1 aspect ratio of 1.5857725 (85.60 mm by 53.98 mm), and the centre sits
     * 281/667 down the canvas. Example on 1080x2220 at density 3 with 60 px padding: (-12, 565,
     * 1092, 1306).
     */
    private Rect getIDRectWithPadding(float padding) {
        final float space = 16.0f;
        final float spacePx = toPixels(space);

        float w = (float) canvasWidth - spacePx * 2.0f;
        float h = w / 1.5857725f;

        float centerX = (float) canvasWidth / 2.0f;
        float centerY = canvasHeight * 281 / 667.0f;

        int l = Math.round(centerX - (w / 2.0f) - padding);
        int t = Math.round(centerY - (h / 2.0f) - padding);
        int r = Math.round(centerX + (w / 2.0f) + padding);
        int b = Math.round(centerY + (h / 2.0f) + padding);

        return new Rect(l, t, r, b);
    }

    /**
     * Maps a screen rectangle into camera frame pixels, assuming the preview fills the screen
     * centred and cropped. Camera dimensions are swapped for quarter turns, the rectangle is
     * scaled about both centres, clamped, rotated back and aligned to multiples of 4. Example: the
     * card rectangle on 1080x2220 with a 1920x1080 frame at rotation 1 becomes (412, 0, 1156,
     * 1080).
     */
    private Rect transformFromScreenToCamera(Rect rectScreen, int screenWidth, int screenHeight, int cameraWidth, int cameraHeight) {
        RectF result = new RectF(rectScreen);
        if (rotationCamera == 1 || rotationCamera == 3) {
            int aux = cameraWidth;
            cameraWidth = cameraHeight;
            cameraHeight = aux;
        }
        // The larger ratio matches a preview that covers the screen; the other dimension overflows
        // and is cut.
        float scaleFactor = Math.max(((float) cameraWidth) / ((float) screenWidth), ((float) cameraHeight) / ((float) screenHeight));
        float dwScreen2 = ((float) screenWidth) / 2.0f;
        float dhScreen2 = ((float) screenHeight) / 2.0f;
        float dwCamera2 = ((float) cameraWidth) / 2.0f;
        float dhCamera2 = ((float) cameraHeight) / 2.0f;
        result.left -= dwScreen2;
        result.top -= dhScreen2;
        result.right -= dwScreen2;
        result.bottom -= dhScreen2;
        result.left *= scaleFactor;
        result.top *= scaleFactor;
        result.right *= scaleFactor;
        result.bottom *= scaleFactor;
        result.left += dwCamera2;
        result.top += dhCamera2;
        result.right += dwCamera2;
        result.bottom += dhCamera2;
        // Clamping keeps the crop inside the frame so Bitmap.createBitmap does not throw.
        if (result.left < 0.0f) {
            result.left = 0.0f;
        }
        if (result.top < 0.0f) {
            result.top = 0.0f;
        }
        if (result.right > ((float) cameraWidth)) {
            result.right = (float) cameraWidth;
        }
        if (result.bottom > ((float) cameraHeight)) {
            result.bottom = (float) cameraHeight;
        }
        // Rotating by 4 - rotationCamera undoes the display rotation, bringing the rectangle back
        // into the unrotated frame.
        RectF result2 = rotateRect(result, cameraWidth, cameraHeight, 4 - rotationCamera);
        rectScreen = new Rect((int) result2.left, (int) result2.top, (int) result2.right, (int) result2.bottom);
        // Align the coordinates down to multiples of 4
        rectScreen.left = (rectScreen.left / 4) * 4;
        rectScreen.top = (rectScreen.top / 4) * 4;
        rectScreen.right = (rectScreen.right / 4) * 4;
        rectScreen.bottom = (rectScreen.bottom / 4) * 4;
        return rectScreen;
    }

    /**
     * Rotates a rectangle in a width by height space by quarter turns; rotation 0 or anything
     * outside 1 to 3 returns it unchanged.
     */
    private RectF rotateRect(RectF r, int width, int height, int rotation) {
        switch (rotation) {
            case 1:
                return new RectF(((float) height) - r.bottom, r.left, ((float) height) - r.top, r.right);
            case 2:
                return new RectF(((float) width) - r.right, ((float) height) - r.bottom, ((float) width) - r.left, ((float) height) - r.top);
            case 3:
                return new RectF(r.top, ((float) width) - r.right, r.bottom, ((float) width) - r.left);
            default:
                return r;
        }
    }

    /**
     * Plays the first video element of the current view that the drawer lays out, restarting the
     * player on it; with no such element any playing video is stopped. Errors while loading are
     * printed only.
     */
    protected void startVideos(Context context) {
        for (HashMap<String, Object> element : this.elements) {
            if (element.get("type").equals("video")) {
                RectF layoutObject = null;
                if (this.drawer != null) {
                    layoutObject = this.drawer.getLayout(this.resourceParent, (String) element.get("id"), (String) element.get("type"), 0.0f, 0.0f, "", this.attributesLayout);
                }
                if (layoutObject != null) {
                    String videofile = this.RM.getVideoPath(context, this.RM.getResourceId(this.resourceParent, (String) element.get("id"), "value"));
                    try {
                        if (this.mediaPlayer != null) {
                            this.mediaPlayer.reset();
                            this.mediaPlayer.setDataSource(videofile);
                            this.mediaPlayer.prepare();
                            this.mediaPlayer.start();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    return;
                }
            }
        }
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
    }

    /**
     * Draws the current view every overlay frame: each element whose modes include "Normal" is
     * laid out and drawn by the drawer with per-state attributes, and the layout is kept on the
     * element for click hit tests. Debug mode adds status text.
     */
    protected void drawOverlay(Canvas canvas) {
        this.stateFrameCounter++;
        this.actualTime = System.currentTimeMillis();
        this.fpsCount++;
        // Frames are counted over windows of more than 500 ms. Example: 15 frames in 500 ms gives
        // 30 fps. The count restarts at 0 because the current frame closes this window. fpsTime
        // starts at 0, so the first reading is close to 0.
        if (this.actualTime - this.fpsTime > 500) {
            this.fps = ((float) this.fpsCount) / (((float) (this.actualTime - this.fpsTime)) / 1000.0f);
            this.fpsCount = 0;
            this.fpsTime = this.actualTime;
        }
        // Local copies keep one frame consistent even if newState runs during drawing.
        String drawnState = this.state;
        String previousState = this.statePrev;
        List<HashMap<String, Object>> elements_layout = this.elements;
        String RM_parent = this.resourceParent;
        // While the state is changing, the previous state is still drawn
        if (this.stateChanging) {
            elements_layout = this.elementsPrev;
            drawnState = previousState;
        }
        float widgetSeconds = ((float) (this.actualTime - this.widgetTime)) / 1000.0f;
        float stateSeconds = ((float) (this.actualTime - this.stateTime)) / 1000.0f;
        if (elements_layout != null) {
            for (int i_e = 0; i_e < elements_layout.size(); i_e++) {
                String mode = (String) elements_layout.get(i_e).get("mode");
                // Elements with a mode are drawn only when "Normal" is one of their modes
                boolean draw = true;
                if (mode != null) {
                    draw = false;
                    for (String mode2 : mode.split(Pattern.quote("|"))) {
                        if (mode2.equals("Normal")) {
                            draw = true;
                            break;
                        }
                    }
                }
                if (draw) {
                    this.attributesDraw.clear();
                    this.attributesDraw.put("widget", this);
                    this.attributesDraw.put("debug", this.debug);
                    this.attributesDraw.put("state", drawnState);
                    this.attributesDraw.put("state_prev", previousState);
                    this.attributesDraw.put("progress", 0.0f);
                    // Every element receives the cropped camera image and the preset type in lower
                    // case, for example "id" or "pp".
                    this.attributesDraw.put("croppedImage", this.cameraImageCropped);
                    this.attributesDraw.put("documentType", getPresetType(this.scanType).toLowerCase());
                    if (elements_layout.get(i_e).get("type").equals("video")) {
                        this.attributesDraw.put("player", this.fphiSurface);
                    } else if (elements_layout.get(i_e).get("type").equals("camera")) {
                        if (this.mPreviewSize != null) {
                            this.attributesDraw.put("width", this.mPreviewSize.width);
                            this.attributesDraw.put("height", this.mPreviewSize.height);
                        }
                    }
                    // The view name decides which images and progress values the drawer receives.
                    switch (RM_parent) {
                        case "CaptureIDFront":
                        case "CaptureIDBack":
                            this.attributesDraw.put("cameraImageCropped", this.cameraImageCropped);
                            this.attributesDraw.put("startCapture", ((float) (this.actualTime - this.startCapture)) / 1000.0f);
                            break;
                        case "CaptureIDFrontSuccess":
                        case "CaptureIDBackSuccess":
                            this.attributesDraw.put("lastDocumentImage", this.lastDocumentImage);
                            break;
                        case "CaptureIDFrontError":
                        case "CaptureIDBackError":
                            this.attributesDraw.put("lastDocumentImage", this.lastDocumentImage);
                            this.attributesDraw.put("captureError", this.captureError);
                            break;
                        case "CaptureOtherSideTransition":
                            // Example: 0.25 s into the 0.5 s transition gives 0.5; it stays at 1
                            // after that.
                            this.attributesDraw.put("progress_flip_card", CLAMP01(stateSeconds / Duration_UCCaptureOtherSideTransition));
                            this.attributesDraw.put("lastDocumentImage", this.lastDocumentImage);
                            break;
                        case "ShowID":
                            this.attributesDraw.put("lastDocumentImage", this.lastDocumentImage);
                            break;
                        default:
                            break;
                    }
                    RectF layoutObject = null;
                    if (this.drawer != null) {
                        layoutObject = this.drawer.getLayout(RM_parent, (String) elements_layout.get(i_e).get("id"), (String) elements_layout.get(i_e).get("type"), widgetSeconds, stateSeconds, "Normal", this.attributesDraw);
                    }
                    // Stored even when null, so onClick ignores elements that were not drawn this
                    // frame.
                    elements_layout.get(i_e).put("layout", layoutObject);
                    if (layoutObject != null) {
                        this.drawer.draw(getContext(), canvas, layoutObject, RM_parent, (String) elements_layout.get(i_e).get("id"), (String) elements_layout.get(i_e).get("type"), widgetSeconds, stateSeconds, "Normal", this.attributesDraw);
                    }
                }
            }
            // A view with no elements still gets one full-canvas draw, as does a state with no
            // view.
            if (elements_layout.size() == 0) {
                this.attributesDraw.clear();
                this.attributesDraw.put("state", drawnState);
                if (this.drawer != null) {
                    this.drawer.draw(getContext(), canvas, new RectF(0.0f, 0.0f, (float) canvas.getWidth(), (float) canvas.getHeight()), null, null, null, widgetSeconds, stateSeconds, "Normal", this.attributesDraw);
                }
            }
        } else {
            this.attributesDraw.clear();
            this.attributesDraw.put("state", drawnState);
            if (this.drawer != null) {
                this.drawer.draw(getContext(), canvas, new RectF(0.0f, 0.0f, (float) canvas.getWidth(), (float) canvas.getHeight()), null, null, null, widgetSeconds, stateSeconds, "Normal", this.attributesDraw);
            }
        }
        if (this.debug) {
            this.textPaint.setTextSize(30.0f);
            this.textPaint.setColor(Color.BLACK);
            this.textPaint.setStyle(Paint.Style.FILL);
            canvas.drawText("State: " + this.state, 10.0f, 30.0f, this.textPaint);
            canvas.drawText("Canvas size: " + canvas.getWidth() + "x" + canvas.getHeight(), 10.0f, 60.0f, this.textPaint);
            int y = 60;
            if (this.mPreviewSize != null) {
                canvas.drawText("Camera size: " + this.mPreviewSize.width + "x" + this.mPreviewSize.height, 10.0f, 90.0f, this.textPaint);
                y = 90;
            }
            y += 30;
            canvas.drawText("Canvas rate: " + Math.round(this.fps) + " fps", 10.0f, (float) y, this.textPaint);
            y += 30;
            canvas.drawText("Extractor rate: " + this.fpse + " fps", 10.0f, (float) y, this.textPaint);
            y += 30;
            canvas.drawText("Widget time: " + widgetSeconds, 10.0f, (float) y, this.textPaint);
            y += 30;
            canvas.drawText("State time: " + stateSeconds, 10.0f, (float) y, this.textPaint);
            String metering = "";
            switch (this.meteringStatus) {
                case 0:
                    metering = "disabled";
                    break;
                case 1:
                    metering = "enabled";
                    break;
                case 2:
                    metering = "not available";
                    break;
            }
            canvas.drawText("Metering: " + metering, 10.0f, (float) (y + 30), this.textPaint);
        }
        // Invalidating the overlay after each frame asks for the next draw, keeping the animation
        // running.
        this.overlayView.invalidate();
    }

    /**
     * Hit-tests the last touch position against the elements from topmost to bottom. The first hit
     * with a "Click//<id>" transition in the graph sends that message plus a "Click" event;
     * otherwise a plain "Click" goes to the graph.
     */
    @Override
    public void onClick(View v) {
        float minTouchSize = toPixels(48.0f);
        float minElementSize = toPixels(5.0f);
        if (this.elements == null) {
            return;
        }
        for (int i_e = this.elements.size() - 1; i_e >= 0; i_e--) {
            RectF rectF = (RectF) this.elements.get(i_e).get("layout");
            // Tiny elements are ignored; the others get a touch area of at least 48dp
            if (rectF != null && rectF.width() >= minElementSize && rectF.height() >= minElementSize) {
                float offset_x = Math.max(minTouchSize - rectF.width(), 0.0f) / 2.0f;
                float offset_y = Math.max(minTouchSize - rectF.height(), 0.0f) / 2.0f;
                if (this.overlayView_x >= rectF.left - offset_x && this.overlayView_x < rectF.right + offset_x
                        && this.overlayView_y >= rectF.top - offset_y && this.overlayView_y < rectF.bottom + offset_y) {
                    String val_id = (String) this.elements.get(i_e).get("id");
                    String val_clicked = "Click//" + val_id;
                    if (this.graph.hasMessageTransition(val_clicked, false)) {
                        sendEvent("Click", val_id);
                        this.graph.sendMessage(getContext(), val_clicked);
                        return;
                    }
                }
            }
        }
        this.graph.sendMessage(getContext(), "Click");
    }

    /**
     * Recognizes swipes from the press point. Distances are in dp; once the dominant axis passes
     * 40 dp the gesture ends as a swipe: 0 right, 90 down, 180 left, 270 up. Example: 50 dp to the
     * right sends "Swipe//Right". After a swipe further moves are consumed until the next press.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.overlayView_x = event.getX();
            this.overlayView_y = event.getY();
            this.action_down = true;
            this.downX = event.getX();
            this.downY = event.getY();
            // Returning false on the press lets the click listener still receive the tap.
            return false;
        }
        // Swipe direction in degrees, -1 when there is none
        int direction = -1;
        if (action == MotionEvent.ACTION_MOVE) {
            this.overlayView_x = event.getX();
            this.overlayView_y = event.getY();
            if (this.action_down) {
                float distanceX = event.getX() - this.downX;
                float distanceY = event.getY() - this.downY;
                if (this._screenDensity != 0.0f) {
                    distanceX /= this._screenDensity;
                    distanceY /= this._screenDensity;
                }
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    int candidate = -1;
                    if (Math.abs(distanceX) > 20.0f) {
                        candidate = distanceX > 0.0f ? 0 : 180;
                    }
                    if (Math.abs(distanceX) > 40.0f) {
                        if (distanceX > 0.0f && candidate == 0) {
                            direction = 0;
                        } else if (distanceX < 0.0f && candidate == 180) {
                            direction = 180;
                        }
                        this.action_down = false;
                    }
                } else {
                    int candidate = -1;
                    if (Math.abs(distanceY) > 20.0f) {
                        candidate = distanceY > 0.0f ? 90 : 270;
                    }
                    if (Math.abs(distanceY) > 40.0f) {
                        if (distanceY > 0.0f && candidate == 90) {
                            direction = 90;
                        } else if (distanceY < 0.0f && candidate == 270) {
                            direction = 270;
                        }
                        this.action_down = false;
                    }
                }
            }
        }
        if (direction == 270) {
            sendEvent("Swipe", "Up");
            this.graph.sendMessage(getContext(), "Swipe//Up");
            return true;
        } else if (direction == 90) {
            sendEvent("Swipe", "Down");
            this.graph.sendMessage(getContext(), "Swipe//Down");
            return true;
        } else if (direction == 180) {
            sendEvent("Swipe", "Left");
            this.graph.sendMessage(getContext(), "Swipe//Left");
            return true;
        } else if (direction == 0) {
            sendEvent("Swipe", "Right");
            this.graph.sendMessage(getContext(), "Swipe//Right");
            return true;
        }
        // Moves are consumed only after a swipe has ended the gesture.
        return !this.action_down;
    }

    /**
     * Builds a JSON object of build properties and, from API 21, the supported ABIs. Each entry
     * ends with a comma, and the last one is replaced by a space before the brace.
     */
    public String getDeviceInfo() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("{");
        sb.append(" \"manufacturer\": \"");
        sb.append(Build.MANUFACTURER);
        sb.append("\",");
        sb.append(" \"brand\": \"");
        sb.append(Build.BRAND);
        sb.append("\",");
        sb.append(" \"model\": \"");
        sb.append(Build.MODEL);
        sb.append("\",");
        sb.append(" \"device\": \"");
        sb.append(Build.DEVICE);
        sb.append("\",");
        sb.append(" \"os_version\": \"Android ");
        sb.append(Build.VERSION.RELEASE);
        sb.append("\",");
        sb.append(" \"os_sdk\": \"");
        sb.append(Build.VERSION.SDK_INT);
        sb.append("\",");
        sb.append(" \"board\": \"");
        sb.append(Build.BOARD);
        sb.append("\",");
        sb.append(" \"hardware\": \"");
        sb.append(Build.HARDWARE);
        sb.append("\",");
        sb.append(" \"display\": \"");
        sb.append(Build.DISPLAY);
        sb.append("\",");
        sb.append(" \"product\": \"");
        sb.append(Build.PRODUCT);
        sb.append("\",");
        sb.append(" \"os_incremental\": \"");
        sb.append(Build.VERSION.INCREMENTAL);
        sb.append("\",");
        sb.append(" \"fingerprint\": \"");
        sb.append(Build.FINGERPRINT);
        sb.append("\",");
        if (Build.VERSION.SDK_INT >= 21) {
            sb.append(" \"abis\": [");
            boolean comma = false;
            for (String abi : Build.SUPPORTED_ABIS) {
                if (comma) {
                    sb.append(",");
                }
                sb.append("\"");
                sb.append(abi);
                sb.append("\"");
                comma = true;
            }
            sb.append("],");
        }
        // Replace the trailing comma before closing the object
        sb.setCharAt(sb.length() - 1, ' ');
        sb.append("}");
        String result = sb.toString();
        Log.i("<SelphID>", "DeviceInfo: " + result);
        return result;
    }

    /**
     * Delivers one event on its own thread so a slow listener never blocks the caller; separate
     * events may therefore arrive in any order. The timestamp is the last overlay or state time,
     * read before the thread starts.
     */
    private void sendEvent(final String type, final String info) {
        if (this.widgetEventListener != null) {
            final long timestamp = this.actualTime;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FPhiWidgetPreview.this.widgetEventListener.onEvent(timestamp, type, info);
                }
            }).start();
        }
    }

    protected String getState() {
        return this.state;
    }

    protected WidgetSelphIDResult getResults() {
        return this.results;
    }

    /**
     * Puts one metering area of weight 1000 around the centre, in the camera's -1000 to 1000
     * coordinates, when supported; meteringStatus records the outcome for the debug overlay.
     */
    private void setMetering() {
        try {
            if (this.meteringEnabled) {
                Camera.Parameters parameters;
                try {
                    parameters = this.camera.getParameters();
                } catch (RuntimeException ex) {
                    this.camera = null;
                    return;
                }
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    this.meteringStatus = 1;
                    List<Camera.Area> meteringAreas = new ArrayList<>();
                    meteringAreas.add(new Camera.Area(new Rect(-125, -150, 125, 150), 1000));
                    parameters.setMeteringAreas(meteringAreas);
                    this.camera.setParameters(parameters);
                } else {
                    this.meteringStatus = 2;
                }
            } else {
                this.meteringStatus = 0;
            }
        } catch (RuntimeException ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Restarts the finished video so it loops, and tells the graph it ended.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        this.graph.sendMessage(getContext(), "VideoFinished");
    }

    /**
     * Records the video size and asks for a redraw.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.videoWidth = mediaPlayer.getVideoWidth();
        this.videoHeight = mediaPlayer.getVideoHeight();
        invalidate();
    }

    /**
     * Rebuilds the preview surface and re-enters the current state so its camera and view setup
     * runs again; not used during tests.
     */
    protected void RegenerateWidget() {
        if (!this.testing) {
            stopExtracting();
            removeAllViews();
            this.surfaceView = new SurfaceView(getContext());
            this.surfaceHolder = this.surfaceView.getHolder();
            this.surfaceHolder.addCallback(this);
            this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            addWidgetViews();
            this.actualTime = System.currentTimeMillis();
            if (!this.state.equals("UCNothing")) {
                Log.w("<SelphID>", "Regenerating widget!");
                newState(this.state);
            }
        }
    }

    /**
     * Order matters: the surface is added first so the overlay draws above the camera.
     */
    private void addWidgetViews() {
        if (this.surfaceView != null) {
            addView(this.surfaceView);
        }
        if (this.overlayView != null) {
            addView(this.overlayView);
        }
    }

    /**
     * Picks a focus mode in this order: continuous video, continuous picture, auto, macro, then
     * fixed when available, otherwise none. Failures to apply it are logged only.
     */
    protected void setCameraFocus() {
        if (this.camera != null) {
            Camera.Parameters parameters;
            try {
                parameters = this.camera.getParameters();
            } catch (RuntimeException e) {
                this.camera = null;
                return;
            }
            String DEFAULT_MODE = "fixed";
            String MODE_INFINITY = "infinity";
            String MODE_VIDEO = "continuous-video";
            String MODE_PICTURE = "continuous-picture";
            String MODE_AUTO = "auto";
            String MODE_MACRO = "macro";
            List<String> FocusModes = parameters.getSupportedFocusModes();
            boolean hasDefault = FocusModes != null && FocusModes.contains(DEFAULT_MODE);
            boolean hasInfinity = FocusModes != null && FocusModes.contains(MODE_INFINITY);
            boolean hasVideo = FocusModes != null && FocusModes.contains(MODE_VIDEO);
            boolean hasPicture = FocusModes != null && FocusModes.contains(MODE_PICTURE);
            boolean hasAuto = FocusModes != null && FocusModes.contains(MODE_AUTO);
            boolean hasMacro = FocusModes != null && FocusModes.contains(MODE_MACRO);
            boolean isCameraFrontFacing = false;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(this.cameraId, info);
            // The facing is used only in the log line.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                isCameraFrontFacing = true;
            }
            // Preferred focus mode, falling back to "fixed" or to none
            if (hasVideo) {
                DEFAULT_MODE = MODE_VIDEO;
            } else if (hasPicture) {
                DEFAULT_MODE = MODE_PICTURE;
            } else if (hasAuto) {
                DEFAULT_MODE = MODE_AUTO;
            } else if (hasMacro) {
                DEFAULT_MODE = MODE_MACRO;
            } else if (!hasDefault) {
                DEFAULT_MODE = "";
            }
            Log.i("<SelphID>", "Supported camera focus modes:" + FocusModes);
            if (!DEFAULT_MODE.equals("")) {
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Setting ");
                    stringBuilder.append(isCameraFrontFacing ? "front" : "back");
                    stringBuilder.append(" camera focus mode to '");
                    stringBuilder.append(DEFAULT_MODE);
                    stringBuilder.append("'");
                    Log.i("<SelphID>", stringBuilder.toString());
                    parameters.setFocusMode(DEFAULT_MODE);
                    this.camera.setParameters(parameters);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Log.e("<SelphID>", "Error setting camera focus");
                }
            }
        }
    }

    /**
     * Starts the flow with "SetMode//side,mode,tutorial", where tutorial is 2 for passports, 1 for
     * other documents and 0 when the tutorial is off.
     */
    protected void startAutomata() {
        this.graph.sendMessage(getContext(), "SetMode//" + getConfiguration().getDocumentSide().getValue() + "," + getConfiguration().getScanMode().getValue() + "," + (getConfiguration().getTutorialFlag() ? getConfiguration().getDocumentType() == WidgetSelphIDDocumentType.DTPassport ? 2 : 1 : 0));
    }

    /**
     * Called by the graph on each transition. It records timing and the previous state, loads the
     * new view's elements and videos, and runs the state's work. Most states end with a layout
     * request and "SetStatusFinished"; states that send their own next message return first.
     */
    @Override
    public void newState(String newState) {
        processing_new_state = true;

        actualTime = System.currentTimeMillis();
        stateFrameCounter = 0;
        statePrev = state;
        state = newState;
        stateChanging = true;
        stateTime = System.currentTimeMillis();
        // The view of the new state, or none; without one nothing is drawn from elements and no
        // video starts.
        resourceParent = null;
        if (drawer != null) {
            resourceParent = drawer.getViewNameFromState(newState);
        }
        elements = null;
        if (resourceParent != null) {
            elements = RM.getElements(resourceParent);
            startVideos(getContext());
        }
        switch (newState) {
            case "UCNothing": {
                sendEvent("StateChange", newState);
                // Created on every UCNothing, before any capture state can use them.
                lockProcessing = new Semaphore(1);
                lockML = new Semaphore(1);
                MLSuccessCaptures = 0;
                MLFailedCaptures = 0;

                // TEST CONFIGURATION -----------------------------
                if ((testImage = WidgetPersistentData.getInstance().getTestingImage()) != 
                        null) {
                    // A stored test image switches the whole session into testing.
                    testing =  true;
                    numTestsDone = 0;
                }
                ((Activity)getContext()).getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
                // The country from specific data decides whether the extra substitution tables are
                // added.
                String country = getCountryFromSpecificData(specificData);
                initializeSubstitutionCosts(country);

                // Fresh dictionaries so runners from a previous session are not reused.
                recognizersDictionary = new HashMap<>();
                recognizerBundleDictionary = new HashMap<>();
                imageProcessorsDictionary = new HashMap<>();
                imageCropsFACEDictionary = new HashMap<>();
                imageCropsMRZDictionary = new HashMap<>();

                String applicationId = getContext().getApplicationContext().getPackageName();
                
                // Tokenize license
                license = getConfiguration().getLicense();
                if (license == null)
                {
                    String message = "License content not found";
                    sendEvent("LicenseError", "License content not found");
                    Log.e("<SelphID>", "ERROR: " + message);
                    throwError(WidgetExceptionType.ExtractionLicenseError, message);
                    return;
                }

                // A license beginning with the package name has that prefix removed and sets
                // bypass.
                if(license.startsWith(applicationId))
                {
                    license = license.substring(applicationId.length(), license.length());
                    bypass = true;
                }

                // Codes 1 to 3 and -1 have messages; any failure reports ExtractionLicenseError
                // and stops here.
                int resultCode = tokenizer.setLicense(license, getContext());
                if (resultCode != 0)
                {
                    String message;
                    switch (resultCode) {
                        case 1:
                            message = "License not parsed properly";
                            break;
                        case 2:
                            message = "License package name mismatch (" + getContext().getPackageName() + ")";
                            break;
                        case 3:
                            message = "License expired";
                            break;
                        case -1:
                            message = "License content not valid";
                            break;
                        default:
                            message = "Unknown";
                            break;
                    }
                    sendEvent("LicenseError", message);
                    Log.e("<SelphID>", "ERROR: (" + resultCode + ") - " + message);
                    throwError(WidgetExceptionType.ExtractionLicenseError, message);
                    return;
                }

                // The inner license string is what the recognition SDK receives; an invalid key
                // also ends the session.
                String licenseString = tokenizer.getLicenseDocument();
                MicroblinkSDK.setShowTrialLicenseWarning(false);
                try {
                    MicroblinkSDK.setLicenseKey(licenseString, getContext());
                } catch (InvalidLicenceKeyException e) {
                    sendEvent("LicenseError", e.getMessage());
                    Log.e("<SelphID>", "ERROR: " + e.getMessage());
                    throwError(WidgetExceptionType.ExtractionLicenseError, e.getMessage());
                    return;
                }

                oneSideCaptured = false;
                nextRunnerToProcess = 0;
                numCaptures = 0;
                // Support is checked once per session and decides the ML steps below.
                applyMachineLearningAfterCapture = FPhiWidgetML.isSupported(getContext());

                // Autoconfiguration
                String modelsDir = getConfiguration().getDocumentModels();
                // Models given as a string but not loaded fall back to the bundled ones, reported
                // as an event.
                if(modelsDir != null && !modelsDir.equals("") && !DM.isInitedByString()) {
                    Log.w("<SelphID>", "Warning: Models from string not loaded. " +
                            "Using models from bundle!");
                    sendEvent("AutoConfigure", "ModelsFromBundle");
                }
                
                // Short 15 s, Medium 20 s, Long 25 s; any other value is a configuration error.
                captureTimeout = 15.0f;
                WidgetTimeout timeout = getConfiguration().getTimeout();

                switch (timeout) {
                    case Short:
                        captureTimeout = 15.0f;
                        break;
                    case Medium:
                        captureTimeout = 20.0f;
                        break;
                    case Long:
                        captureTimeout = 25.0f;
                        break;
                    default:
                        throwError(WidgetExceptionType.BadConfiguration, "Invalid timeout");
                        return;
                }

                lastErrorShownTime = 0;

                // Manager PXM
                String pxml = getConfiguration().getViewsContent();
                // Views and translations from the configuration replace those the resource manager
                // holds.
                if (pxml != null && !pxml.isEmpty()) {
                    RM.readWidgetXMLinDOM(pxml);
                }
                String xmlTranslations =  getConfiguration().getTranslationsContent();
                if (xmlTranslations != null && !xmlTranslations.isEmpty()) {
                    RM.readLocalizedStringsInDOM(xmlTranslations);
                }

                ocrResultsBB = new HashMap<>();

                // The preset type code is exposed to views in upper case, for example "ID".
                RM.setWidgetInfoParam("DocumentType", getPresetType(scanType).toUpperCase());

                sendEvent("System", getDeviceInfo());
                sendEvent("Version", WidgetSelphIDConfiguration.getWidgetVersion());

                logVersion();
                logDocumentType();
                logDocumentSide();
                logScanMode();
                logSpecificData();
            }
                break;
            // Starts capturing one side. Tutorial flags redirect first. The side is the configured
            // first side or, after one side, the other. Data of earlier captures is restored
            // except for this side, capture flags are reset, and "Capture<side>" is sent,
            // returning without the common tail.
            case "UCCapture": {
                if (tutorialOnly) {
                    graph.sendMessage(getContext(), "FinishAfterTutorial");
                    return;
                } else if (infoTutorial) {
                    graph.sendMessage(getContext(), "InfoTutorial");
                    return;
                }

                // After the first side every attempt counts as a first attempt again.
                if (oneSideCaptured) {
                    numCaptures = 0;
                }

                String captureSide;

                if (scanSide == WidgetSelphIDDocumentSide.DSFront) {
                    captureSide = oneSideCaptured ? "Back" : "Front";
                }
                else if (scanSide == WidgetSelphIDDocumentSide.DSBack)
                {
                    captureSide = oneSideCaptured ? "Front" : "Back";
                }
                else
                {
                    Log.e("<SelphID>", "ERROR: Unknown scanSide value");
                    throw new AssertionError();
                }

                setCaptureStatus(0, captureSide);

                // Reset capture data
                if (captureSide.equals("Front") && !oneSideCaptured) {
                    // Only the very first front capture clears persistent data and the front
                    // runners stored for the back.
                    WidgetPersistentData.Reset();

                    WidgetPersistentData.getInstance().setFrontBlinkIdRecognizersDictionary(null);
                    WidgetPersistentData.getInstance().setFrontBlinkIdRecognizerBundles(null);
                    WidgetPersistentData.getInstance().setFrontBlinkIdRecognizerRunners(null);
                }

                // Restore previous capture data
                if (tokenPreviousCaptureData == null) {
                    tokenPreviousCaptureData = "";
                }

                // Keys starting with "<side>/" are dropped so the new capture replaces them; the
                // rest are restored into results.
                tokenizer.deFormatRawDataBase64(tokenPreviousCaptureData);
                tokenizer.removeDocumentDataWithKeyStartedByKey(captureSide + "/");
                HashMap<String, String> documentData = tokenizer.getDocumentData();

                if (documentData != null) {
                    for (String key : documentData.keySet()) {
                        results.ocrResults.put(key, documentData.get(key));
                    }
                }

                // Reset capture error
                if (captureError != null && !captureError.equals("")) {
                    // After an error only the error text is cleared, so the timeout keeps its
                    // original start.
                    captureError = "";
                } else {
                    startCapture = System.currentTimeMillis();
                }
                
                // Change RecognizerRunner
                if (scanMode == WidgetSelphIDScanMode.SMSearch && wizardMode) {
                    // In wizard mode, once a modeled document (not a preset) was captured, the
                    // next side targets that exact document instead of searching all.
                    if (results.documentCaptured != null && 
                        !results.documentCaptured.contains("/Preset"))
                    {
                        scanMode = WidgetSelphIDScanMode.SMSpecific;
                        specificData = results.documentCaptured;
                    }
                }

                // New capture: no frame in flight, nothing decided, tokens pending.
                processing_image = false;
                threadExtractingMustFinish = false;
                document_processed = false;
                tokenizingFinished = false;

                numCaptures++;
                maskedFields = new HashMap<>();
                // The graph answers with UCCaptureFront or UCCaptureBack.
                graph.sendMessage(getContext(), "Capture" + captureSide);
            }
            return;
            // Opens the camera if needed, fixes the side, clears that side's old images and
            // tokens, and builds the recognizer runners for the scan mode. Capture clocks restart,
            // and tests submit the test image right away.
            case "UCCaptureFront":
            case "UCCaptureBack": {
                sendEvent("StateChange", newState);
                // Start camera
                if (cameraPermissionAccepted) {
                    // The camera opens here only when permission was just granted.
                    cameraPermissionAccepted = false;
                    cameraReleased = false;
                    camera = Camera.open(cameraId);
                    setCamera(camera, cameraId);
                    setCameraFocus();
                }

                cameraAutoFocus();

                if (scanSide == WidgetSelphIDDocumentSide.DSFront) {
                    documentSide = oneSideCaptured ? "Back" : "Front";
                } else if (scanSide == WidgetSelphIDDocumentSide.DSBack) {
                    documentSide = oneSideCaptured ? "Front" : "Back";
                } else {
                    Log.e("<SelphID>", "ERROR: scanSide '" + scanSide + "' unrecognized");
                    throw new AssertionError();
                }

                if (documentSide.equals("Front")) {
                    documentFrontImage = null;
                    results.documentFrontImage = null;
                    results.rawDocumentFrontImage = null;
                    results.tokenFrontDocument = null;
                    results.tokenRawFrontDocument = null;
                } else {
                    documentBackImage = null;
                    results.documentBackImage = null;
                    results.rawDocumentBackImage = null;
                    results.tokenBackDocument = null;
                    results.tokenRawBackDocument = null;
                }

                // Passports use TD2, everything else TD1, for the search configuration.
                String icao = "";
                switch (scanType) {
                    case DTIDCard:
                    case DTDriversLicense:
                    case DTForeignCard:
                    case DTCreditCard:
                    case DTCustom:
                        icao = "TD1";
                        break;
                    case DTPassport:
                        icao = "TD2";
                        break;
                    default:
                        throw new AssertionError("ERROR: Invalid scanType");
                }

                // Generic mode uses built-in recognizer sets; specific mode needs "id/version";
                // search mode reads "whitelist|blacklist" and builds one runner per match.
                switch (scanMode) {
                    case SMGeneric:
                        switch (scanType) {
                            case DTIDCard:
                            case DTDriversLicense:
                            case DTForeignCard:
                            case DTCustom:
                                recognizerRunner = configureRecognizerRunnerForGenericID(documentSide, disallowedRecognizers);
                                break;
                            case DTCreditCard:
                                recognizerRunner = configureBlinkCardRecognizerRunner(documentSide);
                                break;
                            case DTPassport:
                                recognizerRunner = configureRecognizerRunnerForGenericPassport(documentSide, disallowedRecognizers);
                                break;
                            default:
                                throw new AssertionError("ERROR: Invalid scanType");
                        }
                        break;
                    case SMSpecific:
                        // Example: "A/V1" configures the runner for "A/V1/<side>"; text without a
                        // slash reports BadConfiguration.
                        String[] specificDataParts = specificData.split("/");
                        if (specificDataParts.length >= 2) {
                            recognizerRunner = configureRecognizerRunner(specificDataParts[0], specificDataParts[1], documentSide);
                        } else {
                            String message = "Invalid specific data '" + specificData + "'";
                            Log.e("<SelphID>", message);
                            throwError(WidgetExceptionType.BadConfiguration, message);
                            return;
                        }
                        break;
                    case SMSearch:
                        String[] modelsDir_list = specificData.split(Pattern.quote("|"));
                        String modelsDir_specific = modelsDir_list[0];
                        String modelsDir_generic = (modelsDir_list.length > 1) ?
                                modelsDir_list[1] : "";

                        recognizerRunners = configureAllRecognizerRunners(
                                                icao, documentSide,
                                                modelsDir_specific, modelsDir_generic);
                        // When no document matches, search falls back to generic mode for the rest
                        // of the session.
                        if (recognizerRunners.isEmpty()) {
                            sendEvent("AutoConfigure", "SMGeneric");
                            scanMode = WidgetSelphIDScanMode.SMGeneric;
                            switch (scanType) {
                                case DTIDCard:
                                case DTDriversLicense:
                                case DTForeignCard:
                                case DTCustom:
                                    recognizerRunner = configureRecognizerRunnerForGenericID(documentSide, disallowedRecognizers);
                                    break;
                                case DTCreditCard:
                                    recognizerRunner = configureBlinkCardRecognizerRunner(documentSide);
                                    break;
                                case DTPassport:
                                    recognizerRunner = configureRecognizerRunnerForGenericPassport(documentSide, disallowedRecognizers);
                                    break;
                                default:
                                    throw new AssertionError("ERROR: Invalid scanType");
                            }
                            Log.i("<SelphID>", "Changing scanMode to SMGeneric");
                        }
                        break;
                    default:
                        throw new AssertionError();
                }

                // Detection times restart so the 2000 ms first-attempt wait and the timeout refer
                // to this side.
                firstCaptureTime = 0;
                firstValidCaptureTime = 0;

                if (testing) {
                    testImageWithImage(testImage);
                    return;
                }
            }
            break;
            // Runs the ML OCR passes configured for the captured document side. Each present tag
            // sets a pending bit, each pass runs on a preprocessed copy rotated as needed, and
            // callbacks clear their bit; once none remain the side is marked analyzed or, if any
            // pass failed, an error is raised.
            case "UCAnalyzeFrontImageDocument":
            case "UCAnalyzeBackImageDocument": {
                sendEvent("StateChange", newState);

                // Without a captured image there is nothing to analyze.
                if (lastDocumentImage == null) {
                    captureError = "InvalidDocument";
                    graph.sendMessage(getContext(), "Error//" + captureError);
                    return;
                }

                Log.v("<SelphID>", "Analyzing " + results.documentCaptured);

                // Tags such as "A/V1/Front/ML-90"; each one found adds one pass.
                String tag = results.documentCaptured + "/" + documentSide + "/ML";
                String tag90 = results.documentCaptured + "/" + documentSide + "/ML-90";
                String tag180 = results.documentCaptured + "/" + documentSide + "/ML-180";
                String tag270 = results.documentCaptured + "/" + documentSide + "/ML-270";
                String tagKR = results.documentCaptured + "/" + documentSide + "/ML-KR";

                String pathPreview = tag + "/tag";
                String tagMasks = DM.getDocumentNode(pathPreview, true);

                String pathPreview90 = tag90 + "/tag";
                String tagMasks90 = DM.getDocumentNode(pathPreview90, true);

                String pathPreview180 = tag180 + "/tag";
                String tagMasks180 = DM.getDocumentNode(pathPreview180, true);

                String pathPreview270 = tag270 + "/tag";
                String tagMasks270 = DM.getDocumentNode(pathPreview270, true);

                String pathPreviewKR = tagKR + "/tag";
                String tagMasksKR = DM.getDocumentNode(pathPreviewKR, true);

                MLSuccessCaptures = 0;
                MLFailedCaptures = 0;

                if(tagMasks != null)
                    MLSuccessCaptures = setBit(0, MLSuccessCaptures);
                if(tagMasks90 != null)
                    MLSuccessCaptures = setBit(1, MLSuccessCaptures);
                if(tagMasks180 != null)
                    MLSuccessCaptures = setBit(2, MLSuccessCaptures);
                if(tagMasks270 != null)
                    MLSuccessCaptures = setBit(3, MLSuccessCaptures);
                if(tagMasksKR != null)
                    MLSuccessCaptures = setBit(4, MLSuccessCaptures);
                
                // No ML configured for this side: analysis is done at once.
                if (isAllMLCapturesFinished()) {
                    setCaptureStatus(3, documentSide);
                    graph.sendMessage(getContext(), documentSide + "ImageDocumentAnalyzed");
                    return;
                }

                // Processing a copy keeps the captured image unchanged, except in debug mode,
                // which shows the processed image.
                Bitmap bitmap_src = Bitmap.createBitmap(lastDocumentImage);
                Bitmap bitmap = preProcessImage(bitmap_src, tag);
                if (debug) {
                        lastDocumentImage = bitmap;
                }

                FPhiWidgetML ml = new FPhiWidgetML(null);
                vm = new FPhiSelphIDOCRVM(DM, substitutionCosts);

                FPhiWidgetMLCallback ml_callback = new FPhiWidgetMLCallback() {
                    @Override
                    public void onSuccessResult(String tag, FPhiSelphIDOCRInfo result) {
                        if (result == null) {
                            applyMachineLearningAfterCapture = false;
                            captureError = "InvalidDocument";
                            graph.sendMessage(getContext(), "Error//MLException");
                            return;
                        }
                        // A non-null return marks this pass as failed; either way the pass is
                        // marked finished under lockML.
                        String countryNewSide = vm.extractOCRFromResult(result, results.documentCaptured, documentSide, tag, results.ocrResults, ocrResultsBB, maskedFields);
                        try {
                            lockML.acquire();
                        } catch (InterruptedException e) { }

                            if (countryNewSide != null) {
                                setMLFailedCaptureForTag(tag);
                            }

                            setMLSuccessCaptureForTag(tag);

                        lockML.release();

                        // The last pass to finish decides: any failure gives InvalidDocument,
                        // otherwise the status goes to 3 and the side is analyzed.
                        if(isAllMLCapturesFinished()) {
                            if(isAnyMLCapturesFailed()){
                                captureError = "InvalidDocument";
                                graph.sendMessage(getContext(), "Error//" + captureError);
                            }
                            else {
                                setCaptureStatus(3, documentSide);
                                graph.sendMessage(getContext(), documentSide + "ImageDocumentAnalyzed");
                            }
                        }
                    }

                    // An exception marks the pass both failed and finished, so the last one
                    // reports InvalidDocument.
                    @Override
                    public void onException(String tag, Exception e) {
                        sendEvent("WidgetException", e.getMessage());
                        e.printStackTrace();
                        try {
                            lockML.acquire();
                        } catch (InterruptedException e2) { }

                            setMLFailedCaptureForTag(tag);
                            setMLSuccessCaptureForTag(tag);

                        lockML.release();

                        if(isAllMLCapturesFinished()) {
                            captureError = "InvalidDocument";
                            graph.sendMessage(getContext(), "Error//" + captureError);
                        }
                    }
                };

                // Passes run on 0, 90, 180 and 270 degree rotations; ML-KR uses the unrotated
                // image.
                if(tagMasks != null) {
                    ml.extractOCRFromDocument(bitmap, 0, "ML", ml_callback);
                }

                if(tagMasks90 != null) {
                    Bitmap bitmap90 = rotateBitmap(bitmap, 90.0f);
                    ml.extractOCRFromDocument(bitmap90, 90, "ML-90", ml_callback);
                }

                if(tagMasks180 != null) {
                    Bitmap bitmap180 = rotateBitmap(bitmap, 180.0f);
                    ml.extractOCRFromDocument(bitmap180, 180, "ML-180", ml_callback);
                }

                if(tagMasks270 != null) {
                    Bitmap bitmap270 = rotateBitmap(bitmap, 270.0f);
                    ml.extractOCRFromDocument(bitmap270, 270, "ML-270", ml_callback);
                }

                if(tagMasksKR != null) {
                    ml.extractOCRFromDocument(bitmap, 0, "ML-KR", ml_callback);
                }
            }
            break;
            // Blacks out the masked fields of the front image; a field without a bounding box
            // makes masking fail with InvalidMasking.
            case "UCCaptureMaskFront": {
                sendEvent("StateChange", newState);

                Bitmap bitmap = maskImage(results, maskedFields, WidgetSelphIDDocumentSide.DSFront);

                results.setFrontDocumentImage(bitmap);
                // The stored image is already replaced, even by null, before this check.
                if (bitmap == null) {
                    captureError = "InvalidMasking";
                    graph.sendMessage(getContext(), "Error//" + captureError);
                    return;
                }

                graph.sendMessage(getContext(), documentSide + "ImageDocumentMasked");
                
            }
            break;
            case "UCCaptureMaskBack": {
                sendEvent("StateChange", newState);

                Bitmap bitmap = maskImage(results, maskedFields, WidgetSelphIDDocumentSide.DSBack);

                results.setBackDocumentImage(bitmap);
                if (bitmap == null) {
                    captureError = "InvalidMasking";
                    graph.sendMessage(getContext(), "Error//" + captureError);
                    return;
                }

                graph.sendMessage(getContext(), documentSide + "ImageDocumentMasked");
            }
            break;
            // Encodes the front images in the background; tests skip the success delay.
            case "UCCaptureSuccessFront":
                sendEvent("StateChange", newState);
                tokenizeFrontImages();
                if (testing) {
                    graph.sendMessage(getContext(), "Timer");
                    return;
                }
                break;
            case "UCCaptureSuccessBack":
                sendEvent("StateChange", newState);
                tokenizeBackImages();
                if (testing) {
                    graph.sendMessage(getContext(), "Timer");
                    return;
                }
                break;
            // A failed side clears the captured document. Tests count it and move on. Otherwise
            // errors within five seconds of the first one send "Timer" at once so the retry starts
            // right away; after that the timestamp is cleared and the error view stays for its
            // timer.
            case "UCCaptureErrorFront":
            case "UCCaptureErrorBack":
                sendEvent("StateChange", newState);

                results.documentCaptured = null;
                if (testing) {
                    numTestsDone++;
                    Log.v("<SelphID>", "-------- TEST " + numTestsDone + "/" + numTests + " DONE --- ML --");
                    if (numTestsDone == numTests) {
                        graph.sendMessage(getContext(), "Timeout");
                    } else {
                        graph.sendMessage(getContext(), "Timer");
                    }
                    return;
                }
                if (lastErrorShownTime == 0) {
                    lastErrorShownTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - lastErrorShownTime < 5000) {
                    graph.sendMessage(getContext(), "Timer");
                    return;
                }

                lastErrorShownTime = 0;
            break;
            case "UCCaptureFinish":
                // Wizard mode stops after one side when no back side is modeled or supported for
                // the captured country, except for cards.
                if (wizardMode && results.documentCaptured != null) {
                    String documentCaptured = results.documentCaptured.split("/")[0];
                    if (scanType != WidgetSelphIDDocumentType.DTCreditCard &&
                            !isSideModeledForDocument(documentCaptured, "Back"))
                    {
                        wizardMode = false;
                    }
                }

                // Shown first if requested; otherwise the other side is captured in wizard mode,
                // with the recognizers that just succeeded excluded, or the capture ends.
                if (showAfterCapture) {
                    graph.sendMessage(getContext(), "CaptureShow");
                } else if (wizardMode && !oneSideCaptured) {
                        disallowedRecognizers = recognizersWithResult;
                        oneSideCaptured = true;
                        graph.sendMessage(getContext(), "CaptureOtherSide");
                } else {
                    graph.sendMessage(getContext(), "CaptureEnd");
                }
                return;
            // Each new side starts as a first attempt; tests skip the transition delay.
            case "UCCaptureOtherSideTransition":
                numCaptures = 0;
                if (testing) {
                    graph.sendMessage(getContext(), "Timer");
                    return;
                }
                break;
            case "UCShow":
                sendEvent("StateChange", newState);
                numCaptures = 0;

                if (testing) {
                    graph.sendMessage(getContext(), "Click//buttonAccept");
                    return;
                }
                break;
            // Leaving the show view goes to the other side on the same terms as UCCaptureFinish,
            // or ends.
            case "UCShowFinish":
                if (wizardMode && !oneSideCaptured) {
                    disallowedRecognizers = recognizersWithResult;
                    oneSideCaptured = true;
                    graph.sendMessage(getContext(), "CaptureOtherSide");
                } else {
                    graph.sendMessage(getContext(), "ShowEnd");
                }
                return;
            // A retry resets the side's status and images and the error timer.
            case "UCRetryCapture":
                resetCaptureStatus(documentSide);
                resetFullDocumentImage(documentSide, results);
                lastErrorShownTime = 0;
                break;
            case "UCTutorialSelector": {
                if (getConfiguration().getDocumentType() != WidgetSelphIDDocumentType.DTPassport)
                    this.graph.sendMessage(getContext(), "TutorialID");
                else
                    this.graph.sendMessage(getContext(), "TutorialPP");
                return;
            }
            // Remembers where the user was and how far the capture got before cancelling.
            case "UCCancelByUserPrev":
                results.lastActionBeforeClose = statePrev;
                results.captureProgress = captureProgress;
                break;
            case "UCFinishPrev":
                if (testing) {
                    graph.sendMessage(getContext(), "TokenizingFinished");
                    return;
                }
                break;
            // Ends the session: stops recording, the camera and video, and then prepares the
            // results. Keys are flattened, names inferred, top-level fields chosen, sides
            // cross-checked, metadata added and the OCR map encoded. Unless cancelled, images and
            // tokens go to persistent data before local copies are cleared and the listener is
            // told.
            case "UCCancelByUser":
            case "UCTimeout":
            case "UCFinish":
                sendEvent("StateChange", newState);

                stopRecording();
                ((Activity)getContext()).getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );

                if (state.equals("UCTimeout")) {
                    results.lastActionBeforeClose = statePrev;
                }
                results.captureProgress = captureProgress;
                
                if (camera != null && cameraPreviewing) {
                    cameraPreviewing = false;
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    Log.i("<SelphID>", "Camera stopped!");
                }

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                fphiSurface.release();

                stopExtracting();

                // Issuer from "<id>/iso" is added as INPUT data for both sides in wizard mode, or
                // for the current side only.
                if (documentID != null && documentVersion != null) {
                    if (results.documentCaptured == null || testing) {
                        results.documentCaptured = getDocumentCaptured(documentID, documentVersion);
                    }

                    String path = documentID + "/iso";
                    String issuer = DM.getDocumentNode(path, true);
                    if (issuer != null) {
                        if (wizardMode) {
                            results.ocrResults.put(results.documentCaptured + "/Front/INPUT/Issuer", issuer);
                            results.ocrResults.put(results.documentCaptured + "/Back/INPUT/Issuer", issuer);
                        } else {
                            results.ocrResults.put(results.documentCaptured + "/" + documentSide + "/INPUT/Issuer", issuer);
                        }
                    }

                    // Clean OCR output
                    HashMap<String, String> ocrResults_clean = new HashMap<>();
                    // Keys of the captured document lose their "id/version/" prefix. Example:
                    // "A/V1/Front/MRZ/DocumentNumber" becomes "Front/MRZ/DocumentNumber". Short
                    // keys are kept if not already present; five-part keys of another document
                    // become "side/source/field" only in wizard mode.
                    for (String key : results.ocrResults.keySet()) {
                        if (key.startsWith(results.documentCaptured)) {
                            ocrResults_clean.put(key.replace(results.documentCaptured + "/", ""), results.ocrResults.get(key));
                        } else {
                            String[] parts = key.split("/");
                            if (parts.length < 5) {
                                if(!ocrResults_clean.containsKey(key)){
                                        ocrResults_clean.put(key, results.ocrResults.get(key));
                                }
                            } else {
                                if (wizardMode) {
                                    ocrResults_clean.put(parts[2] + "/" + parts[3] + "/" + parts[4], results.ocrResults.get(key));
                                }
                            }
                        }
                    }

                    results.ocrResults = ocrResults_clean;
                    
                    if (results.documentCaptured != null) {
                        // "<id/version>/priority" gives the method order for saveIdDataFrom.
                        String agrupationTag = results.documentCaptured + "/priority";
                        String tagsCustomString = DM.getDocumentNode(agrupationTag, true);
                        if (tagsCustomString != null) {
                            tagsCustom = tagsCustomString.split(Pattern.quote(","));
                        }
                    }
                    
                }

                // Both maps are the same, so inferred names and chosen fields are written into the
                // results themselves.
                inferNamesFromFullName("Front", results.ocrResults, results.ocrResults);
                inferNamesFromFullName("Back", results.ocrResults, results.ocrResults);

                // Save ID data in persistent
                saveIdDataFrom(results.ocrResults, results.ocrResults);

                // Validate results
                validateResults(results);

                // Add metadata
                addMetadataToResults(results);

                // Tokenize OCR Results
                results.setTokenOCR(tokenizeOCRResults(results.ocrResults));
                
                // A license that is not valid, unless bypassed, empties the OCR map and removes
                // every image.
                if (tokenizer.getLicenseStatus() != 0 && !bypass) {
                    if (results.ocrResults != null){
                        results.ocrResults.clear();
                    }
                    results.ocrResults = null;
                    results.removeAllImages();
                }

                // A cancelled session does not overwrite persistent data.
                if(results != null && !state.equals("UCCancelByUser")) {
                    WidgetPersistentData.getInstance().setFrontDocumentImage(results.documentFrontImage);
                    WidgetPersistentData.getInstance().setBackDocumentImage(results.documentBackImage);
                    WidgetPersistentData.getInstance().setFaceImage(results.faceImage);
                    WidgetPersistentData.getInstance().setRawFrontDocumentImage(results.rawDocumentFrontImage);
                    WidgetPersistentData.getInstance().setRawBackDocumentImage(results.rawDocumentBackImage);
                    WidgetPersistentData.getInstance().setSignatureImage(results.signatureImage);
                    WidgetPersistentData.getInstance().setFingerprintImage(results.fingerprintImage);

                    WidgetPersistentData.getInstance().setTokenOCR(results.tokenOCR);
                    WidgetPersistentData.getInstance().setTokenFrontDocument(results.tokenFrontDocument);
                    WidgetPersistentData.getInstance().setTokenBackDocument(results.tokenBackDocument);
                    WidgetPersistentData.getInstance().setTokenFaceImage(results.tokenFaceImage);
                    WidgetPersistentData.getInstance().setTokenRawFrontDocument(results.tokenRawFrontDocument);
                    WidgetPersistentData.getInstance().setTokenRawBackDocument(results.tokenRawBackDocument);

                }

                if(results != null){
                    results.removeAllLocalImages();
                    results.removeAllTokens();
                }

                // Cleanup variables
                cleanup();

                if (listener != null) {
                    listener.onFinish();
                    listener = null;
                }
            break;
        }
        // Common tail: new layout, then the graph is told the state's work is done.
        requestLayout();

        if(graph != null) {
            graph.sendMessage(getContext(), "SetStatusFinished");
        }

        processing_new_state = false;
    }

    /**
     * Country is the part before '|' or '/' when the text splits into exactly two parts. Example:
     * "ABC|DEF" and "ABC/V1" both give "ABC"; "ABC" alone gives "".
     */
    private String getCountryFromSpecificData(String specificData) {
        String[] fields = specificData.split(Pattern.quote("|"));
        if(fields.length == 2) {
            return fields[0];
        }
        fields = specificData.split(Pattern.quote("/"));
        return (fields.length == 2) ? fields[0] : "";
    }

    /**
     * Returns a mutable copy of the side's image with a black box drawn over each masked field.
     * Boxes are normalized to the image size. Any masked field without a bounding box returns
     * null, which the caller reports as InvalidMasking.
     */
    private Bitmap maskImage(WidgetSelphIDResult result, HashMap<String, Integer> maskedFields, WidgetSelphIDDocumentSide side) {
        Bitmap documentImage;
        if(side == WidgetSelphIDDocumentSide.DSFront)
            documentImage = result.documentFrontImage.copy(Bitmap.Config.ARGB_8888, true);
        else
            documentImage = result.documentBackImage.copy(Bitmap.Config.ARGB_8888, true);

        Canvas documentCanvas = new Canvas(documentImage);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(toPixels(1));

        //Draw fields on the image
        Set<String> keysMaskedFields = maskedFields.keySet();
        for(String fieldKey : keysMaskedFields) {
            FPhiSelphIDOCRTextInfo ocrTextInfo = ocrResultsBB.get(fieldKey);
            if(ocrTextInfo == null)
                return null;
            RectF rectF = getMask(result.ocrResults.get(fieldKey), ocrTextInfo, maskedFields.get(fieldKey));
            if(rectF != null)
                documentCanvas.drawRect((int) (rectF.left * documentImage.getWidth()), (int) (rectF.top * documentImage.getHeight()),
                                        (int) (rectF.right * documentImage.getWidth()), (int) (rectF.bottom * documentImage.getHeight()), paint);
        }

        return documentImage;
    }

    /**
     * Returns the normalized box to black out. Integer.MAX_VALUE or a count covering the whole
     * text masks all of it; positive n masks the first n characters' share from the left; negative
     * n the last n from the right; 0 or a missing value masks nothing. Example: "12345678" with
     * width 0.4 and mode 4 gives right = left + 0.2.
     */
    private RectF getMask(String field, FPhiSelphIDOCRTextInfo fieldBB, Integer mode) {
        if(field == null)
            return null;
        RectF fieldBounds = new RectF(fieldBB.left, fieldBB.top, fieldBB.right, fieldBB.bottom);
        if(mode == Integer.MAX_VALUE)
            return fieldBounds;
        int characters = Math.abs(mode);
        int fieldLength = field.length();
        float fieldWidth = fieldBounds.width();

        if(characters >= fieldLength)
            return fieldBounds;

        if(mode > 0) {
            fieldBounds.right = fieldBounds.left + ((float) characters / (float) fieldLength) * fieldWidth;
            return fieldBounds;
        }
        else if(mode < 0) {
            fieldBounds.left = fieldBounds.right - ((float) characters / (float) fieldLength) * fieldWidth;
            return fieldBounds;
        }
        else
            return null;
    }

    /**
     * Log the configuration at session start, one line each.
     */
    private void logVersion() {
        Log.i("<SelphID>", "Widget version: " + WidgetSelphIDConfiguration.getWidgetVersion());
    }

    private void logDocumentType() {
        Log.i("<SelphID>", "DocumentType: " + getConfiguration().getDocumentType().toString());
    }

    private void logDocumentSide() {
        Log.i("<SelphID>", "DocumentSide: " + getConfiguration().getDocumentSide().toString() + " (WizardMode: " + getConfiguration().getWizardMode() + ")");
    }

    private void logScanMode() {
        Log.i("<SelphID>", "ScanMode: " + getConfiguration().getScanMode().toString());
    }

    private void logSpecificData() {
        Log.i("<SelphID>", "SpecificData: " + getConfiguration().getSpecificData());
    }

    /**
     * Records the error, releases everything through cleanup and finishes the widget; the listener
     * is notified only once.
     */
    void throwError(WidgetExceptionType type, String message) {
        this.lastWidgetError = new WidgetException(type, message);
        cleanup();
        if(listener != null) {
            listener.onFinish();
            listener = null;
        }
    }

    /**
     * Clears the pending bit of a finished ML pass; unknown tags throw.
     */
    private void setMLSuccessCaptureForTag(String tagML) {
        switch (tagML) {
            case "ML":
                MLSuccessCaptures = clearBit(0, MLSuccessCaptures);
                break;
            case "ML-270":
                MLSuccessCaptures = clearBit(3, MLSuccessCaptures);
                break;
            case "ML-180":
                MLSuccessCaptures = clearBit(2, MLSuccessCaptures);
                break;
            case "ML-90":
                MLSuccessCaptures = clearBit(1, MLSuccessCaptures);
                break;
            case "ML-KR":
                MLSuccessCaptures = clearBit(4, MLSuccessCaptures);
                break;
            default:
                throw new AssertionError(tagML + " is not a valid ML tag");
        }
    }
    private boolean isAllMLCapturesFinished() {
        return MLSuccessCaptures == 0;
    }
    /**
     * Sets the failed bit of an ML pass; the bit numbers match those used for pending passes.
     */
    private void setMLFailedCaptureForTag(String tagML) {
        switch (tagML) {
            case "ML":
                MLFailedCaptures = setBit(0, MLFailedCaptures);
                break;
            case "ML-270":
                MLFailedCaptures = setBit(3, MLFailedCaptures);
                break;
            case "ML-180":
                MLFailedCaptures = setBit(2, MLFailedCaptures);
                break;
            case "ML-90":
                MLFailedCaptures = setBit(1, MLFailedCaptures);
                break;
            case "ML-KR":
                MLFailedCaptures = setBit(4, MLFailedCaptures);
                break;
            default:
                throw new AssertionError(tagML + " is not a valid ML tag");
        }
    }

    private boolean isAnyMLCapturesFailed() {
        return MLFailedCaptures != 0;
    }

    /**
     * Only in auto or macro focus mode: puts a central focus area of ±200 in the camera's -1000 to
     * 1000 space and starts autofocus 50 ms later on the calling thread's looper. Cameras without
     * focus areas raise a "FeatureNotSupported" event instead.
     */
    private void cameraAutoFocus() {
        if(camera == null)
            return;

        Camera.Parameters cameraParameters;
        try {
            cameraParameters = camera.getParameters();
        } catch (RuntimeException e) {
            camera = null;
            return;
        }
        String focusMode = cameraParameters.getFocusMode();

        if (!(focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)))
            return;
        if(cameraParameters.getMaxNumFocusAreas() <= 0) {
            sendEvent("FeatureNotSupported", "Autofocus");
            Log.e("<SelphID>", "ERROR: Device does not support focus areas. Autofocus won't work.");
        }
        else {
            Log.d("<SelphID>", "Configuring Autofocus parameters...");
            usingFocusModeAuto = true;
            autoFocusFocused = false;
            Camera.Area centralArea = new Camera.Area(new Rect(-200, -200, 200, 200), 1000);
            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            focusAreas.add(centralArea);

            cameraParameters.setFocusAreas(focusAreas);
            camera.setParameters(cameraParameters);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                Log.d("<SelphID>", "Camera focused");
                                autoFocusFocused = true;
                            }
                        });
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }, 50);
        }
    }

    /**
     * Reads the "all_text" node of each instruction under the path on a background thread; the
     * values are discarded here.
     */
    void loadMLInstructions(final String path) {
        final ArrayList<?> instructions = DM.getDocumentNodes(path);
        if(instructions == null)
            return;
        // Preload the text node of every instruction in the background
        new Thread(new Runnable() {
            @Override
            public void run(){
                for (int i = 0; i < instructions.size(); i++) {
                    final String nodePath = path + "/#" + i + "/all_text";
                    DM.getDocumentNode(nodePath);
                }
            }
        }
        ).start();
    }

    //TextureView SurfaceTexture
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The texture callbacks only log.
        Log.e("FPhiWidget", "onSurfaceTextureAvailable");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e("FPhiWidget", "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.e("FPhiWidget", "onSurfaceTextureDestroyed");
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.e("FPhiWidget", "onSurfaceTextureUpdated");
    }

    /**
     * Converts an NV21 frame to a width by height RGBA allocation with the shared RenderScript
     * intrinsic. The input allocation is destroyed here; the output belongs to the caller.
     */
    public Allocation renderScriptNV21ToRGBA8888(Context context, int width, int height, byte[] nv21){
        if (renderScript == null) {
            renderScript = RenderScript.create(context);
            yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        }
        RenderScript rs = renderScript;

        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        in.copyFrom(nv21);

        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        in.destroy();
        return out;
    }

    /**
     * Builds the generic ID card runner. The front gets the face recognizer unless it succeeded
     * before; MRZ, PDF417 and barcode recognizers are added unless they already delivered; a full
     * document detector is added on the back or when the face recognizer is excluded. The
     * singleton runner is terminated and reinitialized with the new bundle.
     */
    public RecognizerRunner configureRecognizerRunnerForGenericID(String targetSubdocument, String disallowedRecs) {
        ArrayList<Recognizer> recList = new ArrayList<>();
        if(!disallowedRecs.contains("<DocumentFaceRecognizer>") && targetSubdocument.equals("Front")) {
            DocumentFaceRecognizer faceRecognizer = new DocumentFaceRecognizer();
            faceRecognizer.setReturnFullDocumentImage(true);
            faceRecognizer.setFullDocumentImageDpi(400);
            faceRecognizer.setReturnFaceImage(true);
            faceRecognizer.setFaceImageDpi(400);
            faceRecognizer.setDetectorType(DocumentFaceDetectorType.IDENTITY_CARD_TD1);
            recList.add(faceRecognizer);
        }
        if(!disallowedRecs.contains("<MrtdRecognizer>")) {
            MrtdRecognizer mrtdRecognizer = new MrtdRecognizer();
            mrtdRecognizer.setAllowUnparsedResults(true);
            mrtdRecognizer.setAllowUnverifiedResults(true);
            mrtdRecognizer.setReturnFullDocumentImage(true);
            mrtdRecognizer.setFullDocumentImageDpi(400);
            recList.add(mrtdRecognizer);
        }
        if(!disallowedRecs.contains("<Pdf417Recognizer>")) {
            Pdf417Recognizer pdf417Recognizer = new Pdf417Recognizer();
            pdf417Recognizer.setNullQuietZoneAllowed(true);
            pdf417Recognizer.setScanUncertain(false);
            pdf417Recognizer.setScanInverse(false);
            recList.add(pdf417Recognizer);
        }
        if(!disallowedRecs.contains("<BarcodeRecognizer>")) {
            BarcodeRecognizer barcodeRecognizer = new BarcodeRecognizer();
            barcodeRecognizer.setScanQrCode(true);
            barcodeRecognizer.setScanEan8(true);
            barcodeRecognizer.setScanEan13(true);
            barcodeRecognizer.setScanCode39(true);
            barcodeRecognizer.setScanCode128(true);
            barcodeRecognizer.setScanPdf417(false);
            recList.add(barcodeRecognizer);
        }
        if(disallowedRecs.contains("<DocumentFaceRecognizer>") || targetSubdocument.equals("Back"))
            recList.add(fullDocumentImageRecognizer("TD1"));
        RecognizerBundle recognizerBundle;
        if(recList.size() == 0)
            return null;
        else {
            recognizerBundle = new RecognizerBundle(recList.toArray(new Recognizer[recList.size()]));
            // Several recognizers may deliver on one frame, and frame quality estimation always
            // runs.
            recognizerBundle.setAllowMultipleScanResultsOnSingleImage(true);
            recognizerBundle.setFrameQualityEstimationMode(RecognizerBundle.FrameQualityEstimationMode.ALWAYS_ON);
        }

        this.recognizers = recList;
        this.recognizerBundle = recognizerBundle;

        RecognizerRunner recognizerRunner;
        try {
            recognizerRunner = RecognizerRunner.getSingletonInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throwError(WidgetExceptionType.UnexpectedCaptureError, e.getMessage());
            return null;
        }
        recognizerRunner.terminate();
        recognizerRunner.initialize(this.getContext(), recognizerBundle, new DirectApiErrorListener() {
                    @Override
                    public void onRecognizerError(Throwable throwable) {
                        Log.e("<SelphID>", "ERROR: Failed to initialize recognizer.");
                        throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
                    }
                });

        return recognizerRunner;
    }

    /**
     * Builds the generic passport runner with the face and MRZ recognizers; the side and the
     * excluded list do not change it.
     */
    public RecognizerRunner configureRecognizerRunnerForGenericPassport(String targetSubdocument, String disallowedRecs) {
        ArrayList<Recognizer> recList = new ArrayList<>();

        // Passports always use the face and MRTD recognizers with the passport detector, so
        // targetSubdocument and disallowedRecs are not consulted.
        DocumentFaceRecognizer faceRecognizer = new DocumentFaceRecognizer();
        faceRecognizer.setReturnFullDocumentImage(true);
        faceRecognizer.setFullDocumentImageDpi(400);
        faceRecognizer.setReturnFaceImage(true);
        faceRecognizer.setFaceImageDpi(400);
        faceRecognizer.setDetectorType(DocumentFaceDetectorType.PASSPORTS_AND_VISAS);
        recList.add(faceRecognizer);

        MrtdRecognizer mrtdRecognizer = new MrtdRecognizer();
        mrtdRecognizer.setAllowUnparsedResults(true);
        mrtdRecognizer.setAllowUnverifiedResults(true);
        mrtdRecognizer.setReturnFullDocumentImage(true);
        mrtdRecognizer.setFullDocumentImageDpi(400);
        recList.add(mrtdRecognizer);

        RecognizerBundle recognizerBundle;
        if(recList.size() == 0)
            return null;
        else {
            recognizerBundle = new RecognizerBundle(recList.toArray(new Recognizer[recList.size()]));
            recognizerBundle.setAllowMultipleScanResultsOnSingleImage(true);
            recognizerBundle.setFrameQualityEstimationMode(RecognizerBundle.FrameQualityEstimationMode.ALWAYS_ON);
        }

        this.recognizers = recList;
        this.recognizerBundle = recognizerBundle;

        RecognizerRunner recognizerRunner;
        try {
            recognizerRunner = RecognizerRunner.getSingletonInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throwError(WidgetExceptionType.UnexpectedCaptureError, e.getMessage());
            return null;
        }
        recognizerRunner.terminate();
        recognizerRunner.initialize(this.getContext(), recognizerBundle, new DirectApiErrorListener() {
            @Override
            public void onRecognizerError(Throwable throwable) {
                Log.e("<SelphID>", "ERROR: Failed to initialize recognizer.");
                throwError(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
            }
        });

        return recognizerRunner;
    }

    /**
     * Builds the runner for one configured document side. Each child node of "id/version/side"
     * names a recognizer: OCR, ML passes, MRZ, FACE, BARCODE or PDF417. Optional and rejector
     * flags are collected as tags, region crops and processors are stored per side, and the runner
     * is reinitialized. Returns null when no recognizer could be built.
     */
    public RecognizerRunner configureRecognizerRunner(String documentID, String documentVersion, String documentSide) {
        ArrayList<Recognizer> recognizers = new ArrayList<>();

        String documentSideKey = documentID + "/" + documentVersion + "/" + documentSide;
        String documentVersionKey = documentID + "/" + documentVersion;
        String documentTypeDocument = DM.getDocumentNode(documentVersionKey + "/type");

        // The document fields are set here, so processDocument uses this document until another is
        // configured.
        this.documentID = documentID;
        this.documentVersion = documentVersion;
        this.documentSide = documentSide;

        optionalRecognizers.put(documentSideKey, "");
        rejectorRecognizers.put(documentSideKey, "");

        ArrayList<String> recognizerNodes = DM.getDocumentNodes(documentSideKey);
        if (recognizerNodes != null) {
            for (String recognizerNode : recognizerNodes) {
                String nodeOptional = DM.getDocumentNode(documentSideKey + "/" + recognizerNode + "/optional", true);
                boolean optional = (nodeOptional != null && nodeOptional.equals("yes"));
                if (optional) {
                    String optionalRecognizersOnDocumentSide = optionalRecognizers.get(documentSideKey) + "<" + recognizerNode + ">";
                    optionalRecognizers.put(documentSideKey, optionalRecognizersOnDocumentSide);
                }
                String nodeRejector = DM.getDocumentNode(documentSideKey + "/" + recognizerNode + "/rejector", true);
                boolean rejector = (nodeRejector != null && nodeRejector.equals("yes"));
                if (rejector) {
                    String optionalRecognizersOnDocumentSide = rejectorRecognizers.get(documentSideKey) + "<" + recognizerNode + ">";
                    rejectorRecognizers.put(documentSideKey, optionalRecognizersOnDocumentSide);
                }

                try {
                    // An unknown node name throws an AssertionError; a missing native library only
                    // reports the recognizer as unsupported.
                    switch (recognizerNode) {

                        case "OCR": {
                            HashMap<String, ImageReturnProcessor> processors = new HashMap<>();
                            ArrayList<ProcessorGroup> classificationProcesorGroups = new ArrayList<>();
                            ArrayList<ProcessorGroup> nonClassificationProcesorGroups = new ArrayList<>();

                            ArrayList<String> fieldsOCR = DM.getDocumentNodes(documentSideKey + "/" + "OCR");
                            if (fieldsOCR != null) {
                                for (String fieldOCR : fieldsOCR) {
                                    String fieldOCRKey = documentSideKey + "/OCR/" + fieldOCR;
                                    String tag = DM.getDocumentNode(fieldOCRKey + "/tag");

                                    switch (tag) {
                                        case "field":
                                            throw new AssertionError("fields in OCR Recognizer not supported");

                                        case "region":
                                            // Regions are normalized x, y, w and h on the detected
                                            // document. A rotation node turns the processor key
                                            // into "Face/90" and similar, which processDocument
                                            // uses to rotate the face back.
                                            float x = Float.parseFloat(DM.getDocumentNode(fieldOCRKey + "/x"));
                                            float y = Float.parseFloat(DM.getDocumentNode(fieldOCRKey + "/y"));
                                            float w = Float.parseFloat(DM.getDocumentNode(fieldOCRKey + "/w"));
                                            float h = Float.parseFloat(DM.getDocumentNode(fieldOCRKey + "/h"));

                                            ImageReturnProcessor iOCR = new ImageReturnProcessor();

                                            String rotation = DM.getDocumentNode(fieldOCRKey + "/r", true);

                                            String processorsKeyName = fieldOCR + ((rotation != null) ? "/" + rotation : "");
                                            processors.put(processorsKeyName, iOCR);

                                            fieldOCR.equals("Face");
                                            classificationProcesorGroups
                                                    .add(new ProcessorGroup(
                                                                    new Rectangle(x,y,w,h),
                                                                    new DPIBasedDewarpPolicy(400),
                                                                    iOCR));
                                            break;

                                        default:
                                            Log.e("<SelphID>", "ERROR: Unrecognized TAG '" + tag + "'");
                                    }
                                }
                            }


                            imageProcessors = processors;
                            imageProcessorsDictionary.put(documentSideKey, processors);

                            TemplatingClass templatingClass = new TemplatingClass();
                            templatingClass.setClassificationProcessorGroups(classificationProcesorGroups.toArray(new ProcessorGroup[classificationProcesorGroups.size()]));
                            templatingClass.setNonClassificationProcessorGroups(nonClassificationProcesorGroups.toArray(new ProcessorGroup[nonClassificationProcesorGroups.size()]));

                            DocumentDetector documentDetector = null;
                            // "/type" selects the card detector; anything other than TD1 or TD2
                            // falls back to TD1 with an event.
                            switch (documentTypeDocument) {
                                case "TD1":
                                    documentDetector = new DocumentDetector(DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID1_CARD));
                                    break;
                                case "TD2":
                                    documentDetector = new DocumentDetector(DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID2_CARD));
                                    break;
                                default:
                                    sendEvent("AutoConfigure", "TD1");
                                    Log.e("<SelphID>", "ERROR: TypeDocument specification '" + documentTypeDocument + "' not handled (Using default)");
                                    documentDetector = new DocumentDetector(DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID1_CARD));
                                    break;
                            }

                            DetectorRecognizer detectorRecognizer = new DetectorRecognizer(documentDetector);
                            detectorRecognizer.setTemplatingClasses(templatingClass);
                            detectorRecognizer.setAllowFlippedRecognition(true);
                            recognizers.add(detectorRecognizer);
                            Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            break;
                        }

                        case "ML":
                        case "ML-90":
                        case "ML-180":
                        case "ML-270":
                        case "ML-KR": {
                            // ML nodes add no recognizer; they only preload instructions when ML
                            // is supported.
                            if (applyMachineLearningAfterCapture) {
                                loadMLInstructions(documentSideKey + "/" + recognizerNode);
                                Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            } else {
                                sendEvent("FeatureNotSupported", recognizerNode);
                                Log.w("<SelphID>", documentSideKey + "/" + recognizerNode + " NOT supported");
                            }
                            break;
                        }

                        case "MRZ": {
                            String allowSpecias = DM.getDocumentNode(documentSideKey + "/" + recognizerNode + "/allow_special_chars", true);
                            boolean allowSpeciasResult = (allowSpecias != null && allowSpecias.equals("true"));
                            MrtdRecognizer recognizer = new MrtdRecognizer();
                            recognizer.setAllowUnparsedResults(true);
                            recognizer.setAllowUnverifiedResults(true);
                            recognizer.setAllowSpecialCharacters(allowSpeciasResult);
                            recognizer.setReturnFullDocumentImage(true);
                            recognizer.setFullDocumentImageDpi(400);
                            recognizers.add(recognizer);

                            HashMap<String, RectF> sectionsMRZ = new HashMap<String, RectF>();

                            ArrayList<String> fieldsMRZ = DM.getDocumentNodes(documentSideKey + "/" + "MRZ");
                            if (fieldsMRZ != null) {
                                for (String fieldMRZ : fieldsMRZ) {
                                    String fieldMRZKey = documentSideKey + "/MRZ/" + fieldMRZ;

                                    String tag = DM.getDocumentNode(fieldMRZKey + "/tag");
                                    if (tag.equals("region")) {
                                        float x = Float.parseFloat(DM.getDocumentNode(fieldMRZKey + "/x"));
                                        float y = Float.parseFloat(DM.getDocumentNode(fieldMRZKey + "/y"));
                                        float w = Float.parseFloat(DM.getDocumentNode(fieldMRZKey + "/w"));
                                        float h = Float.parseFloat(DM.getDocumentNode(fieldMRZKey + "/h"));

                                        // Regions become RectF(x, y, x + w, y + h), still
                                        // normalized. Example: x 0.6, y 0.1, w 0.3, h 0.2 gives
                                        // (0.6, 0.1, 0.9, 0.3).
                                        sectionsMRZ.put(fieldMRZ, new RectF(x, y, x + w, y + h));
                                    }
                                }
                            }

                            imageCropsMRZ = sectionsMRZ;
                            imageCropsMRZDictionary.put(documentSideKey, sectionsMRZ);
                            Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            break;
                        }

                        case "FACE": {
                            DocumentFaceRecognizer recognizer = new DocumentFaceRecognizer();
                            recognizer.setReturnFullDocumentImage(true);
                            recognizer.setFullDocumentImageDpi(400);
                            recognizer.setReturnFaceImage(true);
                            recognizer.setFaceImageDpi(400);

                            switch (documentTypeDocument) {
                                case "TD1":
                                    recognizer.setDetectorType(DocumentFaceDetectorType.IDENTITY_CARD_TD1);
                                    break;
                                case "TD2":
                                    recognizer.setDetectorType(DocumentFaceDetectorType.IDENTITY_CARD_TD2);
                                    break;
                                default:
                                    sendEvent("AutoConfigure", "TD1");
                                    Log.e("<SelphID>", "ERROR: TypeDocument specification '" + documentTypeDocument + "' not handled (Using default)");
                                    recognizer.setDetectorType(DocumentFaceDetectorType.IDENTITY_CARD_TD1);
                                    break;
                            }

                            recognizers.add(recognizer);

                            HashMap<String, RectF> sectionsFACE = new HashMap<String, RectF>();

                            ArrayList<String> fieldsFACE = DM.getDocumentNodes(documentSideKey + "/" + "FACE");
                            if (fieldsFACE != null) {
                                for (String fieldFACE : fieldsFACE) {
                                    String fieldFACEKey = documentSideKey + "/FACE/" + fieldFACE;

                                    String tag = DM.getDocumentNode(fieldFACEKey + "/tag");
                                    if (tag.equals("region")) {
                                        float x = Float.parseFloat(DM.getDocumentNode(fieldFACEKey + "/x"));
                                        float y = Float.parseFloat(DM.getDocumentNode(fieldFACEKey + "/y"));
                                        float w = Float.parseFloat(DM.getDocumentNode(fieldFACEKey + "/w"));
                                        float h = Float.parseFloat(DM.getDocumentNode(fieldFACEKey + "/h"));

                                        sectionsFACE.put(fieldFACE, new RectF(x, y, x + w, y + h));
                                    }
                                }
                            }

                            imageCropsFACE = sectionsFACE;
                            imageCropsFACEDictionary.put(documentSideKey, sectionsFACE);
                            Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            break;
                        }

                        case "BARCODE": {
                            String types = DM.getDocumentNode(documentSideKey + "/" + recognizerNode + "/types", true);

                            // Without a types list every listed barcode type is scanned; PDF417
                            // has its own recognizer.
                            if (types == null) {
                                types = "QRCODE,EAN8,EAN13,CODE39,CODE128";
                            }

                            BarcodeRecognizer recognizer = new BarcodeRecognizer();
                            recognizer.setScanQrCode(types.contains("QRCODE"));
                            recognizer.setScanEan8(types.contains("EAN8"));
                            recognizer.setScanEan13(types.contains("EAN13"));
                            recognizer.setScanCode39(types.contains("CODE39"));
                            recognizer.setScanCode128(types.contains("CODE128"));
                            recognizer.setScanPdf417(false);
                            recognizers.add(recognizer);
                            Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            break;
                        }

                        case "PDF417": {
                            Pdf417Recognizer recognizer = new Pdf417Recognizer();
                            recognizer.setNullQuietZoneAllowed(true);
                            recognizer.setScanUncertain(false);
                            recognizer.setScanInverse(false);
                            recognizers.add(recognizer);
                            Log.i("<SelphID>", documentSideKey + "/" + recognizerNode + " configured" + ((optional) ? " <optional>" : "") + ((rejector) ? " <rejector>" : ""));
                            break;
                        }

                        default:
                            Log.e("<SelphID>", documentSideKey + "/" + recognizerNode + " NOT IMPLEMENTED");
                            throw new AssertionError();
                    }
                } catch (UnsatisfiedLinkError e) {
                    sendEvent("FeatureNotSupported", recognizerNode);
                    Log.w("<SelphID>", documentSideKey + "/" + recognizerNode + " NOT supported");
                }
            }
        }

        if (recognizers.size() == 0) {
            return null;
        }

        RecognizerBundle recognizerBundle = new RecognizerBundle(recognizers.toArray(new Recognizer[recognizers.size()]));
        recognizerBundle.setAllowMultipleScanResultsOnSingleImage(true);
        recognizerBundle.setFrameQualityEstimationMode(RecognizerBundle.FrameQualityEstimationMode.ALWAYS_ON);

        this.recognizers = recognizers;
        this.recognizerBundle = recognizerBundle;

        // The dictionaries exist once UCNothing has run; they are created here for any earlier
        // call.
        if (recognizersDictionary == null) {
            recognizersDictionary = new HashMap<>();
        }

        if (recognizerBundleDictionary == null) {
            recognizerBundleDictionary = new HashMap<>();
        }

        recognizersDictionary.put(documentSideKey, recognizers);
        recognizerBundleDictionary.put(documentSideKey, recognizerBundle);

        RecognizerRunner recognizerRunner;
        try {
            recognizerRunner = RecognizerRunner.getSingletonInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throwError(WidgetExceptionType.UnexpectedCaptureError, e.getMessage());
            return null;
        }

        recognizerRunner.terminate();
        recognizerRunner.initialize(getContext(), recognizerBundle, new DirectApiErrorListener() {
            @Override
            public void onRecognizerError(Throwable t) {
                Log.e("<SelphID>", "ERROR: Failed to initialize recognizer.");
                throwError(WidgetExceptionType.UnexpectedCaptureError, t.getMessage());
            }
        });

        return recognizerRunner;
    }

    /**
     * Builds the search-mode runners keyed "country/document/side". Cards get none. A blacklist of
     * "<ALL>" with a two-letter whitelist builds one preset runner for that country and stores it
     * for the back side. Otherwise each modeled document passing both lists gets its own runner.
     */
    private HashMap<String,RecognizerRunner> configureAllRecognizerRunners(String type, String side, String docsWhitelist, String docsBlacklist) {
        HashMap<String,RecognizerRunner> runners = new HashMap<>();
        if (scanType == WidgetSelphIDDocumentType.DTCreditCard) return runners;

        String presetType = getPresetType(scanType);

        // With everything blacklisted, a two-letter whitelist selects the country of the preset recognizer
        boolean blacklistAll;
        String presetCountry;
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
            runners.put(presetCountry + "/Preset" + presetType + "/" + side, presetRunner);
            WidgetPersistentData.getInstance().setFrontBlinkIdRecognizerRunners(runners);
            WidgetPersistentData.getInstance().setFrontBlinkIdRecognizerBundles(recognizerBundleDictionary);
            WidgetPersistentData.getInstance().setFrontBlinkIdRecognizersDictionary(recognizersDictionary);
            return runners;
        }

        // Otherwise configure one runner per modeled document that passes the white and black lists
        ArrayList<String> countries = DM.getDocumentNodes("");
        // Example: whitelist "AAA" and blacklist "" keep only keys containing "AAA"; both empty
        // keep every document.
        if (countries != null) {
            for (String country : countries) {
                ArrayList<String> documents = DM.getDocumentNodes(country);
                if (documents != null) {
                    for (String document : documents) {
                        // Preset entries are handled above, not as modeled documents.
                        if (document.startsWith("Preset")) continue;
                        String key = country + "/" + document;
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
     * Two-letter codes used in preset keys and by views.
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
     * A side counts as modeled when any document of the country tags it, or when the country is
     * supported for that side by the preset recognizer.
     */
    boolean isSideModeledForDocument(String idCountry,String side) {
        // A document of the country with a tag for this side counts as modeled
        ArrayList<String> docsDefTDs = DM.getDocumentNodes(idCountry, true);
        if (docsDefTDs != null) {
            for (String id : docsDefTDs) {
                String key = idCountry + "/" + id + "/" + side;
                String tag = DM.getDocumentNode(key + "/tag", true);
                if (tag != null) return true;
            }
        }

        return isCountrySupportedByBlinkId(idCountry,side);
    }

    /**
     * True when any document of the country has an "ML" node on that side.
     */
    boolean isCountrySupportedByWidgetAndHasML(String idCountry, String side) {
        // Looks for an ML tag on this side of any document of the country
        ArrayList<String> docsDefTDs=DM.getDocumentNodes(idCountry,true);
        if(docsDefTDs!=null) {
            for (String id : docsDefTDs) {
                String key = idCountry + "/" + id + "/" + side;
                String tag = DM.getDocumentNode(key+"/ML/tag",true);
                if (tag != null) return true;
            }
        }
        return false;
    }

    /**
     * Both lists are plain strings checked with contains, so the country code is matched as a
     * substring. A side-specific exception list replaces the general one, and a missing supported
     * list is treated as broken configuration.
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
     * Accepts a classified document only when its two-letter country equals idCountry and its
     * mapped type equals docType.
     */
    private boolean isValidScannedDocument(String idCountry, WidgetSelphIDDocumentType docType, ClassInfo info)
    {
        if (info.isEmpty()) {
            return false;
        }
        String country = info.getIsoAlpha2CountryCode();
        WidgetSelphIDDocumentType type = getDocumentTypeFromMBType(info.getType());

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
     * Groups the recognizer's document types into the widget's types; anything not listed counts
     * as custom.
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
     * Builds the preset runner for one country. Countries with their own ML models skip it when ML
     * is supported, and unsupported countries return null. The front creates a recognizer limited
     * to the country and type and files it under both side keys; the back reuses the front runner
     * kept in persistent data.
     */
    private  RecognizerRunner configureBlinkIdCombinedRecognizerRunner(final String idCountry, String side,  String docPresetType){

        if((idCountry==null) || (idCountry.equals("")) ) return null;

        String keyF=idCountry + "/Preset"+docPresetType+"/Front";
        String keyB=idCountry + "/Preset"+docPresetType+"/Back";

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
                r.setFaceImageDpi(400);
                r.setReturnFullDocumentImage(true);
                r.setFullDocumentImageDpi(400);
                r.setAllowBlurFilter(true);
                r.setAllowUnverifiedMrzResults(true);
                r.setAllowUnparsedMrzResults(true);
                r.setAnonymizationMode(AnonymizationMode.None);
                // The class filter keeps the recognizer from returning documents of other
                // countries or types.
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

            return recognizerRunner;

        }else{
            // The back has no runner of its own; without a stored front runner it returns null.
            this.recognizerRunners=WidgetPersistentData.getInstance().getFrontBlinkIdRecognizerRunners();
            this.recognizerBundleDictionary=WidgetPersistentData.getInstance().getFrontBlinkIdRecognizerBundles();
            this.recognizersDictionary=WidgetPersistentData.getInstance().getFrontBlinkIdRecognizersDictionary();

            if(this.recognizerRunners!=null && this.recognizerBundleDictionary!=null && this.recognizersDictionary!=null)
            if ((this.recognizerRunner = this.recognizerRunners.get(keyF)) != null) {
                Log.v("<SelphID>", "Retrieving front's recognizer for back analysis");
                return this.recognizerRunner;
            }

            if(this.recognizerRunners!=null)
            if ((this.recognizerRunner = this.recognizerRunners.get(keyF)) != null) {
                Log.v("<SelphID>", "Retrieving front's recognizer for back analysis." + (this.recognizerBundleDictionary == null ? " recognizerBundleDictionary is null." : "") + (this.recognizersDictionary==null ? " recognizersDictionary is null." : ""));
                return this.recognizerRunner;
            }
        }

        return null;
    }

    /**
     * Builds the card runner under "ALL/PresetCc/..." keys. The front creates and registers it for
     * both sides; the back returns the stored front runner, so card recognition carries across
     * sides.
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

            if(this.recognizerRunners==null) this.recognizerRunners=new HashMap<>();
            this.recognizerRunners.put(keyF,recognizerRunner);
            this.recognizerRunners.put(keyB,recognizerRunner);

            return recognizerRunner;

        }else{
            if(this.recognizerRunners==null) return null;


            if ((this.recognizerRunner = this.recognizerRunners.get(keyF)) != null) {
                return this.recognizerRunner;
            }

        }

        return null;
    }

    /**
     * Builds a detector that returns the whole detected document as the "FullDocument" image at
     * 400 DPI. It replaces imageProcessors, so only that processor remains for the current side.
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


        document = new ProcessorGroup(new Rectangle(0f, 0f, 1f, 1f), new DPIBasedDewarpPolicy(400), iproc);
        cgroups.add(document);



        TemplatingClass templ;

        templ = new TemplatingClass();

        templ.setClassificationProcessorGroups(cgroups.toArray(new ProcessorGroup[cgroups.size()]));
        templ.setNonClassificationProcessorGroups(urgroups.toArray(new ProcessorGroup[urgroups.size()]));

        DocumentSpecification documentSpecification;
        int opt = -1;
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
                sendEvent("AutoConfigure","TD1");
                Log.e("<SelphID>","ERROR: TypeDocument specification '" + typeDocument + "' not handled (Using default)");
                documentSpecification = DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID1_CARD);
                detector = new DocumentDetector(documentSpecification);
                break;
        }


        DetectorRecognizer detrec = new DetectorRecognizer(detector);
        detrec.setTemplatingClasses(templ);
        detrec.setAllowFlippedRecognition(true);

        return detrec;
    }



    /**
     * Splits an ML full name into parts when neither part was read. Upper-case words are taken as
     * the last name and the rest, from a capitalized word on, as the first name, upper-cased.
     * Example: "AAA BBB Ccc Ddd" gives last "AAA BBB", first "CCC DDD" and full "CCC DDD AAA BBB".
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
            String firstname=m.group(2).toUpperCase();

            outResults.put(prefixName + "LastName", lastname);
            outResults.put(prefixName + "FirstName", firstname);
            outResults.put(prefixName + "FullName", firstname+" " + lastname);

        }
    }




    /**
     * Copies every value with sanitizing, then fills top-level keys such as "DocumentNumber" with
     * the first value found, trying methods in priority order and Back before Front. FirstName and
     * LastName may swap the MRZ and ML order when the MRZ name looks less complete.
     */
    private void saveIdDataFrom(HashMap<String, String> ocrResults, HashMap<String, String> ocrResultsDst) {


        String[] tags = new String[]{
                "Issuer", "DocumentNumber", "DateOfIssue", "DateOfExpiry",
                "FirstName", "LastName", "FullName",
                "Gender", "DateOfBirth", "PlaceOfBirth",
                "Nationality", "Address", "NfcKey",
        };

        String[] methodsResults = new String[]{"PDF417", "BARCODE", "MRZ", "ML", "OCR", "INPUT"};
        String[] sidesResults = new String[]{"Back", "Front"};

        if (ocrResults == null || ocrResults.size() == 0)
            return;

        for(String key : ocrResults.keySet()) {
            ocrResultsDst.put(key, sanitizeValue(ocrResults.get(key)));
        }

        // A configured priority list replaces the default order.
        if (tagsCustom != null)
            methodsResults = tagsCustom;

        // Copia las Ñ y Ü del nombre MRZ al nombre PDF417 cuando es la misma palabra.
        substituteSpecialCharsFromMRZToPDF("FirstName", ocrResults, ocrResultsDst);
        substituteSpecialCharsFromMRZToPDF("LastName", ocrResults, ocrResultsDst);

        // Only the first of ML or MRZ in the list gets a position; the other stays at MAX_VALUE.
        int positionMRZ = Integer.MAX_VALUE;
        int positionML = Integer.MAX_VALUE;
        for (int methodIndex = 0; methodIndex < methodsResults.length; methodIndex++) {
            String method = methodsResults[methodIndex];

            if (method.equals("ML")) {
                positionML = methodIndex;
                break;
            }


            if (method.equals("MRZ")) {
                positionMRZ = methodIndex;
                break;
            }
        }


        for(int i = 0; i < tags.length; i++) {
            String tag = tags[i];
            boolean found = false;

            boolean swapNamesMRZAndML = false;
            for(String method : methodsResults) {
                // The swap is only considered when MRZ comes before ML. It happens when the MRZ
                // text's second-to-last character is not '<', or when the ML name is longer.
                // Example: MRZ "ANA" and ML "ANA MARIA" make ML be tried in MRZ's place.
                if (positionMRZ < positionML) {
                    if ((tag.equals("FirstName") || tag.equals("LastName")) && ((method.equals("ML") || method.equals("MRZ")))) {
                        String mrzText = ocrResults.get("Front/MRZ/MrzText");
                        if (mrzText == null)
                            mrzText = ocrResults.get("Back/MRZ/MrzText");
                        if (mrzText != null) {
                            if (mrzText.charAt(mrzText.length()-2) != '<')
                                swapNamesMRZAndML = true;
                        }

                        String nameMRZ = ocrResults.get("Front/MRZ/" + tag);
                        if (nameMRZ == null)
                            nameMRZ = ocrResults.get("Back/MRZ/" + tag);

                        String nameML = ocrResults.get("Front/ML/" + tag);
                        if (nameML == null)
                            nameML = ocrResults.get("Back/ML/" + tag);

                        if (nameMRZ != null && nameML != null) {
                            if (nameML.length() > nameMRZ.length())
                                swapNamesMRZAndML = true;
                        }

                    }
                }

                if (swapNamesMRZAndML) {
                    if (method.equals("ML")) {
                        method = "MRZ";
                    }
                    else if (method.equals("MRZ")) {
                        method = "ML";
                    }
                }

                // Back is tried before Front for every method.
                for (String side : sidesResults) {
                    String result = ocrResults.get(side + "/" + method + "/" + tag);
                    if (result != null) {
                        ocrResultsDst.put(tag, result);
                        found = true;
                        break;
                    }
                }

                if (found)
                    break;
            }
        }
    }

    /**
     * Replaces one specific non-ASCII character with 'O' and '$' with 'S'; null passes through.
     */
    private String sanitizeValue(String value) {
        if (value == null)
            return null;

        String valueSanitized = value.replace("\u1ed8", "O");
        valueSanitized = valueSanitized.replace("$", "S");
        return valueSanitized;
    }

    /**
     * Restores Ñ and Ü in a PDF417 name from the MRZ name when the words match. Each PDF417 word
     * is tried against each MRZ word, and the rewritten name goes back to the side where the
     * PDF417 name was found, Front first.
     */
    private void substituteSpecialCharsFromMRZToPDF(String tag, HashMap<String, String> ocrResults,  HashMap<String, String> ocrResultsDst) {
        String side = "Front";
        String nameMRZ = ocrResults.get("Front/MRZ/" + tag);
        if (nameMRZ == null)
            nameMRZ = ocrResults.get("Back/MRZ/" + tag);

        String namePDF417 = ocrResults.get("Front/PDF417/" + tag);
        if (namePDF417 == null) {
            side = "Back";
            namePDF417 = ocrResults.get("Back/PDF417/" + tag);
        }


        if (nameMRZ == null || namePDF417 == null)
            return;

        if (!nameMRZ.contains("Ñ") && !nameMRZ.contains("Ü"))
            return;

        String[] words = nameMRZ.split(Pattern.quote(" "));
        String[] wordsSubstituted = namePDF417.split(Pattern.quote(" "));

        String namePDF417Mod = "";
        for(String wordPDF417 : wordsSubstituted) {
            String wordPDF417Mod = wordPDF417;

            for (String wordMRZ : words) {
                // The first MRZ word that changes this word wins; unmatched words stay as they
                // were.
                wordPDF417Mod = substituteSpecialCharactersIfSameWord(wordMRZ, wordPDF417);

                if (!wordPDF417Mod.equals(wordPDF417))
                    break;
            }

            namePDF417Mod += (" " + wordPDF417Mod);

        }

        ocrResultsDst.put(side + "/PDF417/" + tag, namePDF417Mod.trim());

    }

    /**
     * Puts Ñ or Ü into the PDF417 word at the same index as in the MRZ word, replacing N or U
     * (keeping case) or inserting before another letter. The change is kept only if the words then
     * match ignoring case. Example: MRZ "AÑO" and PDF417 "ANO" give "AÑO".
     */
    private String substituteSpecialCharactersIfSameWord(String wordMRZ, String wordPD417) {

        String wordPDF417Mod;

        wordPDF417Mod = wordPD417;

        int indexSpecialChar = wordMRZ.indexOf("Ñ");
        if (indexSpecialChar != -1) {
            String part1 = indexSpecialChar < wordPDF417Mod.length() ? wordPDF417Mod.substring(0, indexSpecialChar) : wordPDF417Mod;

            String specialChar = indexSpecialChar + 1 < wordPDF417Mod.length() ? wordPDF417Mod.substring(indexSpecialChar, indexSpecialChar + 1) : "";
            String part3 = indexSpecialChar + 1 < wordPDF417Mod.length() ? wordPDF417Mod.substring(indexSpecialChar + 1) : "";

            if (specialChar.equals("N"))
                specialChar = "Ñ";
            else if (specialChar.equals("n"))
                specialChar = "ñ";
            else
                specialChar = "Ñ" + specialChar;

            wordPDF417Mod = part1 + specialChar + part3;
        }

        indexSpecialChar = wordMRZ.indexOf("Ü");
        if (indexSpecialChar != -1) {
            String part1 = indexSpecialChar < wordPDF417Mod.length() ? wordPDF417Mod.substring(0, indexSpecialChar) : wordPDF417Mod;
            String specialChar = indexSpecialChar + 1 < wordPDF417Mod.length() ? wordPDF417Mod.substring(indexSpecialChar, indexSpecialChar + 1) : "";
            String part3 = indexSpecialChar + 1 < wordPDF417Mod.length() ? wordPDF417Mod.substring(indexSpecialChar + 1) : "";

            if (specialChar.equals("U"))
                specialChar = "Ü";
            else if (specialChar.equals("u"))
                specialChar = "ü";
            else
                specialChar = "Ü" + specialChar;

            wordPDF417Mod = part1 + specialChar + part3;
        }

        if (!wordMRZ.toLowerCase().equals(wordPDF417Mod.toLowerCase()))
            wordPDF417Mod = wordPD417;

        return wordPDF417Mod;
    }



    /**
     * Starts encoding preview frames into the configured file, except in tests, when already
     * recording or after an earlier failure.
     */
    public void startRecording() {

        if (testing)
            return;

        if (isRecording)
            return;

        if (recordingFailed) // Si falló una vez ya no se intenta más.
            return;

        String videoFilename = getConfiguration().getVideoFilename();
        if (initCodec(videoFilename)) {
            isRecording = true;
            recordStartedAt = System.nanoTime();

            sendEvent("Recording", "Start");
        }
    }

    /**
     * Sends end-of-stream through encode so the last frames are written, then frees the codec and
     * muxer.
     */
    public void stopRecording() {

        if (!isRecording)
            return;

        isRecording = false;

        encode((byte[]) null);
        cleanupMediaCodec();
        cleanupMediaMuxer();

        sendEvent("Recording", "Stop");
    }

    /**
     * Stops the codec only if it started, then releases it.
     */
    private void cleanupMediaCodec() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;

        if (mediaCodec != null) {
            if (codecStarted)
                mediaCodec.stop();

            mediaCodec.release();
            mediaCodec = null;
        }
    }

    /**
     * Stops the muxer only if it started, then releases it.
     */
    private void cleanupMediaMuxer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;

        if (mediaMuxer != null) {
            if (muxerStarted)
                mediaMuxer.stop();

            mediaMuxer.release();
            mediaMuxer = null;
        }
    }

    /**
     * Creates an H.264 encoder at the preview size and an MP4 muxer for the file. Any failure
     * frees what was made, raises a "RecordingError" or "FeatureNotSupported" event and sets
     * recordingFailed so no later attempt is made.
     */
    private boolean initCodec(String filename) {

        if (filename == null)
            return false;

        if (mPreviewSize == null)
            return false;


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sendEvent("FeatureNotSupported", "Recording");
            recordingFailed = true;
            return false;
        }

        codecStarted = false;

        try {
            mediaCodec = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException e) {
            e.printStackTrace();
            cleanupMediaCodec();
            sendEvent("RecordingError", "MediaCodec not created");
            recordingFailed = true;
            return false;
        }

        // Bitrate is width times height times 15. Example: 1920x1080 gives 31,104,000 bits per
        // second at 15 fps with a key frame every 5 seconds.
        int bitrate = mPreviewSize.width * mPreviewSize.height * 15;

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", mPreviewSize.width, mPreviewSize.height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        try {
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            e.printStackTrace();
            cleanupMediaCodec();
            sendEvent("RecordingError", "MediaCodec not configured properly");
            recordingFailed = true;
            return false;
        }


        try {
            mediaCodec.start();
            codecStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
            cleanupMediaCodec();
            sendEvent("RecordingError", "MediaCodec unable to start");
            recordingFailed = true;
            return false;
        }

        bufferInfo = new MediaCodec.BufferInfo();

        try {
            mediaMuxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            sendEvent("RecordingFile", filename);
        } catch (FileNotFoundException exc) {
            exc.printStackTrace();
            cleanupMediaCodec();
            cleanupMediaMuxer();
            sendEvent("RecordingError", "InvalidFilename");
            recordingFailed = true;
            return false;
        }  catch (Exception ex) {
            ex.printStackTrace();
            cleanupMediaCodec();
            cleanupMediaMuxer();
            sendEvent("RecordingError", "MediaMuxer not created");
            recordingFailed = true;
            return false;

        }

        // The track is added only when the encoder reports its output format.
        trackIndex = -1;
        muxerStarted = false;



        return true;
    }

    /**
     * Feeds one NV21 frame, or end-of-stream for null, and drains ready output into the muxer. It
     * is synchronized because the camera thread and stopRecording both call it. A frame is dropped
     * when no input buffer is free right away.
     */
    private synchronized void encode(byte[] data) {

        if (mediaCodec == null)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;

        boolean endOfStream = data == null;

        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            // Timestamps run from recordStartedAt, so the video's clock starts at zero.
            long presentationTimeUs = (System.nanoTime() - recordStartedAt) / 1000 ;

            ((Buffer) inputBuffer).clear();
            if (!endOfStream) {
                // The Y plane is 4/6 of a 4:2:0 frame and chroma is 2/6. Example: 640x480 has
                // 460800 bytes, so lumaLength = 307200 and dataLength = 76800, giving 153600 chroma
                // bytes.
                int lumaLength = data.length * 4 / 6 ;
                int dataLength = data.length / 6;

                // Plano Y y, a continuación, el plano de croma desplazado un byte
                inputBuffer.put(data, 0, lumaLength);

                // Example: chroma bytes V0 U0 V1 U1 enter as U0 V0 U0 V1 U1, so each pair is read
                // one byte later in U-first order.
                inputBuffer.put(data, lumaLength + 1, 1);
                inputBuffer.put(data, lumaLength, dataLength * 2 - 1);

                mediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, presentationTimeUs, 0);
            }
            else {
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }

            // Output is drained without waiting; at end-of-stream the loop keeps polling until the
            // end flag comes out.
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            do {
                if (outputBufferIndex >= 0) {

                    // Output before the muxer starts is released without being written.
                    if (muxerStarted) {
                        ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                        byte[] outData = new byte[bufferInfo.size];
                        outputBuffer.get(outData);

                        if (bufferInfo.size != 0)
                            mediaMuxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);

                    }

                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
                else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = mediaCodec.getOutputBuffers();
                }
                else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The format change arrives before the first encoded frame; it starts the
                    // muxer with the camera rotation as orientation hint.
                    MediaFormat outputFormat = mediaCodec.getOutputFormat();
                    trackIndex = mediaMuxer.addTrack(outputFormat);
                    mediaMuxer.setOrientationHint(90 * rotationCamera);
                    mediaMuxer.start();
                    muxerStarted = true;
                }

                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                outputBuffers = mediaCodec.getOutputBuffers();

            } while (outputBufferIndex >= 0 || endOfStream);
        }


    }

    /**
     * Normalizes the edit distance to the longer string's length, or to the comparison length
     * without its trailing '#'. Example: "12345678" against "12345679" gives 1 / 8 = 0.125.
     */
    private float levenshteinDistance01(String originalString, String comparisonString) {

        float distance = levenshteinDistance(originalString, comparisonString);
        int maxlen;

        if (comparisonString.endsWith("#"))
            maxlen = comparisonString.length() - 1;
        else
            maxlen = Math.max(originalString.length(), comparisonString.length());
        return distance / maxlen;
    }

    /**
     * Weighted edit distance: insertions and deletions cost 1, substitutions cost per pair. A
     * trailing '#' on the comparison string compares only a prefix of that length. An empty side
     * returns Integer.MAX_VALUE so it never matches.
     */
    private float levenshteinDistance(String originalString, String comparisonString) {

        if (comparisonString.endsWith("#")) {
            comparisonString = comparisonString.substring(0, comparisonString.length() - 1);
            if (originalString.length() > comparisonString.length())
                originalString = originalString.substring(0, comparisonString.length());
        }

        // Con una cadena vacía la distancia es máxima
        if (originalString.length() == 0 || comparisonString.length() == 0)
            return (float) Integer.MAX_VALUE;

        // One flat table with row stride originalString.length() + 1; cell i + j * stride holds
        // the cost of the first i and j characters.
        float[] distance = new float[(originalString.length() + 1) * (comparisonString.length() + 1)];

        for (int i = 0; i <= originalString.length(); i++)
            distance[i] = i;

        for (int j = 0; j <= comparisonString.length(); j++)
            distance[0 + j * (originalString.length() + 1)] = j;

        for (int i = 1; i <= originalString.length(); i++)
            for (int j = 1; j <= comparisonString.length(); j++)
                distance[i + j * (originalString.length() + 1)] = Math.min(Math.min(
                                distance[i - 1 + j * (originalString.length() + 1)] + 1f,
                                distance[i + (j - 1) * (originalString.length() + 1)] + 1f),
                        distance[i - 1 + (j - 1) * (originalString.length() + 1)] + costOfSubstitution(originalString.charAt(i - 1), comparisonString.charAt(j - 1)));

        return distance[distance.length - 1];
    }

    /**
     * Equal characters and the wildcards '@' and '#' cost 0; a listed pair costs its table value,
     * and any other pair costs 1.
     */
    private float costOfSubstitution(char a, char b) {

        if (a == b)
            return 0;

        if (a == '@' || b == '@' || a == '#' || b == '#')
            return 0;

        if (substitutionCosts != null) {
            // Pairs are ordered, so "O0" and "0O" are separate keys; the tables store both orders.
            String chars = "" + a + b;
            Float cost = substitutionCosts.get(chars);

            return cost != null ? cost : 1;
        }

        return 1;
    }

    /**
     * Fills the pair costs. Characters within a confusable set cost 0.1 to swap, characters within
     * an accent set 0.01, and a later table overwrites an earlier value for the same pair. Country
     * "KR" adds two more tables at 0.1 and 0.02.
     */
    private void initializeSubstitutionCosts(String language) {
        long startTime = System.currentTimeMillis();

        substitutionCosts = new HashMap<String, Float>();

        // Characters within one set are easily confused; every ordered pair of
        // distinct characters of a set gets the set's substitution cost.
        String[] confusableSets = {
                "0Oo\u00dc\u00db\u00fc\u00fb",
                "1lIij|",
                "2Zz",
                "3B8",
                "4A",
                "5Ss",
                "6\u00f3\u00d3b",
                "7/IZ",
                "8BX",
                "9q",
                "aO",
                "bB",
                "cC",
                "d\u00d3",
                "eC",
                "fI",
                "gO",
                "hH",
                "iI",
                "jI",
                "kK",
                "lI",
                "mM",
                "nN",
                "oO",
                "pP",
                "qQ",
                "rT",
                "sS",
                "tT",
                "uU",
                "vV",
                "wW",
                "xX",
                "yY",
                "zZ",
                "\u00e1G",
                "\u00e9E",
                "\u00edI",
                "\u00f3G",
                "\u00faO",
                "\u00cdl",
                "AR",
                "\u00b0\u00aa",
                "\u00ba\u00aa"
        };

        // Every ordered pair of distinct characters in a set gets the cost. Example: "3B8" gives
        // 3B, 38, B3, B8, 83 and 8B.
        for (int k = 0; k < confusableSets.length; k++) {
            String set = confusableSets[k];

            for (int i = 0; i < set.length(); i++) {
                for (int j = 0; j < set.length(); j++) {

                    char c1 = set.charAt(i);
                    char c2 = set.charAt(j);

                    if (c1 != c2) {
                        String pairKey = "" + c1 + c2;
                        substitutionCosts.put(pairKey, 0.1f);
                    }
                }
            }
        }

        String[] accentSets = {
                "A\u00c2\u00c4\u00c1\u00c0",
                "a\u00e2\u00e4\u00e1\u00e0",
                "E\u00ca\u00cb\u00c9\u00c8",
                "e\u00ea\u00eb\u00e9\u00e8",
                "I\u00ce\u00cf\u00cd\u00cc",
                "i\u00ee\u00ef\u00ed\u00ec",
                "O\u00d4\u00d6\u00d3\u00d2",
                "o\u00f4\u00f6\u00f3\u00f2",
                "U\u00db\u00dc\u00da\u00d9",
                "u\u00fb\u00fc\u00fa\u00f9",
                "\u00ba\u00b0",
        };

        for (int k = 0; k < accentSets.length; k++) {
            String set = accentSets[k];

            for (int i = 0; i < set.length(); i++) {
                for (int j = 0; j < set.length(); j++) {

                    char c1 = set.charAt(i);
                    char c2 = set.charAt(j);

                    if (c1 != c2) {
                        String pairKey = "" + c1 + c2;
                        substitutionCosts.put(pairKey, 0.01f);
                    }
                }
            }
        }

        Log.v("<SelphID>", "Initialized substitution costs (" +
                (System.currentTimeMillis() - startTime) + "ms)");

        if (language.equals("KR")) {
            long koreanStartTime = System.currentTimeMillis();

            String[] korean_all_letters_set = {"\uac00\uac38\uae4c\uae84\uce74\uceac", "\uac15\uac10\uac4d\uae61\uae5c\uce89\uce84\ucec1",
                    "\uac70\uaca8\uaebc\uaef4\ucee4\ucf1c", "\uacbd\uac80\uacb8\uaed1\uaecc\ucef9\ucef4\ucf31\ucf2c",
                    "\uacc4\uaed8\uaf10\ucf00\ucf38", "\uace0\uad50\uaf2c\uaf9c\ucf54\ucfc4", "\uace1\uaf2d\ucf55",
                    "\uacf5\uacf0\uaf41\uaf3c\ucf69\ucf64", "\uacfc\uad18\uad34\uaf48\uaf64\uaf80\ucf70\ucf8c\ucfa8",
                    "\uad00\uad1c\uad38\uaf84\ucf74",
                    "\uad11\uad0c\uad2d\uad49\uad44\uaf5d\uaf79\uaf95\uaf90\ucf85\ucf80\ucfa1",
                    "\uad34\uad18\uaf48\uaf64\uaf80\ucf70\ucf8c\ucfa8", "\uad6c\uaddc\uafb8\ub028\ucfe0\ud050",
                    "\uad70\uade0\uafbc\ucfe4\ud054", "\uadc0\uae14\ub00c\ud034", "\uae08\ub059\ub054\ud081\ud07c",
                    "\uae30\ub07c\ud0a4", "\uae40\ub091\ub08c\ud0b9\ud0b4", "\ub098\ub0d0", "\ub0a8\ub0e5\ub0e0",
                    "\ub155\ub118\ub150", "\ub178\ub1e8", "\ub17c\ub1ec", "\ub2e8\ud0c4\ub780\ub7b8",
                    "\ub2ec\ud0c8\ub784", "\ub2f4\ud0d5\ud0d0\ud10d\ub791\ub78c\ub7c9",
                    "\ub2f9\ub2f4\ud0d5\ud0d0\ud10d\ub791\ub78c\ub7c9", "\ub300\ud0dc\ub798",
                    "\ub355\ub356\ud131\ub7ed\ub825", "\ub3c4\ub434\ud1a0\ud210\ub85c\ub8cc",
                    "\ub3d9\ub3d4\ud1b5\ud1b0\ub871\ub86c\ub8e1", "\ub450\ub4c0\ud22c\ud29c\ub8e8\ub958",
                    "\ub4f1\ub4ec\ud2c8\ub989\ub984", "\ub77c\ub31c\ud0c0\ud0f8\ub7b4",
                    "\ub791\ub2f4\ud0d5\ud0d0\ud10d\ub78c\ub7c9", "\ub798\ud0dc",
                    "\ub839\ub364\ub3a1\ud145\ud140\ub801\ub7fc\ub834", "\ub840\ub3a8\ud14c\ud184\ub808",
                    "\ub85c\ub434\ud1a0\ud210\ub8cc", "\ub8e1\ub3d4\ud1b5\ud1b0\ub871\ub86c",
                    "\ub989\ub4ec\ud2c8\ub984", "\ub9ac\ud2f0", "\ub9c8\uc57c\uba00",
                    "\uba85\uc5c4\uc601\uc5fc\uba4d\uba48", "\ubaa9\uc695", "\ubb34\uc720\ubba4", "\ubb38\uc724\ubba8",
                    "\ubc00\ubbff\ubc11", "\ubc31\ud329", "\ubcc4\ubc8c\ubcd5\ud384\ud3bc", "\ubcf4\ubd64\ud3ec\ud45c",
                    "\ubd09\ubd04\ud401\ud3fc", "\ubd80\ubdf0\ud478\ud4e8", "\ubd81\ud479",
                    "\uc0ac\uc0e4\uc790\uc7c8\ucc28\ucc60", "\uc0b0\uc0e8\uc794\uc7cc\ucc2c\ucc64",
                    "\uc0bc\uc0f9\uc0f4\uc7a5\uc7a0\uc7dd\uc7d8\ucc3d\ucc38\ucc75\ucc70",
                    "\uc0c1\uc0bc\uc0f9\uc0f4\uc7a5\uc7a0\uc7dd\uc7d8\ucc3d\ucc38\ucc75\ucc70",
                    "\uc11c\uc154\uc800\uc838\ucc98\uccd0", "\uc120\uc158\uc804\uc83c\ucc9c\uccd4",
                    "\uc131\uc12c\uc169\uc164\uc815\uc810\uc84d\uc848\uccad\ucca8",
                    "\uc138\uc170\uc81c\uc854\uccb4\uccec", "\uc18d\uc18e\uc1fd\uc871\uc8e1\ucd09",
                    "\uc1a1\uc19c\uc211\uc20c\uc885\uc880\uc8f5\ucd1d\ucd18\ucd88",
                    "\uc218\uc288\uc8fc\uc96c\ucd94\uce04", "\uc21c\uc900\uc970\ucd98\uce08", "\uc2dc\uc9c0\uce58",
                    "\uc2e0\uc9c4\uce5c", "\uc2e4\uc9c7\uc9d9\uc9c8\uce5f\uce60", "\uc544\uc57c\ub9c8\uba00",
                    "\uc545\uc57d\ub9c9\uba01", "\uc548\uc580\ub9cc", "\uc554\uc591\uc58c\ub9dd\ub9d8\uba15",
                    "\uc591\uc554\uc58c\ub9dd\ub9d8\uba15", "\uc5ec\uba38\uba70", "\uc5ed\uc5cc\uc5ee\uba39\uba71",
                    "\uc5f0\uba3c\uba74", "\uc601\uc5c4\uc5fc\uba4d\uba48\uba85", "\uc608\uba54\uba8c",
                    "\uc624\uc694\ubaa8\ubb18", "\uc625\uc695\ubaa9", "\uc639\uc634\uc6a9\uc6a4\ubabd\ubab8",
                    "\uc644\uc660\uc67c\ubac8\ubb00", "\uc655\uc650\uc671\uc66c\uc68d\uc688\ubad9\ubb11",
                    "\uc6a9\uc634\uc6a4\ubabd\ubab8", "\uc6b4\uc724\ubb38\ubba8",
                    "\uc6b8\uc728\ubb3b\ubb4d\ubb3c\ubbac", "\uc6d0\uc6ec\ubb54", "\uc6d4\uc6f0\ubb58",
                    "\uc704\uc758\ubb88", "\uc720\ubb34\ubba4", "\uc740\ubbc4", "\uc74c\ubbd0", "\uc74d\uc756",
                    "\uc758\ubb88", "\uc774\ubbf8", "\uc775\ubbf9", "\uc778\ubbfc", "\uc784\ubc0d\ubc08",
                    "\uc790\uc0e4\uc7c8\ucc28\ucc60", "\uc791\uc0e5\uc7c9\ucc29",
                    "\uc7a5\uc0bc\uc0f9\uc0f4\uc7a0\uc7dd\uc7d8\ucc3d\ucc38\ucc75\ucc70",
                    "\uc804\uc158\uc83c\ucc9c\uccd4", "\uc815\uc12c\uc169\uc164\uc810\uc84d\uc848\uccad\ucca8",
                    "\uc81c\uc170\uc854\uccb4\uccec", "\uc885\uc19c\uc211\uc20c\uc880\uc8f5\ucd1d\ucd18\ucd88",
                    "\uc8fc\uc288\uc96c\ucd94\uce04", "\uc911\uc228\uc29d\uc298\uc90c\uc97c\ucda9\ucda4\uce19\uce14",
                    "\uc99d\uc2b4\uc998\uce35\uce30", "\uc9c4\uce5c",
                    "\ucc3d\uc0bc\uc0f9\uc0f4\uc7a5\uc7a0\uc7dd\uc7d8\ucc38\ucc75\ucc70", "\ucc99\uc11e\uc155\uc801",
                    "\ucc9c\uc158\uc804\uc83c\uccd4", "\ucca0\uc124\uc15c\uc808\uc840",
                    "\uccad\uc12c\uc169\uc164\uc815\uc810\uc84d\uc848\ucca8", "\ucd08\uc1fc\uc870\uc8e0\ucd78",
                    "\ucd94\uc288\uc8fc\uc96c\uce04", "\ucd98\uc900\uc970\uce08",
                    "\ucda9\uc228\uc29d\uc298\uc911\uc90c\uc97c\ucda4\uce19\uce14", "\uce58\uc9c0",
                    "\uce60\uc2e4\uc9c7\uc9d9\uc9c8\uce5f", "\ud0dc\ub798", "\ud0dd\ub799",
                    "\ud1b5\ub3d4\ud1b0\ub871\ub86c\ub8e1", "\ud2b9\ub975", "\ud30c\ubc4c\ud344",
                    "\ud3c9\ubc94\ubcd1\ud391\ud38c\ud3c4", "\ud3ec\ubd64\ud45c", "\ud558\ud590", "\ud568\ud5a5",
                    "\ud56d\ud568\ud5a5", "\ud640\ud6b0", "\ud64d\ud648", "\ud654\ud670\ud68c", "\ud6a1\ud685",
                    "\ud765\ud760"};

            // The loop bound is a fixed count rather than the array length, so adding strings to
            // this table also needs the count changed.
            for (int c = 0; c < 136; c++) {
                String set = korean_all_letters_set[c];

                for (int i = 0; i < set.length(); i++) {
                    for (int j = 0; j < set.length(); j++) {

                        char c1 = set.charAt(i);
                        char c2 = set.charAt(j);

                        if (c1 != c2) {
                            String pairKey = "" + c1 + c2;
                            substitutionCosts.put(pairKey, 0.1f);
                        }
                    }
                }
            }

            String[] korean_pair_letter_set = {"\uac00\uac38", "\uae4c\uae84", "\uce74\uceac", "\uac15\uac10\uac4d", "\uae61\uae5c",
                    "\uce89\uce84\ucec1", "\uac70\uaca8", "\uaebc\uaef4", "\ucee4\ucf1c", "\uacbd\uac80\uacb8",
                    "\uaed1\uaecc", "\ucef9\ucef4\ucf31\ucf2c", "\uacc4", "\uaed8\uaf10", "\ucf00\ucf38",
                    "\uace0\uad50", "\uaf2c\uaf9c", "\ucf54\ucfc4", "\uace1\ucf55", "\uacf5\uacf0", "\uaf41\uaf3c",
                    "\ucf69\ucf64", "\uacfc\uad34", "\uaf48\uaf80", "\ucf70\ucfa8", "\uaf64\uad18\ucf8c",
                    "\ucf74\uad00", "\uad00\uad38", "\uad11\uad0c", "\uad49\uad44", "\uaf79\uad2d\ucfa1",
                    "\uaf95\uaf5d\uaf90", "\ucf85\ucf80", "\uad34\uad18", "\uaf48\uaf80", "\ucfa8\ucf70",
                    "\uad18\uaf64", "\uad6c\uafb8", "\uaddc\ub028", "\ucfe0\ud050", "\uad70\uafbc", "\uade0\ud054",
                    "\ud054\ucfe4", "\uadc0\ub00c\ud034", "\uadc0\uae14", "\ub059\ub054", "\ud081\ud07c",
                    "\uae30\ud0a4", "\ub091\ub08c", "\ud0b9\ud0b4", "\ub098\ub0d0", "\ub0a8\ub0e5\ub0e0",
                    "\ub155\ub118\ub150", "\ub178\ub1e8", "\ub17c\ub1ec", "\ub2e8\ud0c4", "\ub780\ub7b8",
                    "\ud0c8\ub784", "\ud0d5\ud0d0\ud10d", "\ub791\ub78c\ub7c9", "\ub2f9\ub2f4", "\ud0d5\ud0d0\ud10d",
                    "\ub791\ub78c\ub7c9", "\ud0dc\ub798", "\ub355\ub356", "\ub7ed\ub825", "\ub3c4\ub434",
                    "\ud1a0\ud210", "\ub85c\ub8cc", "\ub3d9\ub3d4", "\ud1b5\ud1b0", "\ub871\ub86c\ub8e1",
                    "\ud22c\ub8e8", "\ub4c0\ud29c\ub958", "\ub4f1\ub4ec", "\ub989\ub984", "\ub77c\ub7b4",
                    "\ud0c0\ud0f8", "\ub78c\ub7c9\ub791", "\ud0d5\ud0d0\ud10d", "\ub798\ud0dc", "\ub364\ub3a1",
                    "\ud145\ud140", "\ub839\ub801\ub7fc\ub834", "\ub3a8\ud14c\ud184", "\ub808\ub840", "\ud1a0\ud210",
                    "\ub8cc\ub85c", "\ud1b5\ud1b0", "\ub8e1\ub871\ub86c", "\ub989\ud2c8\ub984", "\ub9ac\ud2f0",
                    "\uc57c\uba00", "\ub9c8\uba00", "\uba85\uc601\uc5fc", "\uc5c4\uba4d\uba48", "\ubaa9\uc695",
                    "\uc720\ubba4", "\uc724\ubba8", "\ubc00\ubc11", "\ubc31\ud329", "\ubcc4\ubc8c\ubcd5",
                    "\ubcd5\ud384\ud3bc", "\ubcf4\ubd64", "\ud3ec\ud45c", "\ubd09\ubd04", "\ud401\ud3fc",
                    "\ubd80\ubdf0", "\ud478\ud4e8", "\ubd81\ud479", "\uc0ac\uc0e4", "\uc790\uc7c8", "\ucc28\ucc60",
                    "\uc0b0\uc0e8", "\uc794\uc7cc", "\ucc2c\ucc64", "\uc0bc\uc0f4", "\uc0f4\uc0f9", "\uc7a5\uc7dd",
                    "\uc7a0\uc7d8", "\ucc3d\ucc75", "\ucc38\ucc70", "\uc0c1\uc0f9", "\uc0bc\uc0f4", "\uc7a5\uc7dd",
                    "\uc7a0\uc7d8", "\ucc3d\ucc75", "\ucc38\ucc70", "\uc11c\uc154", "\uc800\uc838", "\ucc98\uccd0",
                    "\uc120\uc158", "\uc804\uc83c", "\ucc9c\uccd4", "\uc131\uc12c", "\uc169\uc164", "\uc815\uc810",
                    "\uc84d\uc848", "\uccad\ucca8", "\uc138\uc170", "\uc81c\uc854", "\uccb4\uccec",
                    "\uc18d\uc18e\uc1fd", "\uc871\uc8e1\ucd09", "\uc1a1\uc19c", "\uc211\uc20c", "\uc885\uc880",
                    "\uc8f5\ucd88", "\ucd1d\ucd18\ucd88", "\uc218\uc288", "\uc8fc\uc96c", "\ucd94\uce04",
                    "\uc21c\uc900", "\uc900\uc970", "\ucd98\uce08", "\uc9c0\uce58", "\uc9c4\uce5c", "\uc9d9\uc9c8",
                    "\uc9c8\uce60", "\uc9c7\uce5f", "\ub9c8\uba00", "\uc544\uc57c", "\uc545\ub9c9", "\uc57d\uba01",
                    "\uc548\ub9cc", "\uc554\ub9dd\ub9d8", "\uc591\uc58c\uba15", "\uc591\uc58c\uba15",
                    "\uc554\ub9dd\ub9d8", "\uc5ec\uba70", "\uc5ed\uba39\uba71", "\uc5f0\uba74", "\uba4d\uba48\uc5c4",
                    "\uc5fc\uc601\uba85", "\uc608\uba8c", "\ubaa8\ubb18", "\uc624\uc694", "\uc625\ubaa9",
                    "\uc639\uc6a9", "\uc634\uc6a4", "\ubabd\uc639", "\ubab8\uc634", "\uc644\uc67c", "\ubac8\ubb00",
                    "\uc68d\uc655", "\uc688\uc650", "\uc671\uc66c", "\ubad9\ubb11", "\uc6b4\uc724", "\ubb38\ubba8",
                    "\uc6b8\uc728", "\ubb4d\ubb3c", "\ubb3c\ubbac", "\uc6d0\ubb54", "\uc6d4\uc6f0", "\uc704\ubb88",
                    "\uc720\ubba4", "\uc740\ubbc4", "\uc74c\ubbd0", "\uc74d\uc756", "\uc774\ubbf8", "\uc775\ubbf9",
                    "\uc778\ubbfc", "\uc784\ubc0d\ubc08", "\uc790\uc7c8", "\ucc28\ucc60", "\uc791\uc7c9",
                    "\uc791\ucc29", "\uc0bc\uc0f4", "\uc7a0\uc7d8", "\uc7a5\uc7dd", "\ucc3d\ucc75", "\ucc38\ucc70",
                    "\uc804\uc83c", "\ucc9c\uccd4", "\uc815\uc84d", "\uc12c\uc164", "\uc810\uc848", "\uccad\ucca8",
                    "\uc81c\uc854", "\uccb4\uccec", "\uc81c\uccb4", "\uc854\uccec", "\uc19c\uc20c\uc211",
                    "\uc885\ucd1d", "\uc880\ucd18", "\uc8f5\ucd88", "\uc8fc\ucd94", "\uc96c\uce04", "\uc911\uc90c",
                    "\uc228\uc298", "\uc298\uc29d", "\uc90c\uc97c", "\ucda4\uce14", "\ucda9\uce19", "\uc99d\uce35",
                    "\uc998\uce30", "\uc9c4\uce5c", "\uc0bc\uc0f4", "\uc7a5\uc7dd", "\uc7a0\uc7d8", "\ucc3d\ucc75",
                    "\ucc38\ucc70", "\ucc99\uc801", "\uc804\ucc9c", "\ucc9c\uccd4", "\uc158\uc83c", "\uc83c\uccd4",
                    "\uc808\ucca0", "\uc124\uc15c", "\uc808\uc840", "\uc810\ucca8", "\uc169\uc84d", "\uc12c\uc164",
                    "\uc815\uc84d", "\uc810\uc848", "\uc1fc\uc8e0", "\uc870\uc8e0", "\ucd08\ucd78", "\ucd78\uc8e0",
                    "\ucd94\uc8fc", "\uc288\uc96c", "\uc8fc\uc96c", "\uc96c\uce04", "\uc900\ucd98", "\ucd98\uce08",
                    "\uc900\uc970", "\uc970\uce08", "\uc228\uc298", "\uc298\uc29d", "\ucda9\uce19", "\ucda4\uce14",
                    "\uc90c\uc97c", "\uce58\uc9c0", "\uce60\uc9c8", "\uc9d9\uc9c8", "\uce5f\uc9c7", "\ud0dc\ub798",
                    "\ud0dd\ub799", "\ud1b0\ub86c", "\ub871\ub8e1", "\ud2b9\ub975", "\ud30c\ud344", "\ud391\ud3c9",
                    "\ud38c\ud3c4", "\ud3ec\ud45c", "\ud558\ud590", "\ud568\ud5a5", "\ud56d\ud568", "\ud56d\ud5a5",
                    "\ud640\ud6b0", "\ud64d\ud648", "\ud68c\ud654", "\ud654\ud670", "\ud6a1\ud685", "\ud765\ud760",
                    "\uc2dc\uc0ac"};

            // Same rule: the fixed count has to match the table's size.
            for (int c = 0; c < 297; c++) {
                String set = korean_pair_letter_set[c];

                for (int i = 0; i < set.length(); i++) {
                    for (int j = 0; j < set.length(); j++) {

                        char c1 = set.charAt(i);
                        char c2 = set.charAt(j);

                        if (c1 != c2) {
                            String pairKey = "" + c1 + c2;
                            substitutionCosts.put(pairKey, 0.02f);
                        }
                    }
                }
            }

            Log.v("<SelphID>", "Initialized korean substitution costs (" +
                    (System.currentTimeMillis() - koreanStartTime) + "ms)");
        }
    }

    /**
     * Compares values of the same field read on opposite sides and stores an agreement score in
     * results.matchingSidesScore. Keys must be "side/source/field" with INPUT excluded. Each field
     * keeps its lowest score, 1 minus the normalized distance, and the fields are combined by
     * weighted average; -1 means no field was on both sides.
     */
    private void validateResults(WidgetSelphIDResult results) {

        HashMap<String, Float> bestMatches = new HashMap<String, Float>();
        boolean bHasSides = false;

        String[] setKeys = results.ocrResults.keySet().toArray(new String[results.ocrResults.size()]);

        for (int i = 0; i < setKeys.length; i++) {

            String currentKey = setKeys[i];
            String[] segmentsCurrentKey = currentKey.split("/");

            // Only three-part keys take part, which after finish means the captured document's own
            // fields.
            if (segmentsCurrentKey.length != 3) {
                continue;
            }

            String currentSide = segmentsCurrentKey[0];
            String currentRecognizer = segmentsCurrentKey[1];
            String currentField = segmentsCurrentKey[2];

            if (currentRecognizer.equals("INPUT")) {
                continue;
            }

            String currentValue = results.ocrResults.get(currentKey);

            if (currentValue == null || currentValue.isEmpty()) {
                continue;
            }

            currentValue = preProcessValue(currentValue, currentField);

            if (bestMatches.get(currentField) == null) {
                bestMatches.put(currentField, Float.MAX_VALUE);
            }

            // Each pair of keys is compared once, so the score is kept under the field of the
            // earlier key.
            for (int x = i+1; x < setKeys.length; x++) {

                String x_currentKey  = setKeys[x];
                String[] x_segmentsCurrentKey = x_currentKey.split("/");

                if (x_segmentsCurrentKey.length != 3) {
                    continue;
                }

                String x_currentSide = x_segmentsCurrentKey[0];
                String x_currentRecognizer = x_segmentsCurrentKey[1];
                String x_currentField = x_segmentsCurrentKey[2];

                if (x_currentRecognizer.equals("INPUT")) {
                    continue;
                }

                String x_currentValue = results.ocrResults.get(x_currentKey);

                if (x_currentValue == null || x_currentValue.isEmpty()) {
                    continue;
                }

                x_currentValue = preProcessValue(x_currentValue, x_currentField);

                if (currentSide.equals(x_currentSide)) {
                    continue;
                }

                if (!currentField.equals(x_currentField)) {
                    continue;
                }

                // Example: "12345678" against "12345679" scores 1 - 0.125 = 0.875.
                float distance = levenshteinDistance01(currentValue, x_currentValue);
                float score = 1.0f - distance;                

                Float curMinDistance = bestMatches.get(currentField);

                if (curMinDistance == null) {
                    continue;
                }

                if (score < curMinDistance) {
                    bestMatches.put(currentField, score);
                    bHasSides = true;
                }
            }
        }

        HashSet<String> mandatoryFields = new HashSet<String>();
        mandatoryFields.add("DocumentNumber");
        mandatoryFields.add("DateOfIssue");
        mandatoryFields.add("DateOfExpiry");
        mandatoryFields.add("FirstName");
        mandatoryFields.add("LastName");
        mandatoryFields.add("DateOfBirth");
        mandatoryFields.add("FullName");

        float fTotalPoints = 0.0f;
        float fTotalWeight = 0.0f;

        Set<String> keys = bestMatches.keySet();
        Iterator<String> keyIter = keys.iterator();

        while (keyIter.hasNext()) {
            String key = keyIter.next();

            Float fMinDistance = bestMatches.get(key);

            if (fMinDistance == null || fMinDistance == Float.MAX_VALUE) {
                continue;
            }

            float fPoints = fMinDistance;
            // Mandatory fields weigh 1 and others 0.1; DocumentNumber weighs five times more and
            // names half. Example: DocumentNumber 1.0 (weight 5) and DateOfBirth 0.9 (weight 1)
            // give 5.9 / 6 = 0.983.
            float fWeight = 0.1f;

            if (mandatoryFields.contains(key)) {
                fWeight = 1.0f;
            }

            switch (key) {
                case "DocumentNumber":
                    fWeight *= 5.0f;
                    break;
                case "FirstName":
                case "LastName":
                case "FullName":
                    fWeight *= 0.5f;
                    break;
            }

            fPoints *= fWeight;
            fTotalPoints += fPoints;
            fTotalWeight += fWeight;
        }

        if (bHasSides) {
            results.matchingSidesScore = fTotalPoints / fTotalWeight;
        }
        else {
            results.matchingSidesScore = -1.0f;
        }

        Log.i("<SelphID>", "Matching Sides score: " + results.matchingSidesScore);
    }

    /**
     * Strips dots, dashes and spaces, and upper-cases names, so formatting differences do not
     * count as distance.
     */
    private String preProcessValue(String value, String field) {
        value = value.replace(".", "");
        value = value.replace("-", "");
        value = value.replace(" ", "");

        switch (field) {
            case "FullName":
            case "FirstName":
            case "LastName":
                value = value.toUpperCase();
                break;
        }

        return value;
    }

    /**
     * Adds the document id and the side score, formatted with three decimals, for example "-1.000"
     * when nothing was compared.
     */
    void addMetadataToResults(WidgetSelphIDResult results)
    {
        if (results.documentCaptured != null) {
            results.ocrResults.put("DocumentCaptured", results.documentCaptured);
        }
        results.ocrResults.put("MatchingSidesScore", String.format(Locale.ENGLISH, "%.3f", results.matchingSidesScore));

    }

    /**
     * Drops images, recognizers, maps and views so the finished widget holds no large objects, and
     * lets the overlay, graph and drawer release their own. Result images and tokens are removed
     * from results after they were copied out.
     */
    void cleanup() {

        elements = null;
        elementsPrev = null;

        faceImage = null;
        documentFrontImage = null;
        documentBackImage = null;
        cameraImageFull = null;
        cameraImageCropped = null;
        imageCropsFACE = null;
        imageCropsFACEDictionary = null;
        imageCropsMRZ = null;
        imageCropsMRZDictionary = null;

        imageFromBlinkID = null;
        imageFromCrop = null;
        imageFromDocumentFace = null;
        imageFromMrtd = null;

        lastDocumentImage = null;

        recognizerBundle = null;
        recognizerBundleDictionary = null;
        recognizerRunner = null;
        recognizerRunners = null;
        recognizers = null;
        recognizersDictionary = null;

        substitutionCosts = null;

        // Detaching the listener and surface stops the player from calling back into this widget.
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setSurface(null);
            mediaPlayer = null;
        }

        if (overlayView != null) {
            overlayView.cleanup();
        }
        overlayView = null;

        if (graph != null) {
            graph.cleanup();
        }

        // Clear Layouts
        attributesDraw.clear();
        attributesDraw = null;
        attributesLayout.clear();
        attributesLayout = null;

        // Clean results
        if (results != null) {
            // Any copies already placed in persistent data are not affected here.
            results.removeAllLocalImages();
            results.removeAllTokens();
        }

		surfaceView = null;

        // No more touches or clicks reach a finished widget.
        setOnTouchListener(null);
        setOnClickListener(null);
        removeAllViews();
        removeAllViewsInLayout();

        if (drawer != null) {
            drawer.cleanup();
            drawer = null;
        }                
    }

    /**
     * Remaps pixel colours for ML from "<tag>/preProcessImage" or, failing that,
     * "/postProcessImage". Each channel is stretched from its min to its max; any weight node
     * turns the result to gray as a weighted sum; nonLinear other than "false" adds an x * (2 - x)
     * curve. Without either node the input bitmap is returned as it is.
     */
    private Bitmap preProcessImage(Bitmap bitmap, String sourceImage) {

        float rMin = 0.0f;
        float rMax = 1.0f;
        float gMin = 0.0f;
        float gMax = 1.0f;
        float bMin = 0.0f;
        float bMax = 1.0f;
        float rW = 0.299f;
        float gW = 0.587f;
        float bW = 0.114f;
        boolean bAdjustGrayscale = false;
        // Set to false when the "nonLinear" node is anything other than "false"
        boolean bLinear = true;

        String postProcessImage = DM.getDocumentNode(sourceImage + "/" + "postProcessImage" + "/tag", true);
        String preProcessImage = DM.getDocumentNode(sourceImage + "/" + "preProcessImage" + "/tag", true);

        if (postProcessImage == null && preProcessImage == null) { // no tag found
            return bitmap;
        }

        if (preProcessImage != null) {
            sourceImage += "/" + "preProcessImage";
        }
        else {
            sourceImage += "/" + "postProcessImage";
        }

        String sValue = DM.getDocumentNode(sourceImage + "/rMin", true);
        if (sValue != null) {
            rMin = Float.parseFloat(sValue);
        }

        sValue = DM.getDocumentNode(sourceImage + "/rMax", true);
        if (sValue != null) {
            rMax = Float.parseFloat(sValue);
        }

        sValue = DM.getDocumentNode(sourceImage + "/gMin", true);
        if (sValue != null) {
            gMin = Float.parseFloat(sValue);
        }

        sValue = DM.getDocumentNode(sourceImage + "/gMax", true);
        if (sValue != null) {
            gMax = Float.parseFloat(sValue);
        }

        sValue = DM.getDocumentNode(sourceImage + "/bMin", true);
        if (sValue != null) {
            bMin = Float.parseFloat(sValue);
        }

        sValue = DM.getDocumentNode(sourceImage + "/bMax", true);
        if (sValue != null) {
            bMax = Float.parseFloat(sValue);
        }

        // The default weights are the usual luma weights; setting any one of them switches to
        // grayscale output.
        sValue = DM.getDocumentNode(sourceImage + "/rWeight", true);
        if (sValue != null) {
            rW = Float.parseFloat(sValue);
            bAdjustGrayscale = true;
        }

        sValue = DM.getDocumentNode(sourceImage + "/gWeight", true);
        if (sValue != null) {
            gW = Float.parseFloat(sValue);
            bAdjustGrayscale = true;
        }

        sValue = DM.getDocumentNode(sourceImage + "/bWeight", true);
        if (sValue != null) {
            bW = Float.parseFloat(sValue);
            bAdjustGrayscale = true;
        }

        sValue = DM.getDocumentNode(sourceImage + "/nonLinear", true);
        if (sValue != null) {
            bLinear = sValue.equals("false");
        }

        // Works on a mutable copy, reading and writing all pixels at once.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int pixelsLength = result.getWidth() * result.getHeight();
        int[] pixels = new int[pixelsLength];
        result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());

        if (bAdjustGrayscale && bLinear) {
            for (int i = 0; i < pixelsLength; i++) {
                int pixel = pixels[i];
                float r = Color.red(pixel) / 255.0f;
                float g = Color.green(pixel) / 255.0f;
                float b = Color.blue(pixel) / 255.0f;

                float stepR = STEP(rMin, r, rMax) * rW;
                float stepG = STEP(gMin, g, gMax) * gW;
                float stepB = STEP(bMin, b, bMax) * bW;

                float stepGray = CLAMP01(stepR + stepG + stepB);

                int stepGrayInt = (int)(stepGray * 255.0f);

                pixels[i] = Color.argb(255, stepGrayInt, stepGrayInt, stepGrayInt);
            }
        }
        else if (bAdjustGrayscale && !bLinear) {
            for (int i = 0; i < pixelsLength; i++) {
                int pixel = pixels[i];
                float r = Color.red(pixel) / 255.0f;
                float g = Color.green(pixel) / 255.0f;
                float b = Color.blue(pixel) / 255.0f;

                float stepR = STEP(rMin, r, rMax) * rW;
                float stepG = STEP(gMin, g, gMax) * gW;
                float stepB = STEP(bMin, b, bMax) * bW;

                // Example: a weighted gray of 0.5 becomes 0.5 * 1.5 = 0.75, brightening midtones
                // while 0 and 1 stay fixed.
                float stepGray = CLAMP01(stepR + stepG + stepB) * (2.0f - CLAMP01(stepR + stepG + stepB)) ;

                int stepGrayInt = (int)(stepGray * 255.0f);

                pixels[i] = Color.argb(255, stepGrayInt, stepGrayInt, stepGrayInt);
            }
        }
        else if (!bAdjustGrayscale && bLinear) {
            // Colour output, channels stretched linearly. Example: red 0.5 with min 0.2 and max
            // 0.8 stays 0.5, while red 0.2 becomes 0.
            for (int i = 0; i < pixelsLength; i++) {
                int pixel = pixels[i];
                float r = Color.red(pixel) / 255.0f;
                float g = Color.green(pixel) / 255.0f;
                float b = Color.blue(pixel) / 255.0f;

                float stepR = STEP(rMin, r, rMax);
                float stepG = STEP(gMin, g, gMax);
                float stepB = STEP(bMin, b, bMax);

                int newR = (int)(stepR * 255);
                int newG = (int)(stepG * 255);
                int newB = (int)(stepB * 255);

                pixels[i] = Color.argb(255, newR, newG, newB);
            }
        }
        else {
            for (int i = 0; i < pixelsLength; i++) {
                int pixel = pixels[i];
                float r = Color.red(pixel) / 255.0f;
                float g = Color.green(pixel) / 255.0f;
                float b = Color.blue(pixel) / 255.0f;

                float stepR = STEP(rMin, r, rMax);
                // The same curve per channel in colour mode: 0.5 becomes 0.75.
                stepR *= (2.0f - stepR);
                float stepG = STEP(gMin, g, gMax);
                stepG *= (2.0f - stepG);
                float stepB = STEP(bMin, b, bMax);
                stepB *= (2.0f - stepB);

                int newR = (int)(stepR * 255);
                int newG = (int)(stepG * 255);
                int newB = (int)(stepB * 255);

                pixels[i] = Color.argb(255, newR, newG, newB);
            }
        }

        // Writes the changed pixels back into the copy.
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());

        return result;
    }

    /**
     * Nothing is set up on creation; the camera is configured in surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    
    protected void stopExtracting() {
    }

    // Back side statuses are offset by 4 from the front side ones
    private void setCaptureStatus(int status, String sourceImage) {

        // Status 0 capturing, 1 partial, 2 captured, 3 analyzed; back statuses add 4, so a
        // captured back is 6. Lower values than the current one are ignored.
        if (sourceImage.equals("Back")) {
            status += 4;
        }

        if (status > captureProgress) {
            captureProgress = status;
            Log.v("<SelphID>", "Setting Capture Status to " + captureProgress);
        }
    }

    /**
     * Retry resets progress to the start of the side: 0 for front, 4 for back.
     */
    private void resetCaptureStatus(String sourceImage) {

        captureProgress = sourceImage.equals("Back") ? 4 : 0;
        Log.v("<SelphID>", "Setting Capture Status to " + captureProgress);
    }

    /**
     * Limits t to the range min to max.
     */
    private static float CLAMP(float min, float t, float max) {
        return Math.min(Math.max(min, t), max);
    }

    private static float CLAMP01(float t) {
        return CLAMP(0.0f, t, 1.0f);
    }

    /**
     * Maps t linearly so min gives 0 and max gives 1, clamped. Example: min 0.2, max 0.6 and t 0.4
     * give 0.5.
     */
    private static float STEP(float min, float t, float max) {
        return CLAMP01((t - min) / (max - min));
    }

    /**
     * Linear blend, giving a at t 0 and b at t 1.
     */
    private static float LERP(float a, float b, float t) {
        return (1.0f - t) * a + b * t;
    }

    /**
     * Returns number with the given bit cleared; example: bit 1 of 3 gives 1.
     */
    private int clearBit(int bit, int number) {
        return number & (~(1 << bit));
    }

    /**
     * Returns number with the given bit set; example: bit 2 of 1 gives 5.
     */
    private int setBit(int bit, int number) {
        return number | (1 << bit);
    }

    /**
     * Returns the first non-null image in parameter order.
     */
    Image getBestDocumentImage(Image imageFromBlinkID, Image imageFromDocumentFace, Image imageFromMrtd, Image imageFromCrop) {
        if (imageFromBlinkID != null) {
            return imageFromBlinkID;
        }
        if (imageFromDocumentFace != null) {
            return imageFromDocumentFace;
        }
        if (imageFromMrtd != null) {
            return imageFromMrtd;
        }
        if (imageFromCrop != null) {
            return imageFromCrop;
        }
        return null;
    }
}
