package com.zaldedor.fphiwidgetcore;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.zaldedor.fphiwidgetcore.states.IWidgetState;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.Extractor;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.imaging.Rectangle;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The face capture view: a camera preview with the Drawer's overlay on top, driven by the state
 * graph. Each camera frame goes to the current state; each state change loads the view elements
 * the Drawer names for it. The states live in another package, so what they touch is public.
 */
public class FPhiWidgetPreview extends FPhiWidgetBase implements FPhiWidgetGraph.IFPhiWidgetGraph, SurfaceHolder.Callback {

    public String QRData = null;
    public String state = "";
    public String stat_attempt_string = "";
    public String stat_final_status = "";
    public String stat_final_string = "";
    public String stat_language = "";

    public boolean QRValid = true;
    public boolean debug;
    public volatile boolean faceOutOfBounds = true;
    public volatile boolean faceStabilized;
    public boolean faceStabilizedWithGlasses;
    public boolean faceTooClose;
    public boolean faceTooFar;
    public volatile boolean firstDetectionPerformed;
    public boolean isEmulator;
    public boolean isPassiveMode;
    public volatile boolean livenessProcessing;
    public boolean recording;
    public boolean stabilizationMode;
    public volatile boolean threadExtractingMustFinish = true;

    public long QRValidTimestamp;
    public long actualTime;
    public long actualTimeCamera;
    public long clockExtraction;
    public long clockExtractionGlobal;
    public long clockLivenessMoveStabilizing;
    public long clockQR;
    public long clockQRDetected = -1;
    public long clockShowWarning;
    public long fpseTime;
    public long lastExtractionTime;
    public long stat_date;
    public long stat_attempt_movement_start = -1;
    public long stat_attempt_movement_end = -1;
    public long stat_attempt_stabilizing_time = -1;

    /**
     * Milliseconds of capture with the face in bounds that end the extraction.
     */
    public long extractionDuration = 2000;
    public volatile long extractionTimePartial;

    public int eyesDistance;
    public int eyesYLevel;
    public int faceStabilizedStatus;
    public int prevFaceStabilizedStatus;
    public int fpseCount;
    /**
     * Quarter turns that bring the camera frame upright on the screen.
     */
    public int rotationCamera;
    public int stat_attempt_movement_result = -1;
    public int stat_attempt_stabilizing_result = -1;
    public int stat_success_attemps;
    public int stat_fail_attemps;

    public float facePitch;
    public float faceYaw;
    public float fpse;
    public float graphicalScoreMax;

    public int[] faceStabilizedStatusHistory = new int[50];
    public int[] livenessMoveStatusHistory = new int[50];
    public byte[] userTags;

    public Rect faceTam = new Rect();
    public Rect lastFace = new Rect();
    public Rect lastFaceInScreen = new Rect();
    public Point lastLeftEyeInScreen;
    public Point lastRightEyeInScreen;

    public IFPhiWidgetQR QRValidator;
    public WidgetResourceManager RM;
    public volatile ExtractParams bestResult;
    public volatile ExtractParams lastImage;
    public volatile ExtractParams threadExtractingImage;
    public FPhiWidgetDrawerAbstract drawer;
    public Extractor extractor;
    public FPhiSurface fphiSurface;
    public MediaPlayer mediaPlayer;
    public FPhiWidgetGraph graph;
    public WidgetPreviewListener listener;
    public WidgetLivenessMode livenessMode = WidgetLivenessMode.LIVENESS_PASSIVE;
    public Camera.Size mPreviewSize;
    public List<ExtractParams> results = Collections.synchronizedList(new ArrayList<ExtractParams>());
    public Thread threadExtracting;

    public WidgetException lastWidgetError;

    private IFPhiWidgetEventListener widgetEventListener;
    private Camera camera;
    private int cameraId;
    private boolean cameraFront;
    private boolean cameraPreviewing;
    private final int rotationDisplay;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady;
    private View overlayView;
    private RectF previewRect;
    private String viewId;
    private List<HashMap<String, Object>> elements;
    private final HashMap<String, Object> attributesDraw = new HashMap<>();
    private final Paint debugPaint = new Paint();
    private long stateTime;
    private long widgetTime;
    /**
     * Kept for a movement check; no state of this graph asks for a direction.
     */
    private String forcedLivenessMoveDirection;
    private int desiredWidth, desiredHeight, desiredTolerance;

    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    private MediaCodec.BufferInfo bufferInfo;
    private int trackIndex;
    private boolean muxerStarted, recordingFailed;
    private long recordStartedAt;

    private static final String[] STABILIZED_STATUS = {"None", "Ok", "NotStabilized", "TooFar", "SunGlasses",
            "TooClose", "TooMuchMovement", "LowPerformance", "NoFrontal", "NoFrontalTooLeft", "NoFrontalTooRight",
            "NoFrontalTooDown", "NoFrontalTooUp", "NoColor", "LowQuality", "LowFaceQuality", "LowPatternQuality", "OkGlasses"};

    /**
     * The context must be the Activity that implements WidgetPreviewListener. The event listener
     * and the QR validator are built from the class names in the configuration.
     */
    public FPhiWidgetPreview(Context context, int rotation, Bundle params, ContentResolver contentResolver, int graphResId,
                             WidgetResourceManager rm, FPhiWidgetDrawerAbstract drawer) throws ExtractorException {
        super(context, params);
        this.listener = (WidgetPreviewListener) context;
        this.rotationDisplay = rotation;
        this.RM = rm;
        this.drawer = drawer;

        widgetEventListener = (IFPhiWidgetEventListener) newInstanceOf(getConfiguration().getIFPhiWidgetEventListener_classname());
        QRValidator = (IFPhiWidgetQR) newInstanceOf(getConfiguration().getIFPhiWidgetQR_classname());

        graph = new FPhiWidgetGraph(context, graphResId, this);

        addWidgetViews(context);
    }

    private static Object newInstanceOf(String className) {
        if (className == null || className.equals("")) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new WidgetException(WidgetExceptionType.BadConfiguration, "Class not usable: " + className);
        }
    }

    private void addWidgetViews(Context context) {
        surfaceView = new SurfaceView(context);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        overlayView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawOverlay(canvas);
            }
        };
        overlayView.setWillNotDraw(false);
        addView(surfaceView);
        addView(overlayView);
    }

    // ----- CONFIGURATION ----- //

    public void setMode(WidgetConfiguration conf) {
        livenessMode = conf.getLivenessMode();
        stabilizationMode = conf.getStabilizationMode();
        userTags = conf.getUserTags();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setForcedLivenessMoveDirection(String direction) {
        this.forcedLivenessMoveDirection = direction;
    }

    public void setResolutionDesiredWidth(String value) {
        desiredWidth = value != null ? Integer.parseInt(value) : 0;
    }

    public void setResolutionDesiredHeight(String value) {
        desiredHeight = value != null ? Integer.parseInt(value) : 0;
    }

    public void setResolutionDesiredTolerance(String value) {
        desiredTolerance = value != null ? Integer.parseInt(value) : 0;
    }

    /**
     * Starts the graph in "UCNothing". It leaves that state once a camera is set.
     */
    public void begin() {
        widgetTime = System.currentTimeMillis();
        graph.setInitialState("UCNothing");
    }

    // ----- GRAPH ----- //

    /**
     * The name is stored before the state is entered, so a state that sends a message from
     * onEnterState, and the Activity's onFinish, see the new name.
     */
    @Override
    public void newState(IWidgetState widgetState, String newStateName) {
        actualTime = System.currentTimeMillis();
        stateTime = actualTime;
        state = newStateName;
        viewId = drawer != null ? drawer.getViewIdFromState(newStateName) : null;
        elements = viewId != null ? RM.getElements(viewId) : null;
        startVideos();
        widgetState.onEnterState(this, newStateName);
        if (overlayView != null) {
            overlayView.postInvalidate();
        }
    }

    public String getState() {
        return state;
    }

    public void onBackPressed() {
        graph.sendMessage("UserCancel");
    }

    /**
     * Rebuilds the views and enters the current state again, for an Activity that comes back.
     */
    public void RegenerateWidget(Context context) {
        stopExtracting();
        removeAllViews();
        addWidgetViews(context);
        actualTime = System.currentTimeMillis();
        stateTime = actualTime;
        Log.w("FPhiWidget", "Regenerating widget!");
        graph.widgetStateOnEnterState(this, state);
    }

    /**
     * Events go to the listener named in the configuration, on the calling thread.
     */
    public void sendEvent(String type, String info) {
        if (widgetEventListener != null) {
            widgetEventListener.onEvent(System.currentTimeMillis(), type, info);
        }
    }

    /**
     * Records the error and tells the Activity once.
     */
    public void throwError(WidgetExceptionType type, String message) {
        lastWidgetError = new WidgetException(type, message);
        stopExtracting();
        if (listener != null) {
            WidgetPreviewListener l = listener;
            listener = null;
            l.onFinish();
        }
    }

    // ----- CAMERA ----- //

    /**
     * Sets the preview size, rotation and frame callback of the opened camera. The preview is
     * shown once the surface exists. The first camera starts the graph.
     */
    public void setCamera(Camera localCamera, int cameraId) {
        this.camera = localCamera;
        this.cameraId = cameraId;
        if (camera == null) {
            return;
        }
        final Camera.Parameters parameters = camera.getParameters();
        mPreviewSize = getOptimalPreviewSize(parameters.getSupportedPreviewSizes());
        if (mPreviewSize != null) {
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        }
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int degrees = rotationDisplay * 90;
        int rotation = cameraFront ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
        rotationCamera = rotation / 90;
        camera.setDisplayOrientation(rotation);
        // The display of a front camera is mirrored, so its frames need the opposite turn.
        if (cameraFront) {
            rotationCamera = (4 - rotationCamera) % 4;
        }
        camera.setParameters(parameters);
        camera.setPreviewCallback(previewCallback);
        startPreview();
        requestLayout();

        if (state.equals("UCNothing")) {
            graph.sendMessage(getConfiguration().getQRFlag() ? "StartQR" : "Start");
        }
    }

    private void startPreview() {
        if (camera == null || cameraPreviewing || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            cameraPreviewing = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call twice: the camera is stopped and released once.
     */
    public void releaseCamera() {
        if (camera != null) {
            if (cameraPreviewing) {
                camera.stopPreview();
            }
            camera.setPreviewCallback(null);
            camera.release();
        }
        cameraPreviewing = false;
        camera = null;
    }

    /**
     * Picks the first supported focus mode among continuous video, continuous picture, auto and
     * macro.
     */
    public void setCameraFocus(boolean front) {
        if (camera == null) {
            return;
        }
        try {
            final Camera.Parameters parameters = camera.getParameters();
            final List<String> modes = parameters.getSupportedFocusModes();
            if (modes == null) {
                return;
            }
            for (String mode : new String[]{Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                    Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO}) {
                if (modes.contains(mode)) {
                    Log.i("FPhiWidget", "Setting " + (front ? "front" : "back") + " camera focus mode to '" + mode + "'");
                    parameters.setFocusMode(mode);
                    camera.setParameters(parameters);
                    return;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e("FPhiWidget", "Error setting camera focus");
        }
    }

    /**
     * A size within the desired width and height (each give or take the tolerance) wins, the
     * closest first. Otherwise the widest size from 640 to 2000 pixels, at equal width the one
     * nearest the screen's ratio; if none is in that range, the first listed.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        if (desiredWidth > 0 && desiredHeight > 0) {
            Camera.Size best = null;
            int bestDistance = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                int dw = Math.abs(size.width - desiredWidth), dh = Math.abs(size.height - desiredHeight);
                if (dw <= desiredTolerance && dh <= desiredTolerance && dw + dh < bestDistance) {
                    best = size;
                    bestDistance = dw + dh;
                }
            }
            if (best != null) {
                return best;
            }
        }
        final DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final float screenRatio = (float) Math.max(metrics.widthPixels, metrics.heightPixels) / Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));
        Camera.Size optSize = sizes.get(0);
        float optimalRatio = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (size.width >= 640 && size.width <= 2000) {
                float ratioDistance = Math.abs((float) size.width / size.height - screenRatio);
                if (size.width > optSize.width || (size.width == optSize.width && ratioDistance < optimalRatio)) {
                    optSize = size;
                    optimalRatio = ratioDistance;
                }
            }
        }
        return optSize;
    }

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera coreCamera) {
            final long previousFrame = actualTimeCamera;
            actualTimeCamera = System.currentTimeMillis();
            // Capture time only counts while the extractor sees a face in bounds.
            if (state.equals("UCExtracting") && firstDetectionPerformed && !faceOutOfBounds && previousFrame > 0) {
                extractionTimePartial += actualTimeCamera - previousFrame;
            }
            if (recording) {
                encodeFrame(data);
            }
            graph.widgetStateOnNewFrame(FPhiWidgetPreview.this, data, coreCamera);
            if (overlayView != null) {
                overlayView.postInvalidate();
            }
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null && cameraPreviewing) {
            camera.stopPreview();
            cameraPreviewing = false;
        }
    }

    // ----- EXTRACTION ----- //

    public void generateExtractor() {
        try {
            extractor = new Extractor();
        } catch (ExtractorException e) {
            e.printStackTrace();
            throwError(WidgetExceptionType.BadExtractorConfiguration, e.getMessage());
        }
    }

    /**
     * Options for the stream: the liveness mode, user tags, raw template compression, the image
     * quality filter, and the Drawer's expected face region in the frame as the region of
     * interest.
     */
    public ExtractionOptions initializeExtractionOptions(WidgetLivenessMode livenessMode, byte[] userTags, boolean templateRawOptimized, Camera.Size previewSize) {
        final ExtractionOptions options = new ExtractionOptions();
        options.setLivenessTag(livenessMode.ordinal());
        if (userTags != null) {
            options.setUserTags(userTags);
        }
        options.setRawTemplatesCompressed(templateRawOptimized);
        if (previewSize != null) {
            final Rect region = drawer.getExpectedFaceRegion(previewSize.width, previewSize.height);
            options.setROI(new Rectangle(region.left, region.top, region.width(), region.height()));
        }
        try {
            options.setImageQualityFilter(getExtractionConfig().getImageQualityFilter());
        } catch (ExtractorException e) {
            e.printStackTrace();
        }
        return options;
    }

    public void stopExtracting() {
        threadExtractingMustFinish = true;
    }

    /**
     * Keeps the list ordered by facial score diagnostic, highest first, and at most max long.
     */
    public void saveImageToResults(List<ExtractParams> list, ExtractParams params, int max) {
        synchronized (list) {
            final int score = params.getExtractionResult().getFacialScoreDiagnostic();
            int i = 0;
            while (i < list.size() && list.get(i).getExtractionResult().getFacialScoreDiagnostic() >= score) {
                i++;
            }
            list.add(i, params);
            while (list.size() > max) {
                list.remove(list.size() - 1);
            }
        }
    }

    public void sortExtractionResultsByFacialScore(List<ExtractParams> list) {
        synchronized (list) {
            Collections.sort(list, (a, b) -> Integer.compare(b.getExtractionResult().getFacialScoreDiagnostic(), a.getExtractionResult().getFacialScoreDiagnostic()));
        }
    }

    /**
     * The first result with the highest facial score diagnostic becomes the best result.
     */
    public ExtractParams findBestExtractionResultByFacialScoreDiagnostic(List<ExtractParams> list) {
        synchronized (list) {
            for (ExtractParams params : list) {
                if (bestResult == null || params.getExtractionResult().getFacialScoreDiagnostic() > bestResult.getExtractionResult().getFacialScoreDiagnostic()) {
                    bestResult = params;
                }
            }
        }
        return bestResult;
    }

    public String printStabilizedStatus(int status) {
        return status >= 0 && status < STABILIZED_STATUS.length ? STABILIZED_STATUS[status] : String.valueOf(status);
    }

    // ----- GEOMETRY ----- //

    /**
     * Turns a rectangle by quarter turns inside the frame. Turns 1 and 3 give a rectangle in the
     * frame with its sides swapped. Example: (0,0,100,200) in 720x1280 at 1 becomes
     * (1080,0,1280,100).
     */
    public Rect rotateRect(Rect r, Rect frame, int rotation) {
        final int w = frame.width(), h = frame.height();
        switch (rotation) {
            case 1:
                return new Rect(h - r.bottom, r.left, h - r.top, r.right);
            case 2:
                return new Rect(w - r.right, h - r.bottom, w - r.left, h - r.top);
            case 3:
                return new Rect(r.top, w - r.right, r.bottom, w - r.left);
            default:
                return new Rect(r);
        }
    }

    /**
     * Maps a rectangle of the camera frame to the screen: turned upright, mirrored for a front
     * camera, and scaled into the place the camera preview has on screen.
     */
    public Rect fromCameraToScreen(Rect r, Rect frame, int rotation) {
        final Rect upright = rotateRect(r, frame, rotation);
        final boolean swap = rotation == 1 || rotation == 3;
        final float fw = swap ? frame.height() : frame.width();
        final float fh = swap ? frame.width() : frame.height();
        final RectF screen = previewRect != null ? previewRect : new RectF(0, 0, getWidth(), getHeight());
        final float sx = screen.width() / fw, sy = screen.height() / fh;
        float left = upright.left, right = upright.right;
        if (cameraFront) {
            left = fw - upright.right;
            right = fw - upright.left;
        }
        return new Rect(Math.round(screen.left + left * sx), Math.round(screen.top + upright.top * sy),
                Math.round(screen.left + right * sx), Math.round(screen.top + upright.bottom * sy));
    }

    public Point fromCameraToScreen(Point p, Rect frame, int rotation) {
        final Rect r = fromCameraToScreen(new Rect(p.x, p.y, p.x, p.y), frame, rotation);
        return new Point(r.left, r.top);
    }

    // ----- LAYOUT AND DRAWING ----- //

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * The Drawer places the camera preview: getLayout with no view gives its rectangle for the
     * upright camera size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int w = r - l, h = b - t;
        if (drawer == null) {
            return;
        }
        drawer.setCanvasSize(getContext(), w, h);
        int cw = 1, ch = 1;
        if (mPreviewSize != null) {
            cw = mPreviewSize.width;
            ch = mPreviewSize.height;
            if (rotationCamera == 1 || rotationCamera == 3) {
                cw = mPreviewSize.height;
                ch = mPreviewSize.width;
            }
        }
        final HashMap<String, Object> args = new HashMap<>();
        args.put("state", state);
        args.put("camera_width", cw);
        args.put("camera_height", ch);
        previewRect = drawer.getLayout(null, null, null, 0, 0, "Normal", args);
        if (previewRect != null) {
            surfaceView.layout((int) previewRect.left, (int) previewRect.top, (int) previewRect.right, (int) previewRect.bottom);
        } else {
            surfaceView.layout(-1, -1, 1, 1);
        }
        overlayView.layout(0, 0, w, h);
    }

    /**
     * "Warning" while the face has been out of bounds for more than a second, or while a scanned
     * QR code is refused; "Normal" otherwise.
     */
    private String getVariant() {
        switch (state) {
            case "UCExtracting":
            case "UCLivenessMoveStabilizing":
                return faceOutOfBounds && actualTime - clockShowWarning > 1000 ? "Warning" : "Normal";
            case "UCQR":
                return QRValid ? "Normal" : "Warning";
            default:
                return "Normal";
        }
    }

    private float getProgress() {
        if (state.equals("UCExtracting") && extractionDuration > 0) {
            return Math.min(1f, (float) extractionTimePartial / extractionDuration);
        }
        return 0f;
    }

    private void putDrawArguments(HashMap<String, Object> args, String type) {
        args.clear();
        args.put("state", state);
        args.put("progress", getProgress());
        args.put("faceStabilizedStatus", faceStabilizedStatus);
        args.put("liveness_move_last_result", stat_attempt_movement_result == 1);
        args.put("liveness_move_attempts", stat_success_attemps + stat_fail_attemps);
        args.put("eyesYLevel", (float) eyesYLevel);
        if (clockQRDetected != -1) {
            args.put("qr_detected", (actualTime - clockQRDetected) / 1000f);
        }
        if (mPreviewSize != null) {
            args.put("camera_width", mPreviewSize.width);
            args.put("camera_height", mPreviewSize.height);
        }
        if ("video".equals(type)) {
            args.put("player", fphiSurface);
        }
        if (debug) {
            args.put("debug", true);
            args.put("leftEye", lastLeftEyeInScreen);
            args.put("rightEye", lastRightEyeInScreen);
            args.put("facePitch", facePitch);
            args.put("faceYaw", faceYaw);
        }
    }

    /**
     * Draws every element of the state's view whose mode (a "|" list) holds the variant, or that
     * has no mode. A state without a view gets the Drawer's plain background.
     */
    protected void drawOverlay(Canvas canvas) {
        if (drawer == null) {
            return;
        }
        actualTime = System.currentTimeMillis();
        final float widgetSeconds = (actualTime - widgetTime) / 1000f;
        final float stateSeconds = (actualTime - stateTime) / 1000f;
        final String variant = getVariant();
        final List<HashMap<String, Object>> drawElements = elements;

        if (drawElements == null) {
            putDrawArguments(attributesDraw, null);
            drawer.draw(canvas, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null, null, null, widgetSeconds, stateSeconds, variant, attributesDraw);
        } else {
            for (HashMap<String, Object> element : drawElements) {
                final String mode = (String) element.get("mode");
                if (mode != null && !java.util.Arrays.asList(mode.split(Pattern.quote("|"))).contains(variant)) {
                    continue;
                }
                final String id = (String) element.get("id");
                final String type = (String) element.get("type");
                putDrawArguments(attributesDraw, type);
                final RectF layout = drawer.getLayout(viewId, id, type, widgetSeconds, stateSeconds, variant, attributesDraw);
                if (layout != null) {
                    drawer.draw(canvas, layout, viewId, id, type, widgetSeconds, stateSeconds, variant, attributesDraw);
                }
            }
        }
        if (graph.widgetState != null) {
            graph.widgetState.onDraw(this, canvas);
        }
        if (debug) {
            debugPaint.setTextSize(30f);
            debugPaint.setColor(Color.BLACK);
            canvas.drawText("State: " + state, 10, 30, debugPaint);
            canvas.drawText("Extractor rate: " + fpse + " fps", 10, 60, debugPaint);
        }
    }

    /**
     * Plays the first video element of the view that gets a layout; stops playback when there is
     * none.
     */
    private void startVideos() {
        if (elements != null) {
            for (HashMap<String, Object> element : elements) {
                if (!element.get("type").equals("video")) {
                    continue;
                }
                putDrawArguments(attributesDraw, "video");
                final String id = (String) element.get("id");
                if (drawer.getLayout(viewId, id, "video", 0, 0, "Normal", attributesDraw) == null) {
                    continue;
                }
                try {
                    final String path = RM.getVideoPath(RM.getResourceId(viewId, id, "value"));
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setLooping(true);
                    }
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    if (fphiSurface != null) {
                        fphiSurface.release();
                    }
                    fphiSurface = new FPhiSurface(mediaPlayer, path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    public void setBrightness(float brightness) {
        final Activity activity = (Activity) getContext();
        final WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.screenBrightness = brightness;
        activity.getWindow().setAttributes(attributes);
    }

    // ----- RECORDING ----- //

    /**
     * Records the camera frames as H.264 into the configured video file. A failure is sent as a
     * "RecordingError" event and recording is not tried again.
     */
    public void startRecording() {
        final String filename = getConfiguration().getVideoFilename();
        if (recording || recordingFailed || filename == null || filename.equals("") || mPreviewSize == null) {
            return;
        }
        try {
            final MediaFormat format = MediaFormat.createVideoFormat("video/avc", mPreviewSize.width, mPreviewSize.height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mPreviewSize.width * mPreviewSize.height * 15);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
            mediaCodec = MediaCodec.createEncoderByType("video/avc");
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            mediaMuxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
            recordingFailed = true;
            sendEvent("RecordingError", String.valueOf(e.getMessage()));
            return;
        }
        bufferInfo = new MediaCodec.BufferInfo();
        trackIndex = -1;
        muxerStarted = false;
        recordStartedAt = System.nanoTime();
        recording = true;
        sendEvent("Recording", "Start");
        sendEvent("RecordingFile", filename);
    }

    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        encodeFrame(null);
        releaseRecorder();
        sendEvent("Recording", "Stop");
    }

    private synchronized void releaseRecorder() {
        try {
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            if (mediaMuxer != null) {
                if (muxerStarted) {
                    mediaMuxer.stop();
                }
                mediaMuxer.release();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mediaCodec = null;
        mediaMuxer = null;
        muxerStarted = false;
    }

    /**
     * Queues one NV21 frame (as NV12, the encoder's layout) or, with null, the end of the stream,
     * and writes what the encoder has ready.
     */
    private synchronized void encodeFrame(byte[] data) {
        if (mediaCodec == null) {
            return;
        }
        try {
            final int in = mediaCodec.dequeueInputBuffer(data == null ? 10000 : 0);
            if (in >= 0) {
                final ByteBuffer buffer = mediaCodec.getInputBuffer(in);
                buffer.clear();
                final long presentationTimeUs = (System.nanoTime() - recordStartedAt) / 1000;
                if (data == null) {
                    mediaCodec.queueInputBuffer(in, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    final int luma = mPreviewSize.width * mPreviewSize.height;
                    buffer.put(data, 0, luma);
                    for (int i = luma; i + 1 < data.length; i += 2) {
                        buffer.put(data[i + 1]).put(data[i]);
                    }
                    mediaCodec.queueInputBuffer(in, 0, data.length, presentationTimeUs, 0);
                }
            }
            // At the end of the stream the encoder is drained for at most a second.
            for (int tries = 0; tries < 100; tries++) {
                final int out = mediaCodec.dequeueOutputBuffer(bufferInfo, data == null ? 10000 : 0);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    trackIndex = mediaMuxer.addTrack(mediaCodec.getOutputFormat());
                    mediaMuxer.setOrientationHint(90 * rotationCamera);
                    mediaMuxer.start();
                    muxerStarted = true;
                } else if (out >= 0) {
                    if (muxerStarted && bufferInfo.size != 0) {
                        mediaMuxer.writeSampleData(trackIndex, mediaCodec.getOutputBuffer(out), bufferInfo);
                    }
                    mediaCodec.releaseOutputBuffer(out, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                } else if (data != null) {
                    return;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // ----- RESULTS ----- //

    public ExtractParams getBestResult() {
        return bestResult;
    }

    /**
     * The widget itself rates no liveness: the passive capture leaves it to whoever checks the
     * template.
     */
    public LivenessDiagnostic getLivenessDiagnostic() {
        return LivenessDiagnostic.NotRated;
    }

    public String getQRData() {
        return QRData;
    }

    public List<ExtractParams> getResults() {
        return results;
    }

    public String getStatFinalString() {
        return stat_final_string;
    }

    /**
     * Stops capture, recording and playback, and closes the resources. The Activity calls it once
     * the camera is released.
     */
    public void cleanup() {
        stopExtracting();
        stopRecording();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (fphiSurface != null) {
            fphiSurface.release();
            fphiSurface = null;
        }
        removeAllViews();
        elements = null;
        drawer = null;
        RM.cleanup();
    }
}
