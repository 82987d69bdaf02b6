package com.zaldedor.fphiwidgetcore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;

public abstract class FPhiWidgetDrawerAbstract{

    protected WidgetResourceManager rm;
    protected WidgetLivenessMode livenessMode;
    protected boolean TutorialFlag;
    protected boolean QRFlag;

    /**
     * The liveness mode, QR and tutorial flags are copied once here. Later changes to the
     * configuration are not seen by the drawer.
     */
    public FPhiWidgetDrawerAbstract(WidgetResourceManager rm, WidgetConfiguration configuration)
    {
        this.rm = rm;
        this.livenessMode = configuration.getLivenessMode();
        this.QRFlag = configuration.getQRFlag();
        this.TutorialFlag = configuration.getTutorialFlag();
    }

    public abstract void setState(String state, String subState);

    /**
     * Draw UI with viewId and elementId int Canvas
     * @param canvas where to draw
     * @param stateLayout layout of state
     * @param viewId view
     * @param elementId element of the view
     * @param nodeType element type
     * @param progress progress
     * @param time time
     * @param variant variant
     * @param args arguments
     */
    public void draw( Canvas canvas,
                      RectF stateLayout,
                      String viewId, String elementId,
                      String nodeType,
                      float progress,
                      float time,
                      String variant,
                      HashMap<String, Object> args
                    ) {}

    public abstract void setCanvasSize( Context pContext, float viewWidth, float viewHeight );

    /** Extract area in the current Drawer for the @param viewId
     * @param viewId View
     * @return Return area for the view or null
     */
    public RectF getLayout(String viewId, String elementId,
    String nodeType,
    float progress,
    float time,
    String variant,
    HashMap<String, Object> args){return null;}

    /**
     * Region where the face is expected in a preview of the given size.
     */
    public abstract Rect getExpectedFaceRegion(int previewWidth, int previewHeight );


    /**
     * Returns the smaller scale factor, so the original fits inside the zoomed size on both axes.
     * Example: 1280x720 to 1920x1080 gives 1.5, while 1280x720 to 1920x720 gives 1.0.
     */
    public float getCameraZoom( int originalWidth, int originalHeight, int zoomedWidth, int zoomedHeight )
    {
        // Float division: an original width or height of 0 gives infinity or NaN rather than an
        // exception.
        return ( Math.min( (float)zoomedWidth / (float)originalWidth, (float)zoomedHeight / (float)originalHeight ) );
    }


    public abstract String getViewIdFromState(String uc);

    /**
     * Define if a extract is valid
     * @param face local Rect detected
     * @param leftEye left eye local coordinates if have less eye reference
     * @param rightEye right eye local coordinates if have less eye reference
     * @return is valid extract
     */
    public abstract boolean isValidExtractionResult(
            Rect face,
            Point leftEye,
            Point rightEye );

}
