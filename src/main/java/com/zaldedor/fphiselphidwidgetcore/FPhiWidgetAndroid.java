/*
 * Hosts a document capture screen as an abstract activity that subclasses finish by supplying a
 * drawer and the raw resource id of the state graph. onCreate reads a parcelable "configuration"
 * from the launching intent, or uses a default one, and sets window flags. It then builds the
 * resource and document managers and an FPhiWidgetPreview, and puts the preview's graph into
 * "UCNothing". onResume asks for camera permission and opens the chosen camera; if permission is
 * granted later, onRequestPermissionsResult opens it instead, and onPause stops extraction and
 * releases it. Each exit that sets a result passes a WidgetSelphIDResult under the "result" extra,
 * and only onFinish's default branch returns RESULT_OK.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class FPhiWidgetAndroid extends Activity implements WidgetPreviewListener {

    /**
     * Camera this activity currently holds, or null. onResume opens one only while this is null,
     * and onPause sets it back to null.
     */
    Camera camera = null;
    /**
     * Stays -1 until StartCameras picks an id, and is then passed to Camera.open.
     */
    int cameraId = -1;
    FPhiWidgetPreview mPreview;
    FrameLayout mainLayout;
    WidgetSelphIDConfiguration conf;
    /**
     * Copied from the configuration in onCreate, and read by onResume to choose between the front
     * and back camera.
     */
    boolean preferredFrontCamera = false;
    boolean permissionWriteSettings;
    /**
     * Saved across recreation only when true; when the key is absent, restoring gives false.
     */
    boolean askingWriteSettings = false;
    /**
     * True when WidgetPersistentData holds a testing image. In that case no camera is opened and
     * the preview runs hidden.
     */
    boolean testing = false;

    /**
     * Called once in onCreate, after the passport overrides below, so for passports the side
     * passed in is always DSFront.
     */
    protected abstract FPhiWidgetDrawerC.FPhiWidgetDrawerAbstract getDrawer(WidgetResourceManager resourceManager, WidgetSelphIDDocumentType documentType, WidgetSelphIDDocumentSide documentSide, WidgetSelphIDScanMode scanMode);

    /**
     * Resource id passed to FPhiWidgetPreview as its graph; the application context is used to
     * resolve it.
     */
    protected abstract int getGraphResourceId(Context context);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = new Bundle();

        Intent intent = getIntent();
        ClassLoader cl = WidgetSelphIDConfiguration.class.getClassLoader();

        // The class loader must be set before getParcelableExtra, or the configuration class
        // cannot be unparcelled from the extras.
        intent.setExtrasClassLoader(cl);

        // A missing extra gives null, and the line below then swaps in a default configuration
        // instead of failing.
        conf = intent.getParcelableExtra("configuration");

        if (conf == null)
            conf = new WidgetSelphIDConfiguration();

        // The preview receives the configuration through this bundle, which is built here and
        // handed to its constructor.
        extras.putParcelable("configuration", conf);

        if (WidgetPersistentData.getInstance().getTestingImage() != null) {
            testing = true;
        }

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        if (conf.getFullscreen()) {

            // Only without a notch and below API 26 is the legacy path taken: the title is removed
            // and FLAG_FULLSCREEN is set. These window features must be requested before
            // setContentView, which runs at the end of onCreate. Otherwise, on Lollipop and above,
            // the layout extends behind a transparent status bar.
            if (!hasNotch() && (Build.VERSION.SDK_INT < 26)) {

                requestWindowFeature(Window.FEATURE_NO_TITLE);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.requestFeature(Window.FEATURE_ACTION_BAR);

                if (getActionBar() != null)
                    getActionBar().hide();
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    View decorView = window.getDecorView();
                    // This first call replaces any existing UI flags, and the next line ORs the
                    // hide-navigation layout flag on top, so both flags end up set.
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    window.setStatusBarColor(Color.TRANSPARENT);
                }
            }
        }

        // Get screen rotation
        WindowManager mWinMgr = getWindowManager();
        // Rotation at creation time, passed to the preview constructor.
        int displayRotation = mWinMgr.getDefaultDisplay().getRotation();

        // Calculate point size
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        try {

            // Passport
            if (conf.getDocumentType() == WidgetSelphIDDocumentType.DTPassport) {
                conf.setDocumentSide(WidgetSelphIDDocumentSide.DSFront);
                conf.setWizardMode(false);
                conf.setTokenPreviousCaptureData("");
            }

            String resourcesPath = conf.getResourcesPath();
            String locale = conf.getLocale();

            WidgetResourceManager resourceManager = new WidgetResourceManager(resourcesPath, locale, this);

            String modelsPath = conf.getDocumentModels();
            WidgetDocumentManager documentManager = null;

            // The models path is used only when it is non-empty and its manager reports itself
            // initialized. Otherwise the manager is built from the resources path and the document
            // type.
            if (modelsPath != null && !modelsPath.equals("")) {
                WidgetDocumentManager wDocManager = new WidgetDocumentManager(modelsPath);

                if (wDocManager.isInitialized())
                    documentManager = wDocManager;
            }

            if (documentManager == null) {
                documentManager = new WidgetDocumentManager(resourcesPath, conf.getDocumentType(), this);
            }

            mPreview = new FPhiWidgetPreview(this, displayRotation, extras, getContentResolver(), getGraphResourceId(getApplicationContext()), resourceManager, documentManager, getDrawer(resourceManager, conf.getDocumentType(), conf.getDocumentSide(), conf.getScanMode()));
            mPreview.setDebug(conf.getDebug());

            mPreview.setMode(conf.getDocumentType(), conf.getDocumentSide(), conf.getScanMode(), conf.getSpecificData(), conf.getShowAfterCapture(), conf.getWizardMode(), conf.getTutorialFlag(), conf.getTutorialOnlyFlag(), conf.isPreferredFrontCamera());
            mPreview.setLicense(conf.getLicense());
            mPreview.setTokenPreviousCaptureData(conf.getTokenPreviousCaptureData());

            preferredFrontCamera = conf.isPreferredFrontCamera();

            // setInitialState calls the graph's event handler right away, so the preview sees
            // "UCNothing" before any content is set.
            mPreview.graph.setInitialState("UCNothing");

        } catch (WidgetException e1) {
            e1.printStackTrace();
            Intent result = new Intent();
            WidgetSelphIDResult data = new WidgetSelphIDResult(e1);
            result.putExtra("result", data);
            setResult(RESULT_CANCELED, result);
            finish();
            return;
        } catch (Exception e2) {
            e2.printStackTrace();
            Intent result = new Intent();
            WidgetSelphIDResult data = new WidgetSelphIDResult(new WidgetException(e2.getMessage(), e2));
            result.putExtra("result", data);
            setResult(RESULT_CANCELED, result);
            finish();
            return;
        }

        if (mPreview == null) {
            finish();
            return;
        }

        if (testing) {

            // The optional splash layout is given as a resource id in decimal text. A non-numeric
            // value throws NumberFormatException, which nothing here catches.
            String layout = conf.getParam("splash_screen_layout");
            if (layout != null)
                setContentView(Integer.parseInt(layout));

            overridePendingTransition(0, 0);

            // In testing mode the preview is never set as the content view; the automaton is
            // started directly while the view stays hidden.
            mPreview.setVisibility(View.GONE);
            mPreview.startAutomata();

        } else {
            setContentView(mPreview);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // A tutorial-only run skips the camera setup below and the widget regeneration.
        if (mPreview.tutorialOnly)
            return;

        boolean prefrontChooser = preferredFrontCamera;

        // Pins the activity to the orientation the device is in right now.
        setRequestedOrientation(getScreenOrientation(this));

        try {
            if (!testing) {

                // Request Permissions. A camera already opened by onRequestPermissionsResult, which
                // runs just before this resume, is kept.
                if (camera == null && checkPermissions()) {

                    StartCameras(prefrontChooser);
                    // Camera.open throws a RuntimeException when the camera is unavailable; the
                    // catch below turns that into a HardwareError result.
                    camera = Camera.open(cameraId);

                    mPreview.setCamera(camera, cameraId);
                    mPreview.setCameraFocus();
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            Intent result = new Intent();
            WidgetSelphIDResult data = new WidgetSelphIDResult(new WidgetException(WidgetExceptionType.HardwareError));
            result.putExtra("result", data);
            setResult(RESULT_CANCELED, result);
            finish();
        }

        // Runs on every resume that is not tutorial-only, including in testing mode and after a
        // permission request has just started.
        mPreview.RegenerateWidget();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Extraction is stopped before the camera is released.
        if (mPreview != null)
            mPreview.stopExtracting();

        if (camera != null) {

            try {
                if (mPreview != null)
                    mPreview.releaseCamera();

                // The field is cleared whether or not releasing throws, so the next onResume
                // always tries to open a camera again.
                camera = null;

            } catch (Exception ex) {
                camera = null;
            }
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        ViewGroup root = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);

        int viewCount = root.getChildCount();

        // Children are removed from the last index down, so the indices still to visit do not
        // shift while views are removed.
        for (int i = viewCount - 1; i >= 0; --i) {
            View view = root.getChildAt(i);
            root.removeView(view);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (askingWriteSettings) {
            outState.putBoolean("askingWriteSettings", askingWriteSettings);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        askingWriteSettings = savedInstanceState.getBoolean("askingWriteSettings");
    }

    @Override
    public void onBackPressed() {

        // No super call is made, so Back never finishes the activity by itself; the preview
        // decides what to do.
        if (mPreview != null)
            mPreview.onBackPressed();
    }

    /**
     * The buffer is rewound so the copy starts at position 0. It must hold enough bytes for the
     * whole bitmap: for example, 640x480 in ARGB_8888 needs 640*480*4 = 1,228,800 bytes. Otherwise
     * copyPixelsFromBuffer throws.
     */
    public static Bitmap GetBitmap(int width, int height, ByteBuffer buffer, Bitmap.Config config) {

        ((Buffer) buffer).rewind();

        Bitmap newBitmap = Bitmap.createBitmap(width, height, config);

        newBitmap.copyPixelsFromBuffer(buffer);

        return newBitmap;
    }

    private Bitmap RotateImage(Bitmap rotateImage, int rotation) {

        Matrix matrix = new Matrix();

        // Surface rotation codes 1, 2 and 3 map to 90, 180 and 270 degrees; any other value keeps
        // the image upright.
        switch (rotation) {
            case 1:
                matrix.postRotate(90);
                break;
            case 2:
                matrix.postRotate(180);
                break;
            case 3:
                matrix.postRotate(270);
                break;
            default:
                break;
        }

        // A new, filtered bitmap is returned. With rotation 1, a 640x480 input comes out as
        // 480x640.
        return Bitmap.createBitmap(rotateImage, 0, 0, rotateImage.getWidth(), rotateImage.getHeight(), matrix, true);
    }

    @Override
    public void onFinish() {

        if (mPreview == null) {
            finish();
            return;
        }

        System.gc();

        Intent result = new Intent();

        // A recorded error whose type is not None takes precedence over the final graph state.
        if (mPreview.lastWidgetError != null && mPreview.lastWidgetError.getExceptionType() != WidgetExceptionType.None) {

            mPreview.results.setException(mPreview.lastWidgetError);
            result.putExtra("result", mPreview.results);
            setResult(Activity.RESULT_CANCELED, result);
        } else {

            switch (mPreview.getState()) {
                case "UCTimeout":
                    mPreview.results.setException(new WidgetException(WidgetExceptionType.Timeout));
                    result.putExtra("result", mPreview.results);
                    setResult(Activity.RESULT_CANCELED, result);
                    break;

                case "UCCancelByUser":
                    // A cancel result is built fresh with only the last action and the capture
                    // progress, not from the accumulated results.
                    WidgetSelphIDResult data = new WidgetSelphIDResult(new WidgetException(WidgetExceptionType.StoppedManually), mPreview.getResults().lastActionBeforeClose, mPreview.getResults().captureProgress);
                    result.putExtra("result", data);
                    setResult(Activity.RESULT_CANCELED, result);
                    break;

                // Any final state other than timeout or cancel counts as success and returns the
                // accumulated results.
                default:

                    result.putExtra("result", mPreview.results);
                    setResult(Activity.RESULT_OK, result);
            }
        }

        mPreview.setVisibility(View.GONE);
        overridePendingTransition(0, 0);

        mPreview.releaseCamera();

        finish();
        // Cleared after finish(); onPause and onFinish check for null, so a second call finishes
        // without touching the preview.
        mPreview = null;
    }

    /**
     * Called by the preview to switch cameras. Unlike onResume, it does not set the focus after
     * opening.
     */
    @Override
    public void requestCamera(boolean frontCamera) {

        StartCameras(frontCamera);
        camera = Camera.open(cameraId);

        mPreview.setCamera(camera, cameraId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 2:

                // Request 2 expects a serializable "permission" extra. Only the two denial types
                // end the activity; any other type leaves it running.
                WidgetPermissions.PermissionResultType result = (WidgetPermissions.PermissionResultType) data.getSerializableExtra("permission");

                switch (result) {
                    case Settings_Denied: {
                        Intent resultI = new Intent();
                        resultI.putExtra("result", new WidgetSelphIDResult(new WidgetException(WidgetExceptionType.SettingsPermissionDenied)));
                        setResult(RESULT_CANCELED, resultI);
                        finish();
                        break;
                    }
                    case Camera_Denied: {
                        Intent resultI = new Intent();
                        resultI.putExtra("result", new WidgetSelphIDResult(new WidgetException(WidgetExceptionType.CameraPermissionDenied)));
                        setResult(RESULT_CANCELED, resultI);
                        finish();
                        break;
                    }
                    default:
                        break;
                }
        }
    }

    /**
     * Returns true only when camera permission is already granted. Otherwise it starts request
     * 201, whose answer arrives in onRequestPermissionsResult, and returns false.
     */
    private boolean checkPermissions() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 201);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 201: {
                // An empty grant array, as for an interrupted request, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Reads the preference from the configuration; onCreate copied the same value
                    // into preferredFrontCamera.
                    boolean prefrontChooser = conf.isPreferredFrontCamera();

                    setRequestedOrientation(getScreenOrientation(this));

                    if (!testing) {
                        StartCameras(prefrontChooser);
                        camera = Camera.open(cameraId);

                        mPreview.setCamera(camera, cameraId);
                        mPreview.setCameraFocus();
                    }

                    mPreview.RegenerateWidget();

                    // Tells the preview that permission was granted during this run.
                    mPreview.cameraPermissionAccepted = true;

                } else {

                    Intent result = new Intent();
                    result.putExtra("result", new WidgetSelphIDResult(new WidgetException(WidgetExceptionType.CameraPermissionDenied, "Camera permission denied")));
                    setResult(RESULT_CANCELED, result);
                    finish();
                }
                break;
            }
            // For request 225, a denial or an empty answer ends the activity with
            // WriteStoragePermissionDenied; a grant needs no action here.
            case 225: {
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Intent result = new Intent();
                    result.putExtra("result", new WidgetSelphIDResult(new WidgetException(WidgetExceptionType.WriteStoragePermissionDenied, "Write storage permission denied")));
                    setResult(RESULT_CANCELED, result);
                    finish();
                }
                break;
            }
            default:
        }
    }

    /**
     * In testing mode cameraId is left unchanged. A configured id other than -1 is used as is,
     * without any check.
     */
    private void StartCameras(boolean prefrontChooser) {

        if (testing)
            return;

        int id_camera_selected = conf.getCameraId();

        if (id_camera_selected != -1) {
            cameraId = id_camera_selected;
            return;
        }
        // Otherwise the cameras are scanned. Each camera facing the preferred way is opened
        // briefly to read its focus modes, and the first one supporting continuous video,
        // continuous picture, auto or macro focus is chosen.
        int mNumberOfCameras = Camera.getNumberOfCameras();

        // Find the ID of the default camera
        CameraInfo cameraInfo = new CameraInfo();
        int index_camera = -1;

        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            // cameraId is set to every camera visited on the wanted side. Example with back
            // preferred: camera 0 is back with fixed focus, 1 is front, 2 is back with auto focus;
            // cameraId becomes 0, 1 is skipped, then 2 qualifies and the loop stops at 2.
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT && prefrontChooser) {
                cameraId = i;
                Camera camera = Camera.open(i);

                Camera.Parameters parameters = camera.getParameters();

                List<String> focusModes = parameters.getSupportedFocusModes();

                if (focusModes != null) {

                    boolean continuousVideo = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    boolean continuousPicture = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    boolean autoFocus = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
                    boolean macro = focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO);

                    // The probe handle is released before choosing, so the caller's Camera.open
                    // can open this id again.
                    camera.release();

                    if (continuousVideo || continuousPicture || autoFocus || macro) {
                        index_camera = i;
                        break;
                    }

                }
            } else {
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK && !prefrontChooser) {

                    cameraId = i;
                    Camera camera = Camera.open(i);

                    Camera.Parameters parameters = camera.getParameters();

                    List<String> focusModes = parameters.getSupportedFocusModes();

                    if (focusModes != null) {

                        boolean continuousVideo = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        boolean continuousPicture = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        boolean autoFocus = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
                        boolean macro = focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO);

                        camera.release();

                        if (continuousVideo || continuousPicture || autoFocus || macro) {
                            index_camera = i;
                            break;
                        }

                    }
                }
            }
        }

        // When no camera qualifies, cameraId keeps the last camera on the wanted side. When no
        // camera faces that way, cameraId keeps its earlier value.
        if (index_camera != -1) {
            cameraId = index_camera;
        }
    }

    protected static int getScreenOrientation(Activity act) {

        int rotation = act.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = act.getResources().getConfiguration().orientation;
        int screen_orientation = -1;

        // Portrait with rotation 0 or 270 gives PORTRAIT, and any other rotation gives
        // REVERSE_PORTRAIT. Landscape with 0 or 90 gives LANDSCAPE, and any other gives
        // REVERSE_LANDSCAPE. Any other configuration returns -1, which is
        // SCREEN_ORIENTATION_UNSPECIFIED.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                screen_orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270 ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                screen_orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ?
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }

        return screen_orientation;
    }

    private boolean hasNotch() {

        boolean hasNotch = false;
        // The default is 24dp in pixels; for example, at density 2.75 it is round(66.0) = 66.
        int defaultStatusBarHeight = Math.round(Resources.getSystem().getDisplayMetrics().density * 24.0F);
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // Any status bar height that differs from the 24dp default counts as a notch: at density
        // 2.75, a height of 88 gives true and 66 gives false. A missing resource leaves the height
        // at 0, which gives false.
        if (statusBarHeight != 0 && statusBarHeight != defaultStatusBarHeight) {
            hasNotch = true;
        }

        return hasNotch;
    }
}
