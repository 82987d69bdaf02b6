package com.zaldedor.fphiselphidwidgetcore;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A camera preview with an overlay drawn on top. It is driven by a state graph: touches, clicks,
 * swipes and video ends become graph messages, and each element of the current state is laid out
 * and drawn every frame.
 */
public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph {
    private long actualTime;
    private Camera camera;
    private int cameraId;
    private boolean debug;
    private float downX;
    private float downY;
    private Camera.Size mPreviewSize;
    private int meteringStatus;
    private float overlayView_x;
    private float overlayView_y;
    private String resourceParent;
    private int rotationCamera;
    WidgetSelphIDDocumentType scanType;
    int stateFrameCounter;
    long stateTime;
    private String state = "";
    private String statePrev = "";
    private boolean stateChanging = false;
    List<HashMap<String, Object>> elements = null;
    List<HashMap<String, Object>> elementsPrev = null;
    FPhiWidgetGraph graph = null;
    HashMap<String, Object> attributesLayout = new HashMap<>();
    HashMap<String, Object> attributesDraw = new HashMap<>();
    int fpsCount = 0;
    long fpsTime = 0L;
    float fps = 0.0f;
    float fpse = 0.0f;
    int videoWidth = 1;
    int videoHeight = 1;
    private boolean action_down = false;
    private boolean testing = false;
    IFPhiWidgetSelphIDEventListener widgetEventListener = null;
    private long startCapture = 0L;
    private String captureError = "";
    Bitmap lastDocumentImage = null;
    Bitmap cameraImageCropped = null;
    private boolean meteringEnabled = true;
    WidgetSelphIDResult results = new WidgetSelphIDResult();
    private FPhiSurface fphiSurface;
    private MediaPlayer mediaPlayer;
    long widgetTime;
    private float _screenDensity;
    private WidgetResourceManager RM;
    FPhiWidgetDrawerC.FPhiWidgetDrawerAbstract drawer;
    private TextPaint textPaint;
    private SurfaceView surfaceView;
    private FPhiWidgetOverlay overlayView;
    private SurfaceHolder surfaceHolder;

    /**
     * Maps a rectangle from overlay pixels to camera frame pixels, clamps it to the frame, turns
     * it back to the sensor's orientation and aligns it down to multiples of 4. Example: a
     * 1080x1920 screen with a 1280x720 camera at rotation 1 works in a 720x1280 frame with scale
     * 0.667, so screen x 540 lands on camera x 360.
     */
    private Rect transformFromScreenToCamera(Rect rectScreen, int screenWidth, int screenHeight, int cameraWidth, int cameraHeight) {
        RectF result = new RectF(rectScreen);
        // Rotations 1 and 3 are quarter turns, so the camera frame is upright only with its sides
        // swapped.
        if (rotationCamera == 1 || rotationCamera == 3) {
            int aux = cameraWidth;
            cameraWidth = cameraHeight;
            cameraHeight = aux;
        }
        // The larger of the two ratios is used for both axes, so the aspect ratio is kept.
        float scaleFactor = Math.max(((float) cameraWidth) / ((float) screenWidth), ((float) cameraHeight) / ((float) screenHeight));
        float dwScreen2 = ((float) screenWidth) / 2.0f;
        float dhScreen2 = ((float) screenHeight) / 2.0f;
        float dwCamera2 = ((float) cameraWidth) / 2.0f;
        float dhCamera2 = ((float) cameraHeight) / 2.0f;
        // Scaling is done about the centres, so the screen centre always maps to the camera
        // centre.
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
        // 4 minus the rotation undoes the turn; with rotation 0 this passes 4, which falls to the
        // default case and leaves the rectangle as it is.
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
     * Turns a rectangle by quarter turns inside a width x height frame. Cases 1 and 3 give a
     * rectangle in a height x width frame. Example: (0,0,100,200) in 720x1280 at rotation 1
     * becomes (1080,0,1280,100).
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
     * Plays only the first video element that gets a layout, then returns. Playback is stopped
     * only when no video element gets one.
     */
    protected void startVideos(Context context) {
        for (HashMap<String, Object> element : this.elements) {
            if (element.get("type").equals("video")) {
                RectF layoutObject = null;
                if (this.drawer != null) {
                    // The layout is queried at time 0 with an empty mode, only to see whether the
                    // element is shown.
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
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
    }

    protected void drawOverlay(Canvas canvas) {
        this.stateFrameCounter++;
        this.actualTime = System.currentTimeMillis();
        this.fpsCount++;
        // Frames are counted over windows of more than 500 ms. Example: 15 frames in 500 ms gives
        // 30 fps. The count restarts at 1 because the current frame opens the next window. fpsTime
        // starts at 0, so the first reading is close to 0.
        if (this.actualTime - this.fpsTime > 500) {
            this.fps = ((float) this.fpsCount) / (((float) (this.actualTime - this.fpsTime)) / 1000.0f);
            this.fpsCount = 1;
            this.fpsTime = this.actualTime;
        }
        String N = this.state;
        String N_prev = this.statePrev;
        List<HashMap<String, Object>> elements_layout = this.elements;
        String RM_parent = this.resourceParent;
        // While the state is changing, the previous state is still drawn
        if (this.stateChanging) {
            elements_layout = this.elementsPrev;
            N = N_prev;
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
                    // split takes a regular expression, and a bare "|" would match the empty
                    // string, so it is quoted to split on the literal bar.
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
                    this.attributesDraw.put("debug", Boolean.valueOf(this.debug));
                    this.attributesDraw.put("state", N);
                    this.attributesDraw.put("state_prev", N_prev);
                    this.attributesDraw.put("progress", Float.valueOf(0.0f));
                    this.attributesDraw.put("croppedImage", this.cameraImageCropped);
                    // Every element gets the same base attributes. The map is cleared and refilled
                    // for each element, so no values carry over from one element to the next.
                    this.attributesDraw.put("documentType", getPresetType(this.scanType).toLowerCase());
                    if (elements_layout.get(i_e).get("type").equals("video")) {
                        this.attributesDraw.put("player", this.fphiSurface);
                    } else if (elements_layout.get(i_e).get("type").equals("camera")) {
                        if (this.mPreviewSize != null) {
                            this.attributesDraw.put("width", Integer.valueOf(this.mPreviewSize.width));
                            this.attributesDraw.put("height", Integer.valueOf(this.mPreviewSize.height));
                        }
                    }
                    switch (RM_parent) {
                        case "CaptureIDFront":
                        case "CaptureIDBack":
                            this.attributesDraw.put("cameraImageCropped", this.cameraImageCropped);
                            this.attributesDraw.put("startCapture", Float.valueOf(((float) (this.actualTime - this.startCapture)) / 1000.0f));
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
                            // Ramps from 0 to 1 over the first half second of the state. At 0.25 s
                            // it is 0.5, and it stays at 1 afterwards.
                            this.attributesDraw.put("progress_flip_card", Float.valueOf(CLAMP01(stateSeconds / 0.5f)));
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
                        layoutObject = this.drawer.getLayout(RM_parent, (String) this.elements.get(i_e).get("id"), (String) this.elements.get(i_e).get("type"), widgetSeconds, stateSeconds, "Normal", this.attributesDraw);
                    }
                    // The layout is stored even when null; onClick hit-tests against this value,
                    // so an element without a layout cannot be clicked.
                    elements_layout.get(i_e).put("layout", layoutObject);
                    if (layoutObject != null) {
                        this.drawer.draw(getContext(), canvas, layoutObject, RM_parent, (String) elements_layout.get(i_e).get("id"), (String) elements_layout.get(i_e).get("type"), widgetSeconds, stateSeconds, "Normal", this.attributesDraw);
                    }
                }
            }
            // With no elements, or no element list at all, the drawer gets the whole canvas with
            // null ids and only the state.
            if (elements_layout.size() == 0) {
                this.attributesDraw.clear();
                this.attributesDraw.put("state", N);
                if (this.drawer != null) {
                    this.drawer.draw(getContext(), canvas, new RectF(0.0f, 0.0f, (float) canvas.getWidth(), (float) canvas.getHeight()), null, null, null, widgetSeconds, stateSeconds, "Normal", this.attributesDraw);
                }
            }
        } else {
            this.attributesDraw.clear();
            this.attributesDraw.put("state", N);
            if (this.drawer != null) {
                this.drawer.draw(getContext(), canvas, new RectF(0.0f, 0.0f, (float) canvas.getWidth(), (float) canvas.getHeight()), null, null, null, widgetSeconds, stateSeconds, "Normal", this.attributesDraw);
            }
        }
        if (this.debug) {
            this.textPaint.setTextSize(30.0f);
            this.textPaint.setColor(-16777216);
            this.textPaint.setStyle(Paint.Style.FILL);
            canvas.drawText("State: " + this.state, 10.0f, (float) 30, this.textPaint);
            canvas.drawText("Canvas size: " + canvas.getWidth() + "x" + canvas.getHeight(), 10.0f, (float) 60, this.textPaint);
            int y = 60;
            if (this.mPreviewSize != null) {
                canvas.drawText("Camera size: " + this.mPreviewSize.width + "x" + this.mPreviewSize.height, 10.0f, (float) 90, this.textPaint);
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
        // Requests another draw of the overlay after every frame.
        this.overlayView.invalidate();
    }

    @Override
    public void onClick(View v) {
        float pixels = toPixels(48.0f);
        float pixels2 = toPixels(5.0f);
        if (this.elements == null) {
            return;
        }
        // Goes from the last element to the first, so the element drawn last, on top, wins the hit
        // test.
        for (int i_e = this.elements.size() - 1; i_e >= 0; i_e--) {
            RectF rectF = (RectF) this.elements.get(i_e).get("layout");
            // Tiny elements are ignored; the others get a touch area of at least 48dp
            if (rectF != null && rectF.width() >= pixels2 && rectF.height() >= pixels2) {
                // The touch area grows to at least 48dp around the centre. Example: a 20dp wide
                // element gets 14dp on each side.
                float offset_x = Math.max(pixels - rectF.width(), 0.0f) / 2.0f;
                float offset_y = Math.max(pixels - rectF.height(), 0.0f) / 2.0f;
                // The position is the last one onTouch recorded, not a position carried by the
                // click.
                if (this.overlayView_x >= rectF.left - offset_x && this.overlayView_x < rectF.right + offset_x
                        && this.overlayView_y >= rectF.top - offset_y && this.overlayView_y < rectF.bottom + offset_y) {
                    String val_id = (String) this.elements.get(i_e).get("id");
                    String val_clicked = "Click//" + val_id;
                    // Only an element with a transition for its own click message takes the click.
                    // Otherwise the generic "Click" message is sent.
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

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.overlayView_x = event.getX();
            this.overlayView_y = event.getY();
            this.action_down = true;
            this.downX = event.getX();
            this.downY = event.getY();
            // Returning false on down lets the view's own handling go on, so a tap can still
            // become a click.
            return false;
        }
        // Swipe direction in degrees, -1 when there is none
        int direction = -1;
        if (action == MotionEvent.ACTION_MOVE) {
            this.overlayView_x = event.getX();
            this.overlayView_y = event.getY();
            if (this.action_down) {
                // Distances are divided by the density to get dp when it is known. A gesture fires
                // once the dominant axis passes 40dp. Clearing action_down stops one gesture from
                // firing twice.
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
        // Angles follow screen axes, where y grows downward: 0 right, 90 down, 180 left, 270 up.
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
        // After a swipe has been decided the rest of the gesture is consumed, so the view does not
        // also report a click. A short tap leaves action_down set and returns false.
        return !this.action_down;
    }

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
        // Build.SUPPORTED_ABIS exists only from API 21, so older devices get no "abis" key.
        if (Build.VERSION.SDK_INT >= 21) {
            sb.append(" \"abis\": [");
            String[] SUPPORTED_ABIS = Build.SUPPORTED_ABIS;
            boolean comma = false;
            for (String abi : SUPPORTED_ABIS) {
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
     * The listener runs on a new thread for each event, so it never blocks the touch or draw path.
     * The order of delivery between events is not guaranteed.
     */
    private void sendEvent(final String type, final String info) {
        if (this.widgetEventListener != null) {
            // The timestamp is the time of the last drawn frame, taken before the thread starts.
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
     * meteringStatus uses 0 disabled, 1 enabled and 2 not available, which is how the debug
     * overlay reads it.
     */
    private void setMetering() {
        try {
            if (this.meteringEnabled) {
                Camera.Parameters p;
                try {
                    // A null or failing camera is dropped here and the method returns, leaving
                    // meteringStatus unchanged.
                    p = this.camera.getParameters();
                } catch (RuntimeException ex) {
                    this.camera = null;
                    return;
                }
                if (p.getMaxNumMeteringAreas() > 0) {
                    this.meteringStatus = 1;
                    List<Camera.Area> meteringAreas = new ArrayList<>();
                    // Camera.Area coordinates span -1000..1000 over the frame, so this is a
                    // centred box of a quarter of the width and 30% of the height, at the maximum
                    // weight of 1000.
                    meteringAreas.add(new Camera.Area(new Rect(-125, -150, 125, 150), 1000));
                    p.setMeteringAreas(meteringAreas);
                    this.camera.setParameters(p);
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

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Restarting before notifying makes the video loop, and the graph gets "VideoFinished" at
        // the end of every loop.
        mediaPlayer.start();
        this.graph.sendMessage(getContext(), "VideoFinished");
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.videoWidth = mediaPlayer.getVideoWidth();
        this.videoHeight = mediaPlayer.getVideoHeight();
        // Redraws so the next frame uses the new video size. videoWidth and videoHeight hold 1
        // until a video is prepared.
        invalidate();
    }

    /**
     * Does nothing while testing. Extraction is stopped before the views are removed. A new
     * SurfaceView replaces the old one and registers this class for its callbacks.
     */
    protected void RegenerateWidget() {
        if (!this.testing) {
            stopExtracting();
            removeAllViews();
            this.surfaceView = new SurfaceView(getContext());
            this.surfaceHolder = this.surfaceView.getHolder();
            this.surfaceHolder.addCallback(this);
            // 3 is SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS.
            this.surfaceHolder.setType(3);
            addWidgetViews();
            this.actualTime = System.currentTimeMillis();
            // The current state is entered again to rebuild the widget, except in "UCNothing".
            if (!this.state.equals("UCNothing")) {
                Log.w("<SelphID>", "Regenerating widget!");
                newState(this.state);
            }
        }
    }

    /**
     * The overlay is added after the surface so that it sits above the camera preview.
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
     * Picks the first supported focus mode in this order: continuous-video, continuous-picture,
     * auto, macro, fixed. If none of them is supported, the focus mode is left as it is. A failing
     * getParameters drops the camera.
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
            // 1 is Camera.CameraInfo.CAMERA_FACING_FRONT. The facing is used only in the log line.
            if (info.facing == 1) {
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

    protected void startAutomata() {
        // Sends "SetMode//side,scanMode,tutorial". The tutorial value is 0 when the tutorial is
        // off, 2 for a passport and 1 for other document types.
        this.graph.sendMessage(getContext(), "SetMode//" + getConfiguration().getDocumentSide().getValue() + "," + getConfiguration().getScanMode().getValue() + "," + (getConfiguration().getTutorialFlag() ? getConfiguration().getDocumentType() == WidgetSelphIDDocumentType.DTPassport ? 2 : 1 : 0));
    }
}
