/*
 * Hosts a capture widget as an Activity. onCreate reads a WidgetConfiguration from the launching
 * intent, builds an FPhiWidgetPreview with the drawer and graph resource that subclasses supply,
 * and makes it the only content. onResume picks a front or back camera, opens it once camera
 * permission is granted and hands it to the preview. onPause, onStop and onDestroy stop extraction
 * and release the camera again. onFinish turns the preview's state and captured frames into a
 * WidgetResult, returns it to the caller through setResult and stores images in
 * WidgetPersistentData; mPreview must exist before onResume runs.
 */
package com.zaldedor.fphiwidgetcore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.imaging.ImageFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Clase principal abstrata de un widget de ZaldeDor que debe de tener todos los widgets.
 */
public abstract class FPhiWidgetAndroid extends Activity implements WidgetPreviewListener
{

    /**
     * cameraId is the index chosen by StartCameras and then opened in onResume or requestCamera;
     * mNumberOfCameras holds the count read there.
     */
    int cameraId, mNumberOfCameras;
    WidgetConfiguration conf;
    FPhiWidgetPreview mPreview;
    FrameLayout mainLayout;
    Camera camera;
    /**
     * Overwritten from the configuration in onCreate; onResume ignores it when the QR flag is set.
     */
    boolean preferredFrontCamera = true;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Full-screen frame that holds the preview; it becomes the content view only after the
        // preview is built without error.
        mainLayout = new FrameLayout( this );
        mainLayout.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( 512, 512 );
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 1000;

        final Bundle parameters = new Bundle();
        final Intent intent = getIntent();
        // Setting the class loader lets the Parcelable WidgetConfiguration be unmarshalled from
        // the extras.
        intent.setExtrasClassLoader( WidgetConfiguration.class.getClassLoader() );
        // The configuration is looked up first in a nested "bundle" extra, then as a direct
        // "configuration" extra, and a default is used when both are absent, so conf is never null
        // after this block.
        final Bundle b = intent.getBundleExtra( "bundle" );

        if ( null != b ) {
            conf = b.getParcelable( "configuration" );
        } else {
            conf = intent.getParcelableExtra( "configuration" );
        }
        if ( null == conf ) {
            conf = new WidgetConfiguration();
        }

        // The preview receives the configuration through this Bundle under the same
        // "configuration" key.
        parameters.putParcelable( "configuration", conf );

        // Clears data from any earlier run before a new capture starts, since onFinish writes
        // images into the shared WidgetPersistentData instance.
        WidgetPersistentData.Reset();

        getWindow().addFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );

        // Window features are requested here, before setContentView at the end of onCreate,
        // because Android rejects requestWindowFeature once content has been set.
        if ( conf.getFullscreen() )
        {
            // With a notch detected on API 21 or later, the window is laid out under the system
            // bars; otherwise the status bar is hidden with FLAG_FULLSCREEN and the action bar is
            // hidden if present.
            if ( hasNotch() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            {
                requestWindowFeature( Window.FEATURE_NO_TITLE );
                getWindow().clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
                getWindow().addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS );
            }
            else
            {
                requestWindowFeature( Window.FEATURE_NO_TITLE );
                getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN );
                getWindow().requestFeature( Window.FEATURE_ACTION_BAR );
                if ( null != getActionBar() )
                {
                    getActionBar().hide();
                }
            }
        }

        final Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize( size );

        try
        {

            final String resourcesPath = conf.getResourcesPath();
            final String locale = conf.getLocale();
            final WidgetResourceManager rm = new WidgetResourceManager( resourcesPath, locale, this );

            // The preview takes the current display rotation, the configuration Bundle, the
            // resource manager, and the subclass's graph resource and drawer.
            mPreview = new FPhiWidgetPreview( this
                    , getWindowManager().getDefaultDisplay().getRotation()
                    , parameters
                    , getContentResolver()
                    , getGraphResourceId( this )
                    , rm
                    , getDrawer( rm, conf ) );

            mPreview.setMode( conf );
            mPreview.setDebug( conf.getDebug() );

            // Raw parameter strings from the configuration go straight to the preview, which
            // interprets them.
            String livenessMoveDirection = conf.getParam( "LivenessMoveDirection" );
            mPreview.setForcedLivenessMoveDirection( livenessMoveDirection );

            mPreview.setResolutionDesiredWidth( conf.getParam( "DesiredCameraWidth" ) );
            mPreview.setResolutionDesiredHeight( conf.getParam( "DesiredCameraHeight" ) );
            mPreview.setResolutionDesiredTolerance( conf.getParam( "DesiredCameraTolerance" ) );

            // Kept in a field so onResume can apply it each time the activity returns to the
            // foreground.
            preferredFrontCamera = conf.getPreferredCamera();

            mPreview.begin();
        }
        catch ( WidgetException widgetException )
        {
            // A WidgetException is returned as is; any other exception is wrapped with its
            // message. In both cases the activity finishes canceled and returns before
            // setContentView, so the preview is never added to the layout.
            widgetException.printStackTrace();
            final Intent returnIntent = new Intent();
            returnIntent.putExtra( "result", new WidgetResult( widgetException ) );
            setResult( RESULT_CANCELED, returnIntent );
            finish();
            return;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            final Intent returnIntent = new Intent();
            returnIntent.putExtra( "result", new WidgetResult( new WidgetException( e.getMessage(), e ) ) );
            setResult( RESULT_CANCELED, returnIntent );
            finish();
            return;
        }

        mainLayout.addView( mPreview );

        setContentView( mainLayout );
    }

    /**
     * Returns origin unchanged; width, height and config are not read.
     */
    public static Bitmap GetBitmap( int width, int height, Bitmap origin, Bitmap.Config config )
    {
        return origin;
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onResume()
    {
        super.onResume();

        // A state other than "UCNothing" means the flow had already started, so the preview
        // rebuilds its widget against the current context on return.
        if ( !mPreview.getState().equals( "UCNothing" ) )
        {
            mPreview.RegenerateWidget( getBaseContext() );
        }

        // Locks the requested orientation to whatever the display shows now, so later device
        // rotation does not change the screen.
        setRequestedOrientation( getScreenOrientation( this ) );

        // The QR flag forces the back camera; otherwise the configured preference decides. For
        // example, QR false and a preferred front camera of false give useFront false.
        boolean useFront = !conf.getQRFlag();
        if(useFront){
            useFront = preferredFrontCamera;
        }
        StartCameras( useFront );
        try
        {
            // Without permission this starts a request with code 201 and skips opening;
            // onRequestPermissionsResult only acts on a denial.
            if ( checkCameraPermission() ) {
                camera = Camera.open( cameraId );
                mPreview.setCamera( camera, cameraId );
            }
        }
        catch ( RuntimeException runtimeException )
        {
            // Camera.open throws a RuntimeException when the camera cannot be opened; the preview
            // reports a HardwareError and setCameraFocus is skipped.
            runtimeException.printStackTrace();
            mPreview.throwError( WidgetExceptionType.HardwareError, runtimeException.getMessage() );
            return;
        }
        mPreview.setCameraFocus( useFront );
    }

    protected void onPause()
    {
        super.onPause();

        if ( null != mPreview )
        {
            mPreview.stopExtracting();
        }

        if ( null != camera )
        {
            try
            {
                if ( null != mPreview ) mPreview.releaseCamera();
                // camera is cleared even when release throws, so later lifecycle callbacks do not
                // try to release it again.
                camera = null;
            }
            catch ( Exception ex )
            {
                camera = null;
            }
        }
    }

    protected void onStop()
    {
        super.onStop();

        // Repeats onPause's teardown; after onPause camera is already null, so usually only
        // stopExtracting runs again here.
        if ( null != mPreview )
        {
            mPreview.stopExtracting();
        }

        if ( null != camera )
        {
            try
            {
                if ( null != mPreview ) mPreview.releaseCamera();
                camera = null;
            }
            catch ( Exception ex )
            {
                camera = null;
            }
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();

        if ( null != mPreview )
        {
            mPreview.stopExtracting();
        }

        if ( null != camera )
        {
            try
            {
                if ( null != mPreview ) mPreview.releaseCamera();
                camera = null;
            }
            catch ( Exception ex )
            {
                camera = null;
            }
        }

        // After the camera teardown, the preview is cleaned up and dropped, so the null checks in
        // other callbacks skip it from then on.
        if ( null != mPreview )
        {
            mPreview.cleanup();
            mPreview = null;
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }


    public void onBackPressed()
    {
        // Back handling goes to the preview; super.onBackPressed is not called, so Back does not
        // finish the activity by itself.
        mPreview.onBackPressed();
    }


    private Bitmap RotateImage( Bitmap source, int angle )
    {
        Matrix matrix = new Matrix();
        // angle is a quarter-turn index: 1, 2 and 3 rotate by 90, 180 and 270 degrees. -1, 0 and
        // any other value leave the identity matrix, so the bitmap is copied unrotated.
        switch ( angle )
        {
            case -1:
            case 0: { }break;
            case 1: { matrix.postRotate( 90 ); }break;
            case 2: { matrix.postRotate( 180 ); }break;
            case 3: { matrix.postRotate( 270 ); }break;
        }

        return Bitmap.createBitmap( source, 0, 0, source.getWidth(), source.getHeight(), matrix, true );
    }

    /**
     * The outcome is picked in this order: a recorded widget error, then cancel by user, then
     * timeout. Only when none of these applies is a successful result built; an extractor error
     * while reading it is returned canceled instead.
     */
    public void onFinish(){
        // Requests a garbage collection before the bitmaps below are allocated.
        System.gc();
        final Intent returnIntent = new Intent();

        if(mPreview.lastWidgetError != null
                && mPreview.lastWidgetError.getExceptionType() != WidgetExceptionType.None)
        {
            returnIntent.putExtra( "result", new WidgetResult( mPreview.lastWidgetError ) );
            setResult( RESULT_CANCELED, returnIntent );
        }
        else if ( mPreview.getState().equals( "UCCancelByUser" ) )
        {
            returnIntent.putExtra( "result", new WidgetResult( new WidgetException( WidgetExceptionType.StoppedManually ) ) );
            setResult( RESULT_CANCELED, returnIntent );
        }
        else if ( mPreview.getState().equals( "UCTimeout" ) )
        {
            returnIntent.putExtra( "result", new WidgetResult( new WidgetException( WidgetExceptionType.Timeout ) ) );
            setResult( RESULT_CANCELED, returnIntent );
        }
        else
        {
            // lastImage supplies the final diagnostic and templates; the best frame is read
            // separately from getBestResult below.
            final ExtractParams extractParams = mPreview.lastImage;
            WidgetResult result = null;
            try
            {

                result = new WidgetResult( extractParams.getExtractionResult().getFinalDiagnostic(),
                        extractParams.getExtractionResult().getTemplate(),
                        extractParams.getExtractionResult().getTemplateRaw(),
                        extractParams.getExtractionResult().getTemplateInfo(),
                        mPreview.getLivenessDiagnostic(),
                        mPreview.getQRData(),
                        extractParams.getExtractionResult().getFacialScoreDiagnostic(),
                        mPreview.getStatFinalString() );

                // Only with image logging enabled is every collected frame converted, optionally
                // cropped, rotated and added to WidgetPersistentData.
                if ( WidgetPersistentData.getInstance().isLogImages() )
                {
                    for ( int iter = 0; iter < mPreview.getResults().size(); iter++ )
                    {
                        final ExtractParams extractP = mPreview.getResults().get( iter );

                        Bitmap bImage;
                        // NV21 frames become a Bitmap by compressing them to JPEG and decoding the
                        // bytes. Other formats are copied as raw ARGB_8888 pixels, which needs
                        // width*height*4 bytes of data; for example, 640x480 needs 1,228,800
                        // bytes.
                        if ( extractP.getFormat() == ImageFormat.YUV_NV21 )
                        {
                            // The preview format is read from the open camera, so this path needs
                            // camera to be non-null.
                            final YuvImage yuvImage = new YuvImage(
                                    extractP.getExtractImageData(),
                                    camera.getParameters().getPreviewFormat(),
                                    extractP.getWidth(),
                                    extractP.getHeight(),
                                    null );

                            final ByteArrayOutputStream out = new ByteArrayOutputStream();
                            yuvImage.compressToJpeg( new Rect( 0, 0, extractP.getWidth(), extractP.getHeight() ),
                                    (int)( conf.getJPGQuality() * 100.0f ), out );
                            final byte[] imageBytes = out.toByteArray();
                            bImage = BitmapFactory.decodeByteArray( imageBytes, 0, imageBytes.length );
                        }
                        else
                        {
                            bImage = Bitmap.createBitmap( extractP.getWidth(), extractP.getHeight(), Bitmap.Config.ARGB_8888 );
                            final ByteBuffer buffer = ByteBuffer.wrap( extractP.getExtractImageData() );
                            bImage.copyPixelsFromBuffer( buffer );
                        }
                        // Debug cropping happens before rotation, so the face rectangle applies in
                        // unrotated frame coordinates.
                        if(mPreview.getExtractionConfig().getCropImageDebug()){
                            bImage = cropBitmap(bImage,extractP.getExtractionResult().getFace());
                        }
                        Bitmap bRotImage = RotateImage( bImage, extractP.getExtractRotation()  );
                        FPhiImage image = new FPhiImage( bRotImage, extractP.getExtractionResult(), extractP.getTime(), 0 );

                        WidgetPersistentData.getInstance().addImage( image );
                    }
                }

                // The best frame is stored twice: once in full, and once cropped around the face.
                // Both copies are rotated.
                final ExtractParams bestExtractParams = mPreview.getBestResult();
                if ( null != bestExtractParams )
                {
                    Bitmap bImage;
                    Bitmap bImageCropped;
                    if ( bestExtractParams.getFormat() == ImageFormat.YUV_NV21 )
                    {
                        final YuvImage yuvImage = new YuvImage(
                                bestExtractParams.getExtractImageData(),
                                camera.getParameters().getPreviewFormat(),
                                bestExtractParams.getWidth(),
                                bestExtractParams.getHeight(),
                                null);

                        final ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // The best frame always compresses at quality 100, whatever getJPGQuality
                        // returns.
                        yuvImage.compressToJpeg( new Rect( 0, 0, bestExtractParams.getWidth(), bestExtractParams.getHeight() ), 100, out );
                        final byte[] imageBytes =  out.toByteArray();
                        bImage = BitmapFactory.decodeByteArray( imageBytes, 0, imageBytes.length );
                        // The same bytes are decoded twice, so the copy to be cropped is a
                        // separate bitmap from the full one.
                        bImageCropped = BitmapFactory.decodeByteArray( imageBytes, 0, imageBytes.length );
                    }
                    else
                    {
                        bImage = Bitmap.createBitmap( bestExtractParams.getWidth(), bestExtractParams.getHeight(), Bitmap.Config.ARGB_8888 );
                        final ByteBuffer buffer = ByteBuffer.wrap( bestExtractParams.getExtractImageData() );
                        bImage.copyPixelsFromBuffer( buffer );
                        // Likewise, a second raw bitmap is filled from the same data for cropping.
                        bImageCropped = Bitmap.createBitmap( bestExtractParams.getWidth(), bestExtractParams.getHeight(), Bitmap.Config.ARGB_8888 );
                        final ByteBuffer croppedBuffer = ByteBuffer.wrap( bestExtractParams.getExtractImageData() );
                        bImageCropped.copyPixelsFromBuffer( croppedBuffer );
                    }

                    Bitmap bRotBestImage = RotateImage( bImage, bestExtractParams.getExtractRotation()  );
                    FPhiImage bestImage = new FPhiImage( bRotBestImage, bestExtractParams.getExtractionResult(), bestExtractParams.getTime(), 0 );
                    WidgetPersistentData.getInstance().setBestImage( bestImage );

                    // Cropping comes before rotation to match the face rectangle's unrotated
                    // coordinates.
                    Bitmap bRotImageCropped = RotateImage(cropBitmap(bImageCropped,bestExtractParams.getExtractionResult().getFace()), bestExtractParams.getExtractRotation());
                    FPhiImage imageCropped = new FPhiImage( bRotImageCropped, bestExtractParams.getExtractionResult(), bestExtractParams.getTime(), 0 );
                    WidgetPersistentData.getInstance().setBestImageCropped( imageCropped );
                }
            }
            catch ( ExtractorException extractorException )
            {
                extractorException.printStackTrace();
                // An ExtractorException replaces any result built so far with an error result,
                // which leads to RESULT_CANCELED below.
                result = new WidgetResult( new WidgetException( extractorException.getMessage(), extractorException ) );
            }

            returnIntent.putExtra( "result", result );
            // result is non-null on both paths above; the activity reports OK only when the result
            // carries no exception.
            setResult( null == result.getException() ? RESULT_OK : RESULT_CANCELED, returnIntent );
        }
        // After finish, the preview is hidden and the exit transition animation is disabled.
        finish();
        mPreview.setVisibility(View.GONE);
        overridePendingTransition( 0, 0 );
    }


    /**
     * Switches to the requested camera at runtime. Nothing is caught here, so a Camera.open
     * failure propagates to the caller.
     */
    public void requestCamera( boolean useFront )
    {
        StartCameras( useFront );
        camera = Camera.open( cameraId );
        mPreview.setCamera( camera, cameraId );
    }

    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Request code 2 carries a WidgetPermissions.PermissionResultType in the "permission"
        // extra. A camera or settings denial ends the widget canceled; other values are ignored.
        if( requestCode == 2 )
        {
            final WidgetPermissions.PermissionResultType permissionResult = (WidgetPermissions.PermissionResultType)data.getSerializableExtra( "permission" );
            switch ( permissionResult )
            {
                case Camera_Denied: {
                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra( "result", new WidgetResult( new WidgetException( WidgetExceptionType.CameraPermissionDenied, "Camera permission denied" ) ) );
                    setResult( RESULT_CANCELED, returnIntent );
                    finish();
                } break;
                case Settings_Denied: {
                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra( "result", new WidgetResult( new WidgetException( WidgetExceptionType.SettingsPermissionDenied, "Settings permission denied" ) ) );
                    setResult( RESULT_CANCELED, returnIntent );
                    finish();
                } break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only if CAMERA is already granted; otherwise it starts the asynchronous request
     * with code 201 and returns false.
     */
    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    201);
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 201 (camera) and 225 (write storage) are handled alike: a denial finishes the
        // widget canceled with the matching exception type, and a grant does nothing here.
        switch (requestCode) {
            case 201: {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as denied.
                if (grantResults.length <= 0  || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra( "result", new WidgetResult( new WidgetException( WidgetExceptionType.CameraPermissionDenied, "Camera permission denied" ) ) );
                    setResult( RESULT_CANCELED, returnIntent );
                    finish();
                }
                break;
            }
            case 225: {
                if (grantResults.length <= 0  || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra( "result", new WidgetResult( new WidgetException( WidgetExceptionType.WriteStoragePermissionDenied, "Write storage permission denied" ) ) );
                    setResult( RESULT_CANCELED, returnIntent );
                    finish();
                }
            }
        }
    }

    /**
     * Scans every camera and keeps the last index facing the requested way; if none matches,
     * cameraId keeps its previous value (0 on first use). For example, with camera 0 back and
     * camera 1 front, front=true gives 1.
     */
    private void StartCameras( boolean front )
    {
        mNumberOfCameras = Camera.getNumberOfCameras();

        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for ( int i = 0; i < mNumberOfCameras; i++ )
        {

            Camera.getCameraInfo( i, cameraInfo );
            if ( ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) && front )
            {
                cameraId = i;
            }
            else if ( ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) && !front )
            {
                cameraId = i;
            }
        }
    }

    /** Depends upon the current devices orientation, returns the screen
     * including standard (landscape / portrait) and reverse (landscape / portrait)
     * ActivityInfo.SCREEN_ORIENTATION
     */
    protected static int getScreenOrientation( Activity activity )
    {
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        final int orientation = activity.getResources().getConfiguration().orientation;

        // UNSPECIFIED is returned for configuration values other than portrait and landscape.
        int result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        switch ( orientation )
        {
            case Configuration.ORIENTATION_PORTRAIT: {
                // For example, a portrait display at ROTATION_180 gives REVERSE_PORTRAIT, while
                // ROTATION_270 still maps to PORTRAIT.
                result = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } break;
            case Configuration.ORIENTATION_LANDSCAPE: {
                // In landscape, ROTATION_0 and ROTATION_90 give LANDSCAPE and the other two give
                // REVERSE_LANDSCAPE.
                result = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } break;
            default:
                break;
        }

        return result;
    }

    // ----- OVERRIDE ELEMENTS ----------- //
    protected abstract FPhiWidgetDrawerAbstract getDrawer( WidgetResourceManager rm, WidgetConfiguration c );
    /**
     * Subclasses supply this graph resource id and the drawer declared above; both are passed to
     * the preview in onCreate.
     */
    protected abstract int getGraphResourceId( Context context );

    /**
     * Crops a region scaled by the crop percent around the face centre, clamped to the bitmap. A
     * face with zero width or height returns the input bitmap itself.
     */
    private Bitmap cropBitmap(Bitmap bitmapIn, Rect face)
    {
        Bitmap bitmapCropped = bitmapIn;

        if(face.width()>0 && face.height() >0){

            // For example, a 100x120 face centred at (200,300) with a percent of 1.5 gives
            // 150x180, so the rectangle spans x 125..275 and y 210..390 before clamping.
            double cropWeight = mPreview.getExtractionConfig().getCropImagePercent();
            double width = face.width() * cropWeight;
            double height = face.height() *  cropWeight;
            double x = width/2;
            double y = height/2;

            Rect rectFace = new Rect((int) ( face.centerX()-x),
                    (int) (face.centerY()-y),
                    (int) ( face.centerX()+x),
                    (int) ( face.centerY()+y));

            if(rectFace.left<0){rectFace.left=0;}
            if(rectFace.top<0){rectFace.top=0;}
            // Right and bottom are clamped to width-1 and height-1, so a crop reaching the edge
            // ends one pixel short of it.
            if(rectFace.right >=bitmapIn.getWidth()){rectFace.right=bitmapIn.getWidth()-1;}
            if(rectFace.bottom >=bitmapIn.getHeight()){rectFace.bottom=bitmapIn.getHeight()-1;}


            bitmapCropped = Bitmap.createBitmap( bitmapIn,
                    rectFace.left,
                    rectFace.top,
                    rectFace.width(),
                    rectFace.height());

        }
        return bitmapCropped;
    }

    // A status bar taller or shorter than the standard 24dp is taken as a notch.
    private boolean hasNotch() {
        int expectedStatusBarHeight = 24;
        int actualStatusBarHeight = 0;
        int resourceId = 0;

        // The 24dp standard is converted to pixels with the system density, so 24dp becomes 72 px
        // at density 3.0.
        expectedStatusBarHeight = Math.round(expectedStatusBarHeight * Resources.getSystem().getDisplayMetrics().density);
        resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            actualStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // The result is false when the status_bar_height resource is missing, because actualStatusBarHeight
        // stays 0.
        return actualStatusBarHeight != 0 && actualStatusBarHeight != expectedStatusBarHeight;
    }
}
