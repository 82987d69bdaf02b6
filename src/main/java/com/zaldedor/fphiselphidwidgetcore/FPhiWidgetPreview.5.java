package com.zaldedor.fphiselphidwidgetcore;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zaldedor.fphiselphidandroidlib.FPBSelphIDDocumentRawData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener,
	View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph {


	/**
	 * Joins the two parts as "document/version" and yields null if either part is null.
	 */
	private String getDocumentCaptured(String document, String version){
		if(document != null && version != null)
			return document + "/" + version;
		return null;
	}

	/**
	 * In testing mode each failed image counts as one finished test. The last one reports
	 * "Timeout" and the others report "Error//InvalidDocument".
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

	private void exitProcessingImageSuccessfully(){
		processing_image = false;
	}


	/**
	 * Quality is a 0..1 fraction scaled to the 0..100 JPEG scale, e.g. 0.95 becomes 95. PNG is
	 * lossless, so quality is ignored when autoclean is false. Returns null for a null image or
	 * when formatting fails.
	 */
	private String tokenizeImage(Bitmap img, String mncap, boolean autoclean, float quality){
		if(img == null)
			return null;
		quality *= 100;
		Log.d("<SelphID>", "Tokenizing '"+mncap+"'");

		FPBSelphIDDocumentRawData myToken = new FPBSelphIDDocumentRawData();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(autoclean) {
			img.compress(Bitmap.CompressFormat.JPEG, (int) quality, baos);
		}
		else{
			img.compress(Bitmap.CompressFormat.PNG, 100, baos);
		}
		HashMap<String, byte[]> map_img = new HashMap<String, byte[]>();
		map_img.put(mncap, baos.toByteArray());
		myToken.addImageData(map_img);

		// The extra data entry is added only when extra data has been set.
		if (token_extra_data != null) {
			HashMap<String, String> map_extra = new HashMap<String, String>();
			map_extra.put("ExtraData", token_extra_data);
			myToken.addExtraData(map_extra);
		}


		boolean bRet = myToken.formatRawData();
		return (bRet) ? myToken.getFormattedRawBase64() : null;
	}


	private String tokenizeOCRResults(HashMap<String, String> mocrparams) {
		Log.d("<SelphID>", "Tokenizing 'OCR results'");

		FPBSelphIDDocumentRawData myToken= new FPBSelphIDDocumentRawData();
		myToken.addDocumentData(mocrparams);

		if (token_extra_data != null) {
			HashMap<String, String> map_extra = new HashMap<String, String>();
			map_extra.put("ExtraData", token_extra_data);
			myToken.addExtraData(map_extra);
		}

		boolean bRet = myToken.formatRawData();
		return (bRet) ? myToken.getFormattedRawBase64() : null;
	}


	/**
	 * Outside testing, tokenizing runs on a worker thread, and tokenizingFinished is the only
	 * signal that it is done. In testing it runs on the caller's thread so results are ready on
	 * return.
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

		// The flag is volatile so other threads see it. It is cleared first so no reader treats a
		// half-filled result as done.
		tokenizingFinished = false;

		float quality = getConfiguration().getTokenImageQuality();
		final float autoclean_resizeFactor = (quality >= 0.8f) ? 1.0f : 0.5f; // with a token quality of at least 0.8 (=80%) the full resolution is used, otherwise the image is scaled by half

		// Each token is built only while still null, so a second run skips work already done. The
		// scaled bitmap replaces the stored image, e.g. quality 0.7 turns 1000x600 into 500x300.
		if(results.tokenFrontDocument==null) {
			if(results.documentFrontImage != null)
				results.documentFrontImage = Bitmap.createScaledBitmap(results.documentFrontImage,
						(int) (results.documentFrontImage.getWidth() * autoclean_resizeFactor),
						(int) (results.documentFrontImage.getHeight() * autoclean_resizeFactor),
						true);
			results.setTokenFrontDocument(tokenizeImage(results.documentFrontImage, "DocumentFrontImage", true, quality));
		}
		if(results.tokenFaceImage==null){
			results.setTokenFaceImage(tokenizeImage(results.faceImage, "FaceImage", true, 0.95f));
		}
		// The raw image is turned by rotationCamera quarter turns before encoding, e.g. 3 gives
		// 270 degrees.
		if(results.tokenRawFrontDocument==null){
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


	private void tokenizeBackImagesImpl(){

		tokenizingFinished = false;

		float quality = getConfiguration().getTokenImageQuality();
		final float autoclean_resizeFactor = (quality >= 0.8f) ? 1.0f : 0.5f; // with a token quality of at least 0.8 (=80%) the full resolution is used, otherwise the image is scaled by half

		// The same rules as for the front side apply: build only missing tokens and store the
		// scaled bitmap back.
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

	private Camera camera;
	private int cameraId, rotationDisplay, rotationCamera;
	private List<Camera.Size> mSupportedPreviewSizes;
	private Camera.Size mPreviewSize;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private int canvasWidth, canvasHeight;

	private boolean cameraPreviewing=false, cameraReleased =false;

	/**
	 * Only widths from 640 to 2000 compete, and the widest wins. If none is in range, the first
	 * listed size is returned. At equal width, the ratio closest to the screen ratio seen so far
	 * wins. For a 2400x1080 screen (ratio 2.22), 1920x864 beats 1920x1080 (ratio 1.78).
	 */
	private Camera.Size getOptimalPreviewSizeBestResolution(List<Camera.Size> sizes) {

		if (sizes == null || sizes.size() == 0)
			return null;

		Camera.Size optSize = sizes.get(0);

		//--------------------------------------------
		// check the screen ratio

		float optimal_ratio = Float.MAX_VALUE;
		// The context must be an Activity, or this cast throws.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// We get the current screen ratio (it does not matter which one is greater or smaller)
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		float screenRatio = (float)Math.max(width, height)/Math.min(width, height);
		//--------------------------------------------

		// searching for max preview size
		for (Camera.Size size : sizes) {

			if ((size.width >= 640) && (size.width <= 2000)){
				// we want to use better resolution
				if(size.width > optSize.width){
					optSize = size;
				}
				// If we have the same resolution, then we choose the one that has ratio similar to the screen ratio
				else if(size.width == optSize.width){

					float predictedRatio = (float)size.width/(float)size.height;
					if(Math.abs(predictedRatio - screenRatio) < optimal_ratio){
						optSize = size;
						optimal_ratio = Math.abs(predictedRatio - screenRatio);
					}
				}
			}
		}

		Log.v("<SelphID>", "Calculated Preview Size (" + optSize.width + "x" + optSize.height + ")");

		return optSize;
	}



	// ONBACKPRESSED

	public void onBackPressed(){
		graph.sendMessage(getContext(), "UserCancel");
	}

	String tokenPreviousCaptureData = "";
	WidgetSelphIDResult results = new WidgetSelphIDResult();


	private float _screenDensity;

	@Override
	public void onMeasure(int w, int h) {
		int W = resolveSize(getSuggestedMinimumWidth(), w);
		int H = resolveSize(getSuggestedMinimumHeight(), h);
		// This only ever sets the flag. A portrait measure keeps it set for later layouts.
		if (H > W)
			orientationSwitched=true;

		measureChildren(w, h);
		setMeasuredDimension(W, H);

		try {
			if(mSupportedPreviewSizes == null && camera != null)
				mSupportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();

			if(mSupportedPreviewSizes != null && camera != null) {
				mPreviewSize = getOptimalPreviewSizeBestResolution(getAvailablePreviewSizes());
				// A preview whose short side is under 720 is reported, e.g. 960x540 triggers the
				// event and 1280x720 does not.
				if(mPreviewSize != null && Math.min(mPreviewSize.width, mPreviewSize.height) < 720)
					sendEvent("FeatureNotSupported", "HDCameraPreview");
			}
		}
		catch(RuntimeException e){}
	}

	protected List<Camera.Size> getAvailablePreviewSizes(){
		ArrayList<Camera.Size> sizes = new ArrayList<>();
		List<Camera.Size> previewSizes;
		try {
			camera.getParameters().getSupportedPictureSizes();
			previewSizes = camera.getParameters().getSupportedPreviewSizes();
		}
		catch(RuntimeException e){
			// A failing camera is dropped, and the empty list makes the size chooser return null.
			camera = null;
			return sizes;
		}
		for (Camera.Size size : previewSizes)
			sizes.add(size);

		if(sizes.size() == 0)
			return previewSizes;
		return sizes;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(getChildCount() == 0)
			return;

		int W = r - l;
		int H = b - t;

		if(drawer != null) {
			Context context = getContext();
			Window w1 = ((Activity) context).getWindow();

			float cutoutSize = 0;
			float blackBarsSize = 0;

			// Insets of the cutout and the system bars when the window is laid out without limits
			boolean noLimits =(w1.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0;
			// Insets are read only for a no-limits window. The cutout safe inset (API 28+) is
			// preferred and the stable inset (API 23+) is the fallback.
			if(noLimits) {
				DisplayCutout displayCutout;
				if(Build.VERSION.SDK_INT >= 28) {
					displayCutout = w1.getDecorView().getRootWindowInsets().getDisplayCutout();
					if (displayCutout != null) {
						cutoutSize = displayCutout.getSafeInsetTop();
					}
				}

				if(Build.VERSION.SDK_INT >= 23) {
					if (cutoutSize == 0)
						cutoutSize = w1.getDecorView().getRootWindowInsets().getStableInsetTop();
				}

				if(Build.VERSION.SDK_INT >= 28) {
					displayCutout = w1.getDecorView().getRootWindowInsets().getDisplayCutout();
					if (displayCutout != null) {
						blackBarsSize = displayCutout.getSafeInsetBottom();
					}
				}

				if (Build.VERSION.SDK_INT >= 23) {
					if (blackBarsSize == 0)
						blackBarsSize = w1.getDecorView().getRootWindowInsets().getStableInsetBottom();
				}
			}

			// Without any inset, the system navigation bar height resource is used, or 0 if that
			// resource is missing.
			if(blackBarsSize == 0) {
				Resources resources = (Resources) context.getResources();
				int id1 = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
				blackBarsSize = (id1 > 0) ? (resources.getDimensionPixelSize(id1)) : 0;
			}

			drawer.setCanvasSize(context, W, H, cutoutSize, blackBarsSize);
		}

		canvasWidth = W;
		canvasHeight = H;
		int cw=W, ch=H;

		if(mPreviewSize!=null){
			cw = mPreviewSize.width;
			ch = mPreviewSize.height;
		}
		// The dimensions are clamped to 1 so no zero size reaches the drawer.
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
		// This swap stacks on the portrait swap above, so both together restore the original
		// order.
		if(swapCameraDimensions) {
			attributesLayout.put("camera_width", ch);
			attributesLayout.put("camera_height", cw);
		}
		else {
			attributesLayout.put("camera_width", cw);
			attributesLayout.put("camera_height", ch);
		}
		RectF rect = null;

		if(!tutorialOnly && drawer!=null)
			rect = drawer.getLayout(null, null, null, 0.0f, 0.0f, "Normal", attributesLayout);

		//- previewView
		if(rect!=null)
			surfaceView.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
		else
			surfaceView.layout(-1, -1, 1, 1);

		// The state machine starts only from "UCNothing", so later layouts do not restart it.
		if(getState().equals("UCNothing"))
			startAutomata();

		if(overlayView != null)
			overlayView.layout(l, t, r, b);

		stateChanging=false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera != null) {
			if(cameraPreviewing) {
				cameraPreviewing = false;
				camera.stopPreview();
				camera.setPreviewCallback(null);
				Log.i("<SelphID>", "Camera stopped!");
			}
			// In testing the camera is marked released but never actually released.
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
				for (Camera.Size size : parameters.getSupportedPictureSizes()) {
					// The first picture size within 0.01 of the preview ratio is used, e.g.
					// 1920x1080 for a 1280x720 preview. If none matches, the picture size is left
					// as it was.
					if(Math.abs((float) size.width / size.height - previewRatio) < 0.01f) {
						parameters.setPictureSize(size.width, size.height);
						break;
					}
				}

				String forcedRotationParam = getConfiguration().getParam("force_camera_rotation");
				int forcedRotation;
				if(forcedRotationParam != null) {
					// A non-numeric value throws NumberFormatException here, and a value outside
					// 0..3 stops with an AssertionError.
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
					// The display orientation is already set, so this mirror only affects
					// rotationCamera used for images, e.g. 1 becomes 3. Forced rotations are never
					// mirrored.
					if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						rotationCamera = (4 - rotationCamera) % 4;
				}

				camera.setPreviewCallback(SetPreviewCallBack());
				try {
					camera.setPreviewDisplay(surfaceView.getHolder());
				}
				catch(Exception e){
					e.printStackTrace();
				}

				if(cameraReleased) {
					cameraReleased = false;
					camera = Camera.open(cameraId);
				}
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
	 * With no holder yet, the surfaceChanged call returns at once, and the preview starts only
	 * when the surface arrives.
	 */
	protected void setCamera(Camera localCamera, int cameraId){
		cameraReleased = false;
		cameraPreviewing = false;
		camera = localCamera;
		this.cameraId = cameraId;
		surfaceChanged(surfaceHolder, 0, 0, 0);
	}

	/**
	 * The two flags make repeated calls harmless. The camera is stopped and released at most once.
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
		// rotationDisplay counts quarter turns. Example: a back camera with orientation 90 on a
		// display at 1 gives (90 - 90 + 360) % 360 = 0. A front camera with orientation 270 at 1
		// gives (360 - 0) % 360 = 0.
		switch(rotationDisplay){
			case 1: degrees = 90; break;
			case 2: degrees = 180; break;
			case 3: degrees = 270; break;
		}
		int result;
		if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			result = (360 - (info.orientation + degrees) % 360) % 360;
		else
			result = (info.orientation - degrees + 360) % 360;
		return result / 90;
	}


	String license, specificData;
	WidgetSelphIDDocumentType scanType;
	WidgetSelphIDDocumentSide scanSide;
	WidgetSelphIDScanMode scanMode;
	private String state="", statePrev="";
	private boolean stateChanging=false;
	FPhiWidgetGraph graph = null;
	HashMap<String, Object> attributesLayout = new HashMap<String, Object>();

	private boolean testing=false, orientationSwitched, debug;
	private int numTests=0;
	private volatile int numTestsDone=0;
	private volatile boolean tokenizingFinished=false;
	private volatile boolean processing_image=false;
	FPhiWidgetDrawerC.FPhiWidgetDrawerAbstract drawer;
	private FPhiWidgetOverlay overlayView;
	String token_extra_data;


	boolean tutorial=false, tutorialOnly=false, preferredFrontCamera=false;

	protected void setDebug(boolean debug){ this.debug=debug; }
	protected void setLicense(String license){ this.license=license; }
	protected void setTokenPreviousCaptureData(String tokenPreviousCaptureData){ this.tokenPreviousCaptureData = tokenPreviousCaptureData; }
	boolean wizardMode = true, showAfterCapture=false, swapCameraDimensions;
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
	 * Multiplies by the stored screen density, e.g. 10 at density 2.5 gives 25 pixels.
	 */
	private float toPixels(float value){ return value*_screenDensity; }


}
