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

public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph {

	public final static float Duration_UCTutTextTransition = 0.5f;
	public final static float Duration_UCCaptureOtherSideTransition = 0.5f;
	public final static float Duration_UCCaptureSuccess = 1.5f;
	public final static float Duration_UCCaptureError = 1f;

	protected WidgetPreviewListener listener;

	Semaphore lockProcessing;

	String token_extra_data;
	boolean tutorial;
	boolean tutorialOnly;
	String specificData;
	private boolean debug;
	boolean preferredFrontCamera;

	WidgetSelphIDScanMode scanMode;
	WidgetSelphIDDocumentSide scanSide;
	WidgetSelphIDDocumentType scanType;
	String documentID;
	String documentSide;
	String documentVersion;

	boolean cropPreviewImageToSize;
	boolean mirrorFrontCamera;
	boolean swapCameraDimensions;
	int forceInputOrientation;

	boolean wizardMode = true;
	boolean bypass;
	boolean infoTutorial;
	String tokenPreviousCaptureData = "";

	String license;

	// DIMENSIONS
	private int canvasWidth;
	private int canvasHeight;

	// PREVIEW WINDOW
	private SurfaceHolder surfaceHolder;

	// CAMERA
	private Camera camera;
	private List<Camera.Size> mSupportedPreviewSizes;
	private Camera.Size mPreviewSize;
	private float _screenDensity;

	private WidgetResourceManager RM;
	private WidgetDocumentManager DM;

	WidgetSelphIDResult results = new WidgetSelphIDResult();
	WidgetException lastWidgetError;

	String[] tagsCustom;

	private long firstCaptureTime;
	private long firstValidCaptureTime;
	private int numCaptures;
	private long startCapture;

	private HashMap<String, FPhiSelphIDOCRTextInfo> ocrResultsBB = new HashMap<String, FPhiSelphIDOCRTextInfo>();
	private HashMap<String, Integer> maskedFields;

	private Bitmap testImage;

	FPhiWidgetDrawerC.FPhiWidgetDrawerAbstract drawer;

	private String resourceParent;

	private SurfaceView surfaceView;
	private FPhiWidgetOverlay overlayView;

	private TextPaint textPaint;
	private FPhiSurface fphiSurface;
	private MediaPlayer mediaPlayer;

	private boolean orientationSwitched;
	ContentResolver contentResolver;
	private int rotationDisplay;


	HashMap<String, Object> attributesLayout = new HashMap<String, Object>();
	HashMap<String, Object> attributesDraw = new HashMap<String, Object>();

	FPhiWidgetGraph graph = null;
	private float overlayView_x;
	private float overlayView_y;
	private boolean action_down;

	// Variables para control de grabación de vídeo
	private MediaCodec mediaCodec;
	private MediaMuxer mediaMuxer;
	private MediaCodec.BufferInfo bufferInfo;
	private int trackIndex;
	private boolean isRecording;
	private boolean muxerStarted;

	private HashMap<String, Float> substitutionCosts;

	long widgetTime;
	private boolean testing;
	private int numTests;
	private volatile int numTestsDone;

	volatile int MLSuccessCaptures;
	volatile int MLFailedCaptures;

	private int meteringStatus;

	Bitmap lastDocumentImage;
	Bitmap documentFrontImage;
	Bitmap faceImage;
	Bitmap documentBackImage;
	Bitmap cameraImageCropped;
	Bitmap cameraImageFull;
	Image imageFromBlinkID;
	Image imageFromDocumentFace;
	Image imageFromMrtd;
	Image imageFromCrop;

	private volatile int captureProgress;
	private String captureError = "";

	private long actualTime;
	private long actualTimeCamera;

	private FPhiSelphIDOCRVM vm;

	private boolean recordingFailed;
	long recordStartedAt;

	boolean showAfterCapture;
	float captureTimeout = 15.0f;

	IFPhiWidgetSelphIDEventListener widgetEventListener;

	private String state = "";
	private boolean stateChanging = false;
	private String statePrev = "";

	List<HashMap<String,Object>> elements = null;
	List<HashMap<String,Object>> elementsPrev = null;

	private volatile boolean processing_new_state;
	FPBSelphIDDocumentRawData tokenizer = new FPBSelphIDDocumentRawData();
	int stateFrameCounter;
	int fpsCount;
	long fpsTime;
	float fps;
	boolean oneSideCaptured;
	int nextRunnerToProcess;

	private boolean applyMachineLearningAfterCapture;
	volatile private boolean tokenizingFinished;

	private volatile boolean autoFocusFocused;

	private boolean codecStarted;
	private volatile boolean processing_image;
	private volatile boolean threadExtractingMustFinish;
	private boolean usingFocusModeAuto;

	int fpseCount;
	long fpseTime;
	float fpse;

	int fpscCount;
	long fpscTime;
	float fpsc;

	private int cameraId;
	int videoWidth = 1;
	int videoHeight = 1;
	private boolean meteringEnabled = true;

	private volatile boolean document_processed;
	private long lastErrorShownTime;
	private float downX;
	private float downY;

	long stateTime;

	private String recognizersWithResult = "";
	private String disallowedRecognizers = "";
	private HashMap<String, String> optionalRecognizers = new HashMap<String, String>();
	private HashMap<String, String> rejectorRecognizers = new HashMap<String, String>();
	Semaphore lockML;
	RecognizerRunner recognizerRunner;
	ArrayList<Recognizer> recognizers;
	RecognizerBundle recognizerBundle;
	HashMap<String, ImageReturnProcessor> imageProcessors;
	HashMap<String, RectF> imageCropsFACE;
	HashMap<String, RectF> imageCropsMRZ;
	HashMap<String, RecognizerRunner> recognizerRunners;
	HashMap<String, ArrayList<Recognizer>> recognizersDictionary;
	HashMap<String, RecognizerBundle> recognizerBundleDictionary;
	HashMap<String, HashMap<String, ImageReturnProcessor>> imageProcessorsDictionary;
	HashMap<String, HashMap<String, RectF>> imageCropsFACEDictionary;
	HashMap<String, HashMap<String, RectF>> imageCropsMRZDictionary;

	public boolean cameraPermissionAccepted;

	private int rotationCamera;
	private int rotationCameraDevice;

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
		super(c, bundleSavedInstance);
		// The context must implement WidgetPreviewListener, otherwise this cast throws
		// ClassCastException before anything else is set up.
		listener = (WidgetPreviewListener) c;
		// Failures while creating the playback surface and player are only printed. Construction
		// goes on, and mediaPlayer or fphiSurface may be left null or without its surface and
		// completion listener.
		try{
			fphiSurface = new FPhiSurface(1024, 1024);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setSurface(fphiSurface.getSurface());
			mediaPlayer.setOnCompletionListener(this);
		}catch (Exception e){
			e.printStackTrace();
		}
		widgetTime = System.currentTimeMillis();

		// Calculate screen density
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Density is the pixels-per-dp scale, e.g. 2.0 means one dp spans two pixels.
		_screenDensity = outMetrics.density;

		// Create EventListener, if requested
		String eventListenerClassName = getConfiguration().getIFPhiWidgetSelphIDEventListener_classname();
		// A null or empty class name leaves widgetEventListener null, so every use must allow for
		// no listener.
		if (eventListenerClassName != null) {
			try {
				if (!(eventListenerClassName.equals(""))) {
					// The class needs an accessible no-argument constructor. The three reflection
					// failures below are only logged and also leave the listener null. A loaded
					// class that does not implement the interface fails the cast with
					// ClassCastException, which is not caught here.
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
		// The widget handles its own touches and clicks through the interfaces it implements.
		this.setOnTouchListener(this);
		this.setOnClickListener(this);

		this.textPaint = new TextPaint();
		textPaint.setAntiAlias(true);

		// Set the SurfaceHolder
		this.surfaceView = new SurfaceView(getContext());
		this.overlayView = new FPhiWidgetOverlay(getContext(), this);
		overlayView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		this.setGravity(Gravity.CENTER);

		if (!this.testing) {
			this.removeAllViews();
			addWidgetViews();
		}
		// The holder comes from the surfaceView created above, so surfaceCreated and the other
		// surface callbacks arrive on this widget.
		this.surfaceHolder = this.surfaceView.getHolder();
		this.surfaceHolder.addCallback(this);
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Read configuration parameters
		token_extra_data = getConfiguration().getParam("token_extra_data");
		cropPreviewImageToSize = getConfigurationParamAsBooleanOrDefault("crop_preview_frame_to_size", true);
		mirrorFrontCamera = getConfigurationParamAsBooleanOrDefault("mirror_front_camera", true);
		swapCameraDimensions = getConfigurationParamAsBooleanOrDefault("swap_camera_dimensions", false);

		// -1 is the value used when no input orientation is forced.
		forceInputOrientation = getConfigurationParamAsIntegerOrDefault("force_input_orientation", -1);

		// The graph is built last and receives this widget as its callback, so all fields above
		// are already assigned when it is created.
		graph = new FPhiWidgetGraph(getContext(), _res_layout, this);
	}

	/**
	 * Reads a boolean parameter. An absent parameter gives the default. Only the exact,
	 * case-sensitive strings "true" and "false" are accepted. Anything else, such as "True" or
	 * "1", throws AssertionError, which is not caught in the constructor and aborts widget
	 * creation.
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
	 * Reads an integer parameter, falling back to the default when it is absent. A non-numeric
	 * value throws NumberFormatException out of the constructor.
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
	 * Resolves a field reference to a token index. An all-digit reference is taken as the index
	 * itself, with no bounds check against tokens. Otherwise the index of the first token that
	 * starts with it is returned, or -1 when none does. Example: with tokens {"DCSDOE",
	 * "DACJANE"}, "DAC" gives 1, and "5" gives 5 even though only two tokens exist.
	 */
	private int getPDFDataPosition(String dataToLocate, String[] tokens) {
		// Comes a number?
		if (dataToLocate.matches("[0-9]+")) {
			// An all-digit string too large for an int makes parseInt throw NumberFormatException.
			return Integer.parseInt(dataToLocate);
		}

		// Locate the field...
		for (int i = 0; i < tokens.length; ++i) {
			// The first matching prefix wins, so a later token sharing the prefix is never
			// reached. An empty reference matches every token and yields 0 whenever tokens is
			// non-empty.
			if (tokens[i].startsWith(dataToLocate)) return i;
		}

		// Not found.
		return -1;
	}
}
