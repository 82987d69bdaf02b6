/*
 * Draws the screens of a document-capture widget onto an Android Canvas and works out where each
 * element sits on it. setCanvasSize has to run first: it reads the display density and builds the
 * shared geometry that getLayout and every draw helper read (card rectangle, tutorial circle, top
 * and bottom bounds). On each frame, state names are turned into view names by
 * getViewNameFromState, getLayout supplies each element's rectangle, and draw hands the element to
 * one private helper chosen by its type. The helpers share one Paint, one anti-aliased Paint and
 * one TextPaint, changing them and resetting part of that afterwards. They also read timing values
 * (stateTime, startCapture, captureError, progress_flip_card) from the attributes map to animate
 * fades, color blends and a card flip.
 */
package com.zaldedor.selphid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zaldedor.fphiselphidwidgetcore.Easing;
import com.zaldedor.fphiselphidwidgetcore.FPhiSurface;
import com.zaldedor.fphiselphidwidgetcore.FPhiWidgetDrawerC;
import com.zaldedor.fphiselphidwidgetcore.WidgetResourceManager;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentSide;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDDocumentType;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDScanMode;

import java.util.HashMap;

/**
 * rm, documentType, documentSide and scanMode, used throughout, are inherited and set by the super
 * constructor call below.
 */
public class Drawer extends FPhiWidgetDrawerC.FPhiWidgetDrawerAbstract {

    /*
        GLOBAL VARIABLES - i.e., configuration values
     */
    // converts dp to px. density = dpi/160
    private float density;

    // Layout attributes
    private boolean layoutNoLimits = false;

    /*
        PAINTS AND CANVAS VARIABLES
     */
    private android.graphics.Paint paint = new android.graphics.Paint();
    /**
     * Anti-aliased paint used for bitmaps; the fade helpers lower its alpha and set it back to 255
     * afterwards, because the same object paints every element in a frame.
     */
    private android.graphics.Paint paintAA = new android.graphics.Paint();
    /**
     * drawTextAligned, measureTextSize and drawButton each set the typeface, size and color they
     * need before drawing, so no text setting is relied on between calls.
     */
    private TextPaint textPaint = new TextPaint();

    /**
     * Side inset of the card frame in pixels (16 dp), set in setCanvasSize.
     */
    private float PADDING_WIDGET;

    // Config params
    private float idRadius;
    /**
     * Template width over height; idHeight is derived from idWidth with it. Because toPixels
     * rounds both template sides first, it is a ratio of rounded pixel values.
     */
    private float idAspectRatio;

    /**
     * topUnsafe is 0 and bottomUnsafe is the full canvas height, while top and bottom are moved
     * inward by the paddings passed to setCanvasSize; full-screen elements use the unsafe pair,
     * and the logo, buttons and pagination use the inner pair.
     */
    private float topUnsafe;
    private float top;
    private float bottom;
    private float bottomUnsafe;
    /**
     * Card center; yCenter sits at 281/667 of the canvas height, e.g. round(281 × 1920 / 667) =
     * 809 on a 1920 px canvas.
     */
    private float xCenter;
    private float yCenter;
    // Tutorial circle
    private float tutXCenter;
    /**
     * Tutorial circle, used for the video rectangle, for the hole in the image background, and for
     * placing the tip text below it.
     */
    private float tutYCenter;
    private float tutRadius;

    /**
     * Template size in pixels, taken from the document size given in dp; only its ratios are used,
     * to get idAspectRatio and to scale CARD_RADIUS into idRadius.
     */
    private float CARD_WIDTH;
    private float CARD_HEIGHT;
    private float CARD_RADIUS;

    // Canvas size
    private float width = 0;
    /**
     * Canvas size in pixels; it stays 0 until setCanvasSize runs.
     */
    private float height = 0;
    // ID Card size
    private float idWidth;
    /**
     * On-screen card size in pixels, derived in setCanvasSize.
     */
    private float idHeight;
    /**
     * Card rectangle centered on (xCenter, yCenter); getRectID hands out new RectF copies of it,
     * so callers that change the returned rectangle leave this one as it is.
     */
    private RectF rectID = new RectF();

    /**
     * Reused by drawButton to receive getTextBounds results without allocating a Rect each frame.
     */
    private Rect textBounds;

    // Camera scale parameter
    private boolean cameraScaleToFit = false;

    /**
     * Only sets up the paints and the bounds Rect; all geometry stays zero until setCanvasSize is
     * called.
     */
    public Drawer(WidgetResourceManager rm, WidgetSelphIDDocumentType documentType, WidgetSelphIDDocumentSide documentSide, WidgetSelphIDScanMode scanMode) {
        super(rm, documentType, documentSide, scanMode);
        textPaint.setAntiAlias(true);
        textBounds = new Rect();
        paintAA.setAntiAlias(true);
    }

    /*
    THIS FUNCTION IS CALLED WHEN THE SIZE OF THE CANVAS IS KNOWN, BEFORE ANY DRAWING.
    IT SETS ALL VISUALLY IMPORTANT VARIABLES:
    . CANVAS SIZE
    . TOP, BOTTOM, XCENTER, YCENTER
    . TUTORIAL CIRCLE: tutXCenter, tutYCenter, tutRadius
    . ID CARD TEMPLATE: CARD_WIDTH, CARD_HEIGHT, CARD_RADIUS
    . idWidth, idHeight, rectID: full size of the card on screen
     */

    @Override
    public void setCanvasSize(Context context, float width, float height, float topPadding, float bottomPadding) {

        // The density read here is what toPixels multiplies by, e.g. density 3.0 turns 16 dp into
        // 48 px; every toPixels call below depends on it being set first.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        this.density = dm.density;

        // Margins
        final float TOP_SMALL = this.toPixels(rm.getFloat("config", "", "border_width"));
        // TOP_SMALL, the configured border width converted to px, is also taken off the card width
        // below, along with this 16 dp padding on each side.
        this.PADDING_WIDGET = this.toPixels(16);

        //Size of the canvas
        this.width = width;
        this.height = height;

        // Portrait Layout
        this.xCenter = Math.round(width / 2f);
        // The tutorial circle center (243/667) lies a little above the card center (281/667), both
        // as fractions of the canvas height.
        this.yCenter = Math.round(281.0f * height / 667.0f);

        // Define the main Y values
        this.top = topPadding;
        // top and bottom follow the system paddings passed in, so buttons and the logo keep clear
        // of them, while topUnsafe and bottomUnsafe span the whole canvas.
        this.topUnsafe = 0f;
        this.bottom = (height - bottomPadding);
        this.bottomUnsafe = height;

        this.tutXCenter = Math.round(width / 2f);
        this.tutYCenter = Math.round(243.0f * height / 667.0f);
        // The radius leaves 20 dp on each side: on a 1080 px wide canvas at density 3 it is (1080
        // − 120) / 2 = 480.
        this.tutRadius = Math.round((width - this.toPixels(40f)) / 2f);
        // Shrink the tutorial circle so the content below it fits on screen
        float tutBottom = this.tutYCenter + this.tutRadius + this.toPixels(213f);
        // Needs 213 dp below the circle. Example at density 3, height 1600: tutYCenter = round(243
        // × 1600 / 667) = 583, so tutBottom = 583 + 480 + 639 = 1702. That is 102 too much, and
        // the radius drops by half of that, 51, to 429. At height 1920 the bottom is 1818 and the
        // radius stays.
        if (tutBottom > height) {
            this.tutRadius -= (tutBottom - height) / 2f;
        }

        // ID card, driver's license, foreign card, credit card and custom documents all share one
        // template size, and passports use a larger one.
        if (documentType == WidgetSelphIDDocumentType.DTIDCard ||
                documentType == WidgetSelphIDDocumentType.DTDriversLicense ||
                documentType == WidgetSelphIDDocumentType.DTForeignCard ||
                documentType == WidgetSelphIDDocumentType.DTCreditCard ||
                documentType == WidgetSelphIDDocumentType.DTCustom) {
            CARD_WIDTH = this.toPixels(85.6f);
            CARD_HEIGHT = this.toPixels(53.98f);
            CARD_RADIUS = this.toPixels(3f);
        } else if (documentType == WidgetSelphIDDocumentType.DTPassport) {
            // The passport corner radius of 0.2 dp rounds to 0 px at density 2 (0.4 → 0), giving
            // square corners there, and to 1 px at density 3.
            CARD_WIDTH = this.toPixels(105f);
            CARD_HEIGHT = this.toPixels(74f);
            CARD_RADIUS = this.toPixels(0.2f);


        } else {
            // Any other document type stops setup here with an AssertionError, so a new type needs
            // its own branch with template dimensions.
            throw new AssertionError("ERROR: Invalid DocumentType");
        }

        // Image aspect ratio
        this.idAspectRatio = CARD_WIDTH / CARD_HEIGHT;

        //Assign size
        this.idWidth = width - (PADDING_WIDGET * 2) - TOP_SMALL;
        // Example at density 3 on a 1080 px canvas with a 2 dp border: idWidth = 1080 − 96 − 6 =
        // 978. The template is 257 × 162 px, giving a ratio of about 1.586, so idHeight is about
        // 616.5.
        this.idHeight = idWidth / idAspectRatio;
        // The template corner radius is scaled by the same factor as the height, so corners keep
        // their size relative to the card.
        this.idRadius = CARD_RADIUS * idHeight / CARD_HEIGHT;
        // rectID is placed once here and reused by getRectID and by the info-panel layout below
        // the card.
        this.rectID.set(xCenter - idWidth / 2, yCenter - idHeight / 2, xCenter + idWidth / 2, yCenter + idHeight / 2);

        // Get camera scale parameter
        String cameraScale = rm.getString("config", "", "camera_scale");
        // The config value is matched case-insensitively; only ASPECT_FIT turns on fit mode, and
        // anything else, or a missing value, gives fill, which getLayout uses to size the camera
        // rectangle.
        if(cameraScale != null){
            if (cameraScale.toUpperCase().equals("ASPECT_FIT")) this.cameraScaleToFit = true;
            else if (cameraScale.toUpperCase().equals("ASPECT_FILL")) this.cameraScaleToFit = false;
            else this.cameraScaleToFit = false;
        }
        else{
            this.cameraScaleToFit = false;
        }

    }

    /*
        This function is CALLED EVERY STATE. It returns the equivalent view that in the JSON represents the state
     */
    @Override
    public String getViewNameFromState(String state) {
        // Returns the view name whose configuration describes a state. An empty string marks
        // states with no view of their own, and an unknown state is logged and gives null.
        switch (state) {
            case "UCNothing": {
                return "";
            }
            case "UCTutorialSelector": {
                return "";
            }
            case "UCTutorial1": {
                return "Tutorial1";
            }
            case "UCTutorial2": {
                return "Tutorial2";
            }
            case "UCTutorial3": {
                return "Tutorial3";
            }
            case "UCTutorial1_PP": {
                return "Tutorial1_PP";
            }
            case "UCTutorial2_PP": {
                return "Tutorial2_PP";
            }
            case "UCTutorial3_PP": {
                return "Tutorial3_PP";
            }
            case "UCCaptureFront": {
                return "CaptureIDFront";
            }
            case "UCCaptureBack": {
                return "CaptureIDBack";
            }
            case "UCCaptureOtherSideTransition": {
                return "CaptureOtherSideTransition";
            }

            // Mask and analysis states draw with the same view as the matching capture state, so
            // the frame and panels keep their configuration while an image is processed.
            case "UCCaptureMaskFront":
            case "UCAnalyzeFrontImageDocument": {
                return "CaptureIDFront";
            }
            case "UCCaptureMaskBack":
            case "UCAnalyzeBackImageDocument": {
                return "CaptureIDBack";
            }

            case "UCCaptureErrorFront": {
                return "CaptureIDFrontError";
            }
            case "UCCaptureErrorBack": {
                return "CaptureIDBackError";
            }
            case "UCCaptureSuccessFront": {
                return "CaptureIDFrontSuccess";
            }
            case "UCCaptureSuccessBack": {
                return "CaptureIDBackSuccess";
            }

            case "UCCaptureFinish":
            case "UCCapture": {
                return "";
            }

            // Show, show-finish and retry all use ShowID, the same view draw falls back to for its
            // background when the view name is null.
            case "UCShow":
            case "UCShowFinish":
            case "UCRetryCapture": {
                return "ShowID";
            }

            case "UCCancelByUserPrev":
            case "UCCancelByUser":
            case "UCTimeout":
            case "UCFinishPrev":
            case "UCFinish": {
                return "";
            }

            // A null result here means the caller receives no view name; draw then paints only the
            // ShowID background.
            default: {
                Log.e("FPhiWidget", "No available view in Drawer for state: " + state);
                return null;
            }
        }
    }

    /*
      THIS FUNCTION IS CALLED EVERY FRAME TO DRAW THE DIFFERENT ELEMENTS. IT HAS ALL THE NECESSARY DATA TO DRAW.
      THE CURRENT AND PREVIOUS STATE ARE REPORTED IN THE ATTRIBUTES. THE STATETIME VARIABLE
      STARTS COUNTING IN ZERO FOR EACH STATE.
     */

    @Override
    public void draw(Context context, Canvas canvas, RectF layout, String viewName, String element, String elementType, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Without a view, only the ShowID background color is painted over the given layout and no
        // element is drawn.
        if (viewName == null) {
            this.drawBackground(context, canvas, layout, "ShowID", "background", time, stateTime, state, attributes);
            return;
        }

        // Do not alter values
        switch (elementType) {
            // Background
            case "background": {
                // Each case forwards the same timing and attribute arguments to one helper. Most
                // helpers take their colors and resources from rm using the view and element
                // names.
                this.drawBackground(context, canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "gradientBackground": {
                this.drawGradientBackground(context, canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "imageBackground": {
                this.drawImageBackground(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            // UI Element
            case "image": {
                this.drawImage(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "buttonImage":{
                this.drawButtonImage(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "text": {
                this.drawText(context, canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "button": {
                this.drawButton(context, canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "flash": {
                this.drawFlash(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            // Camera elements reach draw but their helper paints nothing.
            case "camera": {
                this.drawCamera(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "video": {
                this.drawVideo(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "gradientPanel": {
                this.drawGradientPanel(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "panel": {
                this.drawPanel(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "labeledIcon": {
                this.drawLabeledIcon(context, canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "frameIDOverlay": {
                this.drawFrameIDOverlay(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "frameID": {
                this.drawFrameID(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "documentImage": {
                this.drawDocumentImage(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            case "pagination": {
                this.drawPagination(canvas, layout, viewName, element, time, stateTime, state, attributes);
                break;
            }
            // Element types not listed here are skipped silently.
            default: {
                break;
            }
        }
    }

    /*
        -------------------------------------------------------------------
        DRAWERS CLASS - eDrawer DEFINITION
        -------------------------------------------------------------------
     */
    private void drawBackground(Context context, Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Get basic values
        int colorBackground = rm.getSetupColor(viewName, element, "color");

        // Change navigation bar colors
        if (layoutNoLimits && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This block runs only when layoutNoLimits is true on API 26 or later; the context
            // must then be an Activity for the cast to succeed. Both flag updates start from the
            // visibility read here.
            Window window = ((Activity) context).getWindow();
            View decorView = window.getDecorView();
            int systemUiVis_Old = decorView.getSystemUiVisibility();

            // - Status Bar Icons Color
            if (this.colorIntensityWithAlpha(colorBackground) < 0.5f)
                decorView.setSystemUiVisibility(systemUiVis_Old & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            else
                decorView.setSystemUiVisibility(systemUiVis_Old | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            // - Navigation Bar Color & Icons Color
            if (this.colorIntensityWithAlpha(colorBackground) < 0.5f) {
                // The navigation bar gets a color with alpha 1 of 255. A background intensity
                // below 0.5 counts as dark and clears the light-bar flag; 0.5 or more sets it,
                // e.g. opaque white gives intensity 1.0.
                window.setNavigationBarColor(Color.argb(1, 0, 0, 0));
                decorView.setSystemUiVisibility(systemUiVis_Old & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                window.setNavigationBarColor(Color.argb(1, 255, 255, 255));
                decorView.setSystemUiVisibility(systemUiVis_Old | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }

        // Draw the rect
        this.paint.setStyle(Paint.Style.FILL);
        // Fills the whole layout with the configured color, including any alpha it carries.
        this.paint.setColor(colorBackground);
        canvas.drawRect(layout, this.paint);
    }

    /**
     * Paints a two-color linear gradient over the layout, with the card area cut out. On API 26
     * and later with layoutNoLimits, it also sets the system bar icon flags from whichever
     * gradient color lies at the top and at the bottom.
     */
    private void drawGradientBackground(Context context, Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Get basic values
        int colorStart = rm.getSetupColor(viewName, element, "colorStart");
        int colorEnd = rm.getSetupColor(viewName, element, "colorEnd");
        float xS = rm.getFloat(viewName, element, "xStart");
        float yS = rm.getFloat(viewName, element, "yStart");
        float xE = rm.getFloat(viewName, element, "xEnd");
        float yE = rm.getFloat(viewName, element, "yEnd");

        // Change navigation bar colors
        if (layoutNoLimits && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Window window = ((Activity) context).getWindow();
            View decorView = window.getDecorView();
            int systemUiVis_Old = decorView.getSystemUiVisibility();

            // - Status Bar Icons Color, using the color at the top of the gradient
            if (this.colorIntensityWithAlpha(yS < yE ? colorStart : colorEnd) < 0.5f)
                decorView.setSystemUiVisibility(systemUiVis_Old & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            else
                decorView.setSystemUiVisibility(systemUiVis_Old | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            // - Navigation Bar Color & Icons Color, using the color at the bottom of the gradient
            if (this.colorIntensityWithAlpha(yS < yE ? colorEnd : colorStart) < 0.5f) {
                window.setNavigationBarColor(Color.argb(1, 0, 0, 0));
                decorView.setSystemUiVisibility(systemUiVis_Old & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                window.setNavigationBarColor(Color.argb(1, 255, 255, 255));
                decorView.setSystemUiVisibility(systemUiVis_Old | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }

        // Leave a hole where the card is
        Path path = new Path();
        // The hole follows getRectID, so it narrows with the card during the flip. radiusFactor
        // drops below 1 once the card is narrower than it is tall, e.g. width 300 and height 600
        // give 0.5 and half the corner radius.
        RectF rectCard = this.getRectID(viewName, element, time, stateTime, state, attributes);
        float radiusFactor = CLAMP01(rectCard.width() / rectCard.height());
        // The save here is paired with the restore at the end, so the clip is dropped after the
        // background is drawn and does not affect later elements.
        canvas.save();
        path.addRoundRect(rectCard, this.idRadius * radiusFactor, this.idRadius * radiusFactor, Path.Direction.CW);
        // DIFFERENCE keeps everything except the rounded card shape, so the card area is left
        // unpainted by this background.
        canvas.clipPath(path, Region.Op.DIFFERENCE);

        // Draw the rect
        this.paint.setStyle(Paint.Style.FILL);
        // Alpha is set to full because the paint is shared and an earlier helper may have left a
        // translucent color; the paint alpha would otherwise also scale the gradient shader.
        this.paint.setAlpha(255);
        if (colorStart == colorEnd) {
            this.paint.setColor(colorStart);
            canvas.drawRect(layout, this.paint);
        } else {
            // Get individual offsets
            float xGS = LERP(layout.left, layout.right, xS);
            float yGS = LERP(layout.top, layout.bottom, yS);
            float xGE = LERP(layout.left, layout.right, xE);
            float yGE = LERP(layout.top, layout.bottom, yE);

            Shader shader = new LinearGradient(xGS, yGS, xGE, yGE, colorStart, colorEnd, Shader.TileMode.CLAMP);
            this.paint.setShader(shader);
            canvas.drawRect(layout, this.paint);
            // The shader is removed because the next solid-color draw would otherwise keep
            // painting the gradient.
            this.paint.setShader(null);
        }
        // Restores the canvas state saved before the clip.
        canvas.restore();
    }

    /**
     * Draws a bitmap background with a circular hole where the tutorial video sits, plus a colored
     * circle behind that hole. The layout comes from getLayout's imageBackground branch, which
     * scales the bitmap by the configured scale mode.
     */
    private void drawImageBackground(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        Bitmap bBackground = rm.getImage(rm.getResourceId(viewName, element, "image"), false);
        int colorCircle = rm.getSetupColor(viewName, element, "circle_color");

        // Leave a hole where the tutorial circle is
        canvas.save();
        // The clip covers everything except the tutorial circle, the same square getLayout gives
        // to video elements.
        Path path = new Path();
        path.addCircle(this.tutXCenter, this.tutYCenter, this.tutRadius, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.DIFFERENCE);

        // Fast round of the recs
        layout.left = Math.round(layout.left);
        // The edges are rounded in place, which also changes the RectF the caller passed in.
        layout.top = Math.round(layout.top);
        layout.right = Math.round(layout.right);
        layout.bottom = Math.round(layout.bottom);

        // A null source rectangle stretches the whole bitmap into the rounded layout.
        canvas.drawBitmap(bBackground, null, layout, this.paintAA);
        this.paint.setColor(colorCircle);
        // Drawn with the clip still active, this circle is 8 dp larger than the hole and shifted 3
        // dp left and 3 dp down, so only a ring around the hole shows, wider toward the lower
        // left.
        canvas.drawCircle(this.tutXCenter - this.toPixels(3f), this.tutYCenter + this.toPixels(3f), this.tutRadius + this.toPixels(8f), this.paint);
        canvas.restore();
    }

    /**
     * Covers the layout with a flash color whose alpha fades over a configured delay and duration,
     * measured from the start of the state.
     */
    private void drawFlash(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Get flash color
        int colorFlash = rm.getSetupColor(viewName, element, "color");
        // Get time and duration
        float fDelayTime = rm.getFloat(viewName, element, "delay");
        float fDuration = rm.getFloat(viewName, element, "duration");

        // Calculate alpha
        float fCTime = stateTime - fDelayTime;
        // Example: delay 0.2 s and duration 0.5 s at stateTime 0.45 give (0.45 − 0.2) / 0.5 = 0.5.
        // Before the delay the value is clamped to 0, and after delay plus duration it is clamped
        // to 1.
        fCTime = fCTime / fDuration; //Clamp is to be sure
        fCTime = CLAMP01(fCTime);
        float fAlphaPart = Easing.OutQuad(fCTime);

        // Calculate new full alpha
        fAlphaPart = 1.0f - fAlphaPart;
        // Only the alpha changes: the configured alpha is multiplied by one minus the eased
        // progress, and the RGB channels stay as configured.
        colorFlash = Color.argb(Math.round(Color.alpha(colorFlash) * fAlphaPart), Color.red(colorFlash), Color.green(colorFlash), Color.blue(colorFlash));

        // Draw the rect
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(colorFlash);
        canvas.drawRect(layout, this.paint);
    }

    /**
     * Draws a configured bitmap stretched to the element's layout, or nothing when the image
     * cannot be loaded.
     */
    private void drawImage(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        String fileImage = rm.getResourceId(viewName, element, "value");
        Bitmap bImage = rm.getImage(fileImage);

        // Check if the image is null
        if (bImage == null) {
            return;
        }

        // Fast round of the recs
        layout.left = Math.round(layout.left);
        // Snapping the edges to whole pixels keeps the stretched bitmap from landing on fractional
        // coordinates; the caller's RectF is changed in place.
        layout.top = Math.round(layout.top);
        layout.right = Math.round(layout.right);
        layout.bottom = Math.round(layout.bottom);

        canvas.drawBitmap(bImage, null, layout, this.paintAA);
    }

    /**
     * The bitmap is drawn at its own pixel size, centered on the layout and rounded to whole
     * pixels; the layout size does not scale it.
     */
    private void drawButtonImage(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes){
        String fileImage = rm.getResourceId(viewName, element, "value");
        Bitmap bImage = rm.getImage(fileImage);
        canvas.drawBitmap(bImage, Math.round(layout.centerX() - (bImage.getWidth() / 2f)),  Math.round(layout.centerY() - (bImage.getHeight() / 2f)), null);
    }

    /**
     * Copies the player's current frame, taken from the "player" attribute, into the layout (the
     * tutorial circle square), skipping frames that are not available yet.
     */
    private void drawVideo(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Current frame of the video player
        FPhiSurface surfaceVideo = (FPhiSurface) attributes.get("player");
        // The attribute must hold an FPhiSurface, or the cast above fails.
        Bitmap bImage = surfaceVideo.getBitmap();

        // Check if the image is null
        if (bImage == null) {
            return;
        }

        // Fast round of the recs
        layout.left = Math.round(layout.left);
        layout.top = Math.round(layout.top);
        layout.right = Math.round(layout.right);
        layout.bottom = Math.round(layout.bottom);

        canvas.drawBitmap(bImage, null, layout, this.paintAA);
    }

    private void drawCamera(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Nothing to draw
    }

    /**
     * Fades in the overlay bitmap over the card near the end of the capture countdown. Its timing
     * matches drawFrameID, drawPanel and drawLabeledIcon, so all four change at the same moment.
     */
    private void drawFrameIDOverlay(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        String fileImage = rm.getResourceId(viewName, element, "value");
        Bitmap bImage = rm.getImage(fileImage);

        // Check if the image is null
        if (bImage == null) {
            return;
        }

        // Detect if the previous state was a side change
        Object startCapture = attributes.get("startCapture");
        // When startCapture is present it replaces stateTime, so the fade runs on that value
        // instead of the time spent in the current state.
        if (startCapture != null) stateTime = (float) startCapture;

        // Detect flag activated of error
        float fDuration;
        // The countdown lasts 1.5 s normally and 1.0 s when a captureError attribute is present.
        if(attributes.get("captureError") == null) fDuration = 1.5f;
        else fDuration = 1.0f;

        // Fade in during the last part of the duration
        float fExtra = Math.max(fDuration - 0.25f, 0.0f);
        // The fade uses only the last 0.25 s. With a 1.5 s duration, fExtra is 1.25, so the
        // overlay is transparent before 1.25 s and at 1.375 s the input is (1.375 − 1.25) / 0.25 =
        // 0.5.
        float fAlphaPart = Easing.OutQuad(CLAMP01((stateTime - fExtra) / Math.max(fDuration - fExtra, 0.0f)));

        this.paintAA.setAlpha(Math.round(fAlphaPart * 255f));
        canvas.drawBitmap(bImage, null, layout, this.paintAA);
        // Alpha goes back to full because the same paint draws other bitmaps.
        this.paintAA.setAlpha(255);
    }

    /**
     * Strokes the card border. During the side-change flip the border color blends toward the
     * front frame color behind a white flash. On ShowID it is a plain border, and in other views
     * it shifts to border_color_capture at the end of the countdown.
     */
    private void drawFrameID(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Get basic values
        float borderWidth = this.toPixels(rm.getFloat("config", "", "border_width"));
        int colorCapture = rm.getSetupColor("config", "", "border_color_capture");
        // The panel color always comes from the CaptureIDFront IDPanel entry, whatever view is
        // being drawn.
        int colorPanel = rm.getSetupColor("CaptureIDFront", "IDPanel", "color");
        int colorFrame = rm.getSetupColor(viewName, element, "color");
        // Corners shrink with the card while it is narrower than it is tall, keeping them in
        // proportion during the flip.
        float radiusFactor = CLAMP01(layout.width() / layout.height());

        switch (viewName) {
            case "CaptureOtherSideTransition": {
                int colorFrameFront = rm.getSetupColor("CaptureIDFront", "frame", "color");
                // This view requires a Float in progress_flip_card; unboxing a missing value would
                // throw.
                float progress = (Float) attributes.get("progress_flip_card");

                // Flash goes up until the middle of the flip and then down again
                float flip = progress * 2f;
                // flip rises from 0 to 1 and back: progress 0.25 gives 0.5, 0.5 gives 1.0, 0.75
                // gives 2 − 1.5 = 0.5, and 1.0 gives 0.
                if (progress > 0.5) flip = CLAMP01(2f - flip);

                // Second half of the flip shows the card panel
                if (progress >= 0.5) {
                    // From the halfway point on, the card is filled with the panel color, at the
                    // same moment drawDocumentImage stops drawing the captured image.
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(colorPanel);
                    canvas.drawRoundRect(layout, this.idRadius * radiusFactor, this.idRadius * radiusFactor, this.paint);
                }

                // White flash
                int colorFlash = Color.argb(Math.round(Easing.InQuint(flip) * 255f * 0.9f), 255, 255, 255);
                // The flash alpha is the eased flip times 255 × 0.9 = 229.5, so it is strongest
                // when the card is at its narrowest.
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(colorFlash);
                canvas.drawRoundRect(layout, this.idRadius * radiusFactor, this.idRadius * radiusFactor, this.paint);

                // Border
                int colorBorder = Color.argb(Math.round(LERP(Color.alpha(colorFrame), Color.alpha(colorFrameFront), progress)),
                        Math.round(LERP(Color.red(colorFrame), Color.red(colorFrameFront), progress)),
                        Math.round(LERP(Color.green(colorFrame), Color.green(colorFrameFront), progress)),
                        Math.round(LERP(Color.blue(colorFrame), Color.blue(colorFrameFront), progress)));
                // The border blends channel by channel from this view's frame color to the
                // CaptureIDFront frame color as progress goes from 0 to 1, e.g. a red channel of 0
                // and 200 gives 100 at progress 0.5.
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(borderWidth);
                this.paint.setStrokeCap(Paint.Cap.ROUND);
                this.paint.setStrokeJoin(Paint.Join.ROUND);
                this.paint.setColor(colorBorder);
                canvas.drawRoundRect(layout, this.idRadius * radiusFactor, this.idRadius * radiusFactor, this.paint);
                // The stroke width is reset because the paint is shared; the style is left at
                // STROKE, so later fill helpers set the style again themselves.
                this.paint.setStrokeWidth(0f);
                break;
            }
            // The review view uses the full corner radius with no width-based factor and no
            // animation.
            case "ShowID": {
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(borderWidth);
                this.paint.setStrokeCap(Paint.Cap.ROUND);
                this.paint.setStrokeJoin(Paint.Join.ROUND);
                this.paint.setColor(colorFrame);
                canvas.drawRoundRect(layout, this.idRadius, this.idRadius, this.paint);
                this.paint.setStrokeWidth(0f);
                break;
            }
            default: {
                String currentState = (String) attributes.get("state");
                rm.getSetupColor("CaptureIDFrontSuccess", "IDPanel", "color");

                // Detect if the previous state was a side change
                Object startCapture = attributes.get("startCapture");
                // Uses the same start time and duration choice as drawFrameIDOverlay and
                // drawPanel, so the border shift lines up with the overlay fade-in.
                float fStartTime = startCapture != null ? (float) startCapture : stateTime;

                // Detect flag activated of error
                float fDuration;
                if(attributes.get("captureError") == null) fDuration = 1.5f;
                else fDuration = 1.0f;

                // Move from the frame color to the capture color during the last part of the duration
                float fExtra = Math.max(fDuration - 0.25f, 0.0f);
                // Over the last 0.25 s the border moves from the frame color toward
                // border_color_capture, each ARGB channel interpolated by the eased progress.
                float fProgress = Easing.OutQuad(CLAMP01((fStartTime - fExtra) / Math.max(fDuration - fExtra, 0.0f)));
                int colorBorder = Color.argb(Math.round(LERP(Color.alpha(colorFrame), Color.alpha(colorCapture), fProgress)),
                        Math.round(LERP(Color.red(colorFrame), Color.red(colorCapture), fProgress)),
                        Math.round(LERP(Color.green(colorFrame), Color.green(colorCapture), fProgress)),
                        Math.round(LERP(Color.blue(colorFrame), Color.blue(colorCapture), fProgress)));
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(borderWidth);
                this.paint.setStrokeCap(Paint.Cap.ROUND);
                this.paint.setStrokeJoin(Paint.Join.ROUND);
                this.paint.setColor(colorBorder);
                canvas.drawRoundRect(layout, this.idRadius, this.idRadius, this.paint);
                this.paint.setStrokeWidth(0f);
                break;
            }
        }
    }

    /**
     * Draws the last captured document image inside the card's rounded outline, stretched to the
     * layout, which narrows with the card during the flip.
     */
    private void drawDocumentImage(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        Bitmap bDocument = (Bitmap) attributes.get("lastDocumentImage");
        if (bDocument == null) {
            return;
        }

        // The document is hidden in the second half of the flip
        if (viewName.equals("CaptureOtherSideTransition") && ((Float) attributes.get("progress_flip_card")) >= 0.5) {
            // From the middle of the flip on, the image is no longer drawn; drawFrameID paints the
            // panel color in its place.
            return;
        }

        // Clipping to the rounded card keeps the bitmap's square corners inside the frame border;
        // save and restore limit the clip to this draw.
        float radiusFactor = CLAMP01(layout.width() / layout.height());
        canvas.save();
        Path path = new Path();
        path.addRoundRect(layout, this.idRadius * radiusFactor, this.idRadius * radiusFactor, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.drawBitmap(bDocument, null, layout, null);
        canvas.restore();
    }

    /**
     * Fills the card with the panel color and fades it out at the end of the capture countdown, so
     * whatever lies beneath shows through.
     */
    private void drawPanel(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Get basic values
        int colorPanel = rm.getSetupColor(viewName, element, "color");

        // Detect if the previous state was a side change
        Object startCapture = attributes.get("startCapture");
        // startCapture, when present, replaces stateTime, exactly as in the other countdown
        // helpers.
        if (startCapture != null) stateTime = (float) startCapture;

        // Detect flag activated of error
        float fDuration;
        if(attributes.get("captureError") == null) fDuration = 1.5f;
        else fDuration = 1.0f;

        // Control error
        float fExtra = Math.max(fDuration - 0.25f, 0.0f);
        // With a capture error the duration is 1.0 s, so the window runs from 0.75 s to 1.0 s.
        float fTimeCapture = CLAMP01((stateTime - fExtra) / Math.max(fDuration - fExtra, 0.0f));

        // Calculate alpha
        float fAlphaPart = Easing.OutQuad(fTimeCapture);

        // Calculate new full alpha
        fAlphaPart = 1.0f - fAlphaPart;
        // Alpha is the configured alpha times one minus the eased progress: at input 0 the panel
        // is as configured.
        colorPanel = Color.argb(Math.round(Color.alpha(colorPanel) * fAlphaPart), Color.red(colorPanel), Color.green(colorPanel), Color.blue(colorPanel));

        // Draw the rect
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(colorPanel);
        // The full idRadius is used here with no width factor, unlike the flip-aware helpers.
        canvas.drawRoundRect(layout, this.idRadius, this.idRadius, paint);
    }

    /**
     * Fills a rounded rectangle with 8 dp corners, solid or as a linear gradient whose end points
     * are fractions of the layout.
     */
    private void drawGradientPanel(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Get basic values
        int colorPanelStart = rm.getSetupColor(viewName, element, "colorStart");
        int colorPanelEnd = rm.getSetupColor(viewName, element, "colorEnd");

        // Draw the rect
        this.paint.setAlpha(255);
        this.paint.setStyle(Paint.Style.FILL);
        // When both colors are equal, the gradient coordinates are never read and one solid fill
        // is drawn.
        if (colorPanelStart == colorPanelEnd) {
            this.paint.setColor(colorPanelStart);
            canvas.drawRoundRect(layout, this.toPixels(8f), this.toPixels(8f), this.paint);
        } else {
            float xS = rm.getFloat(viewName, element, "xStart");
            float yS = rm.getFloat(viewName, element, "yStart");
            float xE = rm.getFloat(viewName, element, "xEnd");
            float yE = rm.getFloat(viewName, element, "yEnd");

            // Get individual offsets
            float xGS = LERP(layout.left, layout.right, xS);
            float yGS = LERP(layout.top, layout.bottom, yS);
            float xGE = LERP(layout.left, layout.right, xE);
            float yGE = LERP(layout.top, layout.bottom, yE);

            Shader shader = new LinearGradient(xGS, yGS, xGE, yGE, colorPanelStart, colorPanelEnd, Shader.TileMode.CLAMP);
            this.paint.setShader(shader);
            canvas.drawRoundRect(layout, this.toPixels(8f), this.toPixels(8f), this.paint);
            this.paint.setShader(null);
        }
    }

    /**
     * Draws an icon and a label as one group centered in the layout, with the icon on the side set
     * by icon_align. Error labels take their text from the captureError attribute, and every label
     * except the info ones fades out at the end of the capture countdown.
     */
    private void drawLabeledIcon(Context context, Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Get basic values
        Bitmap bIcon = rm.getImage(rm.getResourceId(viewName, element, "icon"));
        // The separation is given in dp and converted here, so it is in pixels like the icon and
        // the text sizes.
        int iconAlign = rm.getAlign(viewName, element, "icon_align");
        float separation = this.toPixels(rm.getFloat(viewName, element, "separation"));

        // Error labels show the text of the reported error
        String captureError = (String) attributes.get("captureError");
        String keyText;
        // For the two error labels, when an error is present, InvalidDocument selects the
        // CaptureError text key and any other error passes an empty key to translate.
        if (captureError != null && (element.equals("errorCaptureFront") || element.equals("errorCaptureBack"))) {
            keyText = captureError.equals("InvalidDocument") ? "CaptureError" : "";
        } else {
            keyText = rm.getResourceId(viewName, element, "text");
        }
        String text = rm.translate(keyText);
        int colorText = rm.getSetupColor(viewName, element, "text_color");
        Typeface font = rm.getFont(context, rm.getResourceId(viewName, element, "font"));
        float fontSize = rm.getFloat(viewName, element, "font_size");
        float lineHeight = rm.getFloat(viewName, element, "line_height");
        int textAlign = rm.getAlign(viewName, element, "text_align");
        // Returns the widest line and the stacked height in pixels, or (0, 0) when the text is
        // null or empty or the font is missing.
        PointF textSize = this.measureTextSize(text, fontSize, lineHeight, font);

        float iconWidth;
        float iconHeight;
        // A missing icon counts as 0 × 0, but the separation is still added in the group size, so
        // the text sits off center by half the separation.
        if (bIcon != null) {
            iconWidth = bIcon.getWidth();
            iconHeight = bIcon.getHeight();
        } else {
            iconHeight = 0f;
            iconWidth = 0f;
        }

        // Place icon and text around the center of the layout
        float iconX;
        float iconY;
        float textX;
        float textY;
        // Example for an icon on the left: center 540, icon 60, separation 24 and text 300 give a
        // group 384 wide, so iconX = 348 and textX = 432. The icon and the text are each centered
        // vertically on their own.
        if (iconAlign == Gravity.LEFT) {
            float totalWidth = iconWidth + separation + textSize.x;
            float centerX = (layout.left + layout.right) / 2f;
            float centerY = (layout.top + layout.bottom) / 2f;
            iconX = centerX - totalWidth / 2f;
            iconY = centerY - iconHeight / 2f;
            textX = iconWidth + iconX + separation;
            textY = centerY - textSize.y / 2f;
        } else if (iconAlign == Gravity.RIGHT) {
            float totalWidth = textSize.x + separation + iconWidth;
            float centerX = (layout.left + layout.right) / 2f;
            float centerY = (layout.top + layout.bottom) / 2f;
            textX = centerX - totalWidth / 2f;
            textY = centerY - textSize.y / 2f;
            iconX = textSize.x + textX + separation;
            iconY = centerY - iconHeight / 2f;
        } else if (iconAlign == Gravity.BOTTOM) {
            float totalHeight = iconHeight + separation + textSize.y;
            float centerX = (layout.left + layout.right) / 2f;
            float centerY = (layout.top + layout.bottom) / 2f;
            textX = centerX - textSize.x / 2f;
            textY = centerY - totalHeight / 2f;
            iconX = centerX - iconWidth / 2f;
            iconY = textSize.y + textY + separation;
        } else {
            float totalHeight = iconHeight + separation + textSize.y;
            float centerX = (layout.left + layout.right) / 2f;
            iconY = (layout.top + layout.bottom) / 2f - totalHeight / 2f;
            textX = centerX - textSize.x / 2f;
            textY = iconHeight + iconY + separation;
            iconX = centerX - iconWidth / 2f;
        }

        // Detect if the previous state was a side change
        Object startCapture = attributes.get("startCapture");
        // The same start time rule as the frame and panel helpers keeps the label fade in step
        // with them.
        float fStartTime = startCapture != null ? (float) startCapture : stateTime;

        // Detect flag activated of error
        float fAlphaPart = 1.0f;
        float fDuration;
        if(attributes.get("captureError") == null) fDuration = 1.5f;
        else fDuration = 1.0f;

        // Fade out during the last part of the duration, except for the info labels
        float fExtra = Math.max(fDuration - 0.25f, 0.0f);
        // Computed for every label, but applied only below.
        float fFadeOut = 1.0f - Easing.OutQuad(CLAMP01((fStartTime - fExtra) / Math.max(fDuration - fExtra, 0.0f)));
        // The info labels keep full opacity throughout; every other label fades out together with
        // the panel.
        if (!element.equals("infoCaptureFront") && !element.equals("infoCaptureBack")) {
            fAlphaPart = fFadeOut;
        }

        // The icon position is snapped to whole pixels; the text box below keeps its fractional
        // coordinates.
        float iconLeft = Math.round(iconX);
        float iconTop = Math.round(iconY);
        if (bIcon != null) {
            this.paintAA.setAlpha(Math.round(255f * fAlphaPart));
            canvas.drawBitmap(bIcon, iconLeft, iconTop, this.paintAA);
            this.paintAA.setAlpha(255);
        }
        // The faded text keeps its RGB and has its alpha scaled by the same factor as the icon.
        int colorTextAlpha = Color.argb(Math.round(Color.alpha(colorText) * fAlphaPart), Color.red(colorText), Color.green(colorText), Color.blue(colorText));
        // The text box is exactly the measured size, so text_align only moves shorter lines within
        // the widest line.
        this.drawTextAligned(canvas, text, new RectF(textX, textY, textSize.x + textX, textSize.y + textY), fontSize, lineHeight, colorTextAlpha, font, textAlign);
    }

    /**
     * Draws a row of page dots centered in the layout, using the "on" bitmap for the current page
     * and the "off" bitmap for the rest.
     */
    private void drawPagination(Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        float centerX = layout.centerX();
        float centerY = layout.centerY();
        // steps and page are read as floats and rounded, so a configured 3.0 becomes 3.
        int steps = Math.round(rm.getFloat(viewName, element, "steps"));
        int page = Math.round(rm.getFloat(viewName, element, "page"));
        Bitmap bOn = rm.getImage(rm.getResourceId(viewName, element, "image_on"));
        Bitmap bOff = rm.getImage(rm.getResourceId(viewName, element, "image_off"));
        float separation = this.toPixels(rm.getFloat(viewName, element, "separation"));
        // With fewer than two steps nothing is drawn; both bitmaps have already been loaded at
        // this point.
        if (steps < 2) {
            return;
        }

        // Dots are spaced evenly around the center: 3 steps with a separation of 30 px put them at
        // center − 30, center and center + 30.
        float xStart = centerX - (steps - 1) * separation / 2f;
        for (int i = 0; i < steps; i++) {
            float xDot = i * separation + xStart;
            // Pages are numbered from 1
            Bitmap bDot = (i + 1 == page) ? bOn : bOff;
            // Each dot bitmap is centered on its point at its own size. A page outside 1 to steps
            // leaves every dot off.
            canvas.drawBitmap(bDot, Math.round(xDot - bDot.getWidth() / 2f), Math.round(centerY - bDot.getHeight() / 2f), null);
        }
    }

    /**
     * Returns the translated text to show for a text element. Only the "tip" element gets any
     * text, so other text elements return an empty string, which drawTextAligned skips.
     */
    private String getText(String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Do not alter values
        String sKeyText = "";
        // The previous state is mapped to a view name in the same way as the current state, so the
        // tip can keep showing the text of the previous view.
        String prevViewName = getViewNameFromState((String) attributes.get("state_prev"));
        // Progress runs over 0.5 s and is clamped before easing, with the same timing getLayout
        // uses to slide the text box.
        float timeFadeIn = stateTime / 0.5f;
        timeFadeIn = CLAMP01(timeFadeIn);
        timeFadeIn = Easing.OutBack(timeFadeIn);
        // The value returned is already translated text, despite its name, and drawText draws it
        // as is.
        switch (element) {
            case "tip": {
                // During the first half of the transition the previous text is shown
                String fViewName;
                // The previous view's text is kept until halfway through the eased transition.
                // This matches the moment getLayout moves the text box off screen. prevViewName comes
                // from the previous state, so "state_prev" must hold a known, non-null state. Any
                // view name not listed gives an empty key.
                if (timeFadeIn < 0.5f) {
                    fViewName = prevViewName;
                }
                else {
                    fViewName = viewName;
                }

                // Only the six tutorial views have a tip; any other view leaves the empty string
                // set above.
                switch (fViewName) {
                    case "Tutorial1": {
                        sKeyText = rm.translate("Tutorial1");
                        break;
                    }
                    case "Tutorial2": {
                        sKeyText = rm.translate("Tutorial2");
                        break;
                    }
                    case "Tutorial3": {
                        sKeyText = rm.translate("Tutorial3");
                        break;
                    }
                    case "Tutorial1_PP": {
                        sKeyText = rm.translate("Tutorial1_PP");
                        break;
                    }
                    case "Tutorial2_PP": {
                        sKeyText = rm.translate("Tutorial2_PP");
                        break;
                    }
                    case "Tutorial3_PP": {
                        sKeyText = rm.translate("Tutorial3_PP");
                        break;
                    }
                }
                break;
            }
        }
        return sKeyText;
    }

    /**
     * Draws a centered text block for an element, using the text from getText and a line height of
     * 1.222 times the font size.
     */
    private void drawText(Context context, Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {

        // Do not alter values
        float fFontSize = rm.getFloat(viewName, element, "font_size");
        int colorText = rm.getSetupColor(viewName, element, "color");
        String fontPath = rm.getResourceId(viewName, element, "font");
        Typeface font = rm.getFont(context, fontPath);
        String sKeyText = this.getText(viewName, element, time, stateTime ,state, attributes);

        // - Use the drawing class method, unless you are manually moving the characters
        this.drawTextAligned(canvas, sKeyText, layout, fFontSize, fFontSize * 1.222f, colorText, font, Gravity.CENTER);
    }

    /**
     * Draws a button's background in one of three styles (gradient, flat with a border, or a
     * shadow), then its content, either translated text or an icon. Left, right and center
     * alignment place that content with a 16 dp margin where it applies.
     */
    private void drawButton(Context context, Canvas canvas, RectF layout, String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Do not alter values
        int colorForeground = rm.getSetupColor(viewName, element, "foreground");
        int colorFill = rm.getSetupColor(viewName, element, "background");
        // The border, gradient start and shadow color default to the fill color when no decorator
        // attribute is set, so those styles then look flat.
        int colorBorder = colorFill;
        if (rm.isAttribute(viewName, element, "decorator")) {
            colorBorder = rm.getSetupColor(viewName, element, "decorator");
        }
        int buttonAlignment = rm.getAlign(viewName, element, "align");
        // The node type picks the content: TEXT_ID draws translated text, and any other type loads
        // an image from the content attribute.
        String contentType = rm.getNodeType(viewName, element);


        //Get styles
        float radiusButton = 8;
        // The default corner radius is 8 dp, used whenever no radius attribute is given.
        radiusButton = this.toPixels(radiusButton);
        String styleButton = rm.getString(viewName, element, "type");
        // A button without a type attribute uses the SHADOW style.
        if(styleButton == null) styleButton = "SHADOW";
        
        String radiusString = rm.getString(viewName, element, "radius");
        if(radiusString != null){
            // The radius attribute is parsed as a float in dp; text that is not a number throws
            // NumberFormatException here.
            float radiusValue = Float.parseFloat(radiusString);
            radiusButton = this.toPixels(radiusValue);
                        
            // Limit the radius so the shape of the button stays visible
            float halfSizeButton = Math.min(layout.width(), layout.height())/2;
            // The radius is capped at half the shorter side, e.g. a 165 px tall button with a 40
            // dp (120 px) radius at density 3 gets 82.5 px, which makes a pill shape.
            radiusButton = Math.min(radiusButton, halfSizeButton);
        }

        switch (styleButton) {
            // Both gradients run from the border color to the fill color: horizontally from the
            // left edge to the right, or vertically from the top to the bottom.
            case "VERTICAL_GRADIENT":
            case "HORIZONTAL_GRADIENT": {
                float x0, y0, x1, y1;

                if(styleButton.equals("HORIZONTAL_GRADIENT")){
                    x0 = layout.left;
                    y0 = layout.top;
                    x1 = layout.right;
                    y1 = layout.top;
                }
                else{
                    x0 = layout.left;
                    y0 = layout.top;
                    x1 = layout.left;
                    y1 = layout.bottom;
                }

                this.paint.setStyle(Paint.Style.FILL);
                // Full paint alpha is needed because the paint alpha also multiplies the gradient
                // shader.
                this.paint.setAlpha(255);
                Shader shader;
                shader = new LinearGradient(x0, y0, x1, y1, colorBorder, colorFill, Shader.TileMode.CLAMP);
                this.paint.setShader(shader);
                canvas.drawRoundRect(layout, radiusButton, radiusButton, this.paint);
                this.paint.setShader(null);
                break;
            }

            // Fills first and then strokes a 1 dp outline on the same rounded rectangle; the style
            // goes back to FILL afterwards, but the stroke width stays at 1 dp.
            case "FLAT_WITH_BORDER": {
                float strokeSize = this.toPixels(1);
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(colorFill);
                canvas.drawRoundRect(layout, radiusButton, radiusButton, this.paint);
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(strokeSize);
                this.paint.setColor(colorBorder);
                canvas.drawRoundRect(layout, radiusButton, radiusButton, this.paint);
                this.paint.setStyle(Paint.Style.FILL);
                break;
            }

            // Two rounded rectangles offset by 4 dp: the border-colored one is pushed down and the
            // fill-colored one up, so a 4 dp band of the border color shows below the button.
            // Unknown type values end up here too.
            case "SHADOW":
            default: {
                float shadowSize = this.toPixels(4f);
                RectF topPart = new RectF(layout.left, layout.top + shadowSize, layout.right, layout.bottom);
                RectF bottomPart = new RectF(layout.left, layout.top, layout.right, layout.bottom - shadowSize);

                // Draw background (drop shadow)
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(colorBorder);
                canvas.drawRoundRect(topPart, radiusButton, radiusButton, this.paint);
                this.paint.setColor(colorFill);
                canvas.drawRoundRect(bottomPart, radiusButton, radiusButton, this.paint);
            }
        }

        // Button content
        float contentMargin = 16f;
        // The content margin is applied only for left and right alignment; centered content
        // ignores it.
        contentMargin = this.toPixels(contentMargin);
        // The node type must be non-null here, since equals is called on it.
        if (contentType.equals("TEXT_ID")) {
            String keyText = rm.getTextId(viewName, element, "content");
            keyText = rm.translate(keyText);
            float fontSize = rm.getFloat(viewName, element, "font_size");
            // The font size is converted here because this path draws with the text paint directly
            // instead of going through drawTextAligned.
            fontSize = this.toPixels(fontSize);
            Typeface fontFile = rm.getFont(context, rm.getResourceId(viewName, element, "font"));
            this.textPaint.setTypeface(fontFile);
            this.textPaint.setColor(colorForeground);
            this.textPaint.setTextSize(fontSize);
            // Placing the baseline at centerY plus half the text bounds height centers the glyphs'
            // ink vertically.
            this.textPaint.getTextBounds(keyText, 0, keyText.length(), this.textBounds);
            if(buttonAlignment == Gravity.LEFT) {
                // Left-aligned text starts 16 dp in, and right-aligned text ends 16 dp before the
                // right edge.
                canvas.drawText(keyText, layout.left + contentMargin, layout.centerY() + (textBounds.height() / 2f), textPaint);
            }
            else if(buttonAlignment == Gravity.RIGHT) {
                canvas.drawText(keyText, layout.right - contentMargin - textBounds.width(), layout.centerY() + (textBounds.height() / 2f), textPaint);
            }
            else {
                canvas.drawText(keyText, layout.centerX() - (textBounds.width() / 2f), layout.centerY() + (textBounds.height() / 2f), textPaint);
            }
        } else {
            // Image is loaded
            String vTitle = rm.getResourceId(viewName, element, "content");
            Bitmap iconSprite = rm.getImage(vTitle);

            // Check if the image is null
            if (iconSprite == null) {
                // When the icon cannot be loaded, the background is already drawn and only the
                // content is skipped.
                return;
            }

            if(buttonAlignment == Gravity.LEFT) {
                canvas.drawBitmap(iconSprite, Math.round(layout.left + contentMargin), Math.round(layout.centerY() - (iconSprite.getHeight() / 2f)), null);
            }
            else if(buttonAlignment == Gravity.RIGHT) {
                canvas.drawBitmap(iconSprite, Math.round(layout.right - contentMargin - iconSprite.getWidth()), Math.round(layout.centerY() - (iconSprite.getHeight() / 2f)), null);
            }
            else {
                canvas.drawBitmap(iconSprite, Math.round(layout.centerX() - (iconSprite.getWidth() / 2f)), Math.round(layout.centerY() - (iconSprite.getHeight() / 2f)), null);
            }
        }

    }


    /*
        -------------------------------------------------------------------
        DRAWERS CLASS - eLayout DEFINITION
        -------------------------------------------------------------------
     */
    private RectF getRectID(String viewName, String element, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Returns the card rectangle; during the side-change transition its width follows the flip
        // progress around the same center, and its height stays the same.
        if (viewName.equals("CaptureOtherSideTransition")) {
            // The card narrows to zero width at the middle of the flip and widens back
            float progress = (Float) attributes.get("progress_flip_card");
            // The flip value goes up and then down: progress 0.25 gives 0.5, 0.5 gives 1, 0.75
            // gives 0.5, and 1.0 gives 0.
            float flip = progress > 0.5 ? CLAMP01(2f - progress * 2f) : progress * 2f;
            // Width is the full card width times one minus InCubic(flip), so it changes with the
            // flip value, least near the start and end of the transition.
            float cardWidth = (1f - Easing.InCubic(flip)) * this.idWidth;
            return new RectF(this.xCenter - cardWidth / 2f, this.yCenter - this.idHeight / 2f, this.xCenter + cardWidth / 2f, this.yCenter + this.idHeight / 2f);
        }
        // A copy, so callers that edit the result, such as the rounding in the draw helpers, leave
        // rectID as it is.
        return new RectF(this.rectID);
    }

    /**
     * Returns the screen rectangle for an element from its type and element name, using the
     * geometry from setCanvasSize; it returns null for tutorial states with no view and for types
     * or elements it does not place. "state" is read for every call, and the text branch also
     * needs state_prev to be non-null.
     */
    @Override
    public RectF getLayout(String viewName, String element, String type, float time, float stateTime, String state, HashMap<String, Object> attributes) {
        // Both state strings are read for every call, but only the null-view and text branches use
        // them.
        String currentState = (String) attributes.get("state");
        String prevState = (String) attributes.get("state_prev");
        // A null view stands for the camera image: tutorial states get no rectangle, and other
        // states get the camera frame scaled to the canvas.
        if (viewName == null) {
            if (currentState.startsWith("UCTutorial1") || currentState.startsWith("UCTutorial2") || currentState.startsWith("UCTutorial3"))
                return null;

            // Get background size
            int cameraWidth = (int) attributes.get("camera_width");
            int cameraHeight = (int) attributes.get("camera_height");
            float fScale;
            float captXPos;
            float captYPos;
            // Example, canvas 1080 × 1920 and camera 1080 × 1440: fit uses min(1.0, 1.333) = 1.0,
            // giving 1080 × 1440 centered on the card; fill uses 1.333, giving 1440 × 1920
            // centered on the screen, with 180 px beyond each side.
            if (this.cameraScaleToFit) {
                fScale = Math.min(this.width / (float) cameraWidth, this.height / (float) cameraHeight);
                captXPos = this.rectID.centerX();
                captYPos = this.rectID.centerY();
            } else {
                // Camera settings always fill the screen
                fScale = Math.max(this.width / (float) cameraWidth, this.height / (float) cameraHeight);
                captXPos = this.width / 2.0f;
                captYPos = this.height / 2.0f;
            }
            // The scaled size is cut to whole pixels before being halved around the chosen center.
            int captWidth = (int) ((float) cameraWidth * fScale);
            int captHeight = (int) ((float) cameraHeight * fScale);

            return new RectF(captXPos - (float) captWidth / 2, captYPos - (float) captHeight / 2, captXPos + (float) captWidth / 2, captYPos + (float) captHeight / 2);
        }

        // Video fills the square that bounds the tutorial circle, the same circle
        // drawImageBackground leaves open.
        if(type.equals("video")){
            return new RectF(this.tutXCenter - this.tutRadius, this.tutYCenter - this.tutRadius, this.tutXCenter + this.tutRadius, this.tutYCenter + this.tutRadius);
        }

        // The frame, its overlay and the document image all follow getRectID, so they narrow
        // together during the flip.
        if (type.equals("frameID") || type.equals("frameIDOverlay") || type.equals("documentImage")) {
            return getRectID(viewName, element, time, stateTime, state, attributes);
        }

        // Backgrounds cover the whole canvas, from the unsafe top to the unsafe bottom, ignoring
        // the padded bounds.
        if(type.equals("gradientBackground") || type.equals("background")) {
            return new RectF(0, this.topUnsafe, this.width, this.bottomUnsafe);
        }

        if(type.equals("gradientPanel") || type.equals("labeledIcon") || type.equals("panel")) {
            // Info panels go below the ID frame
            if (element.equals("infoCaptureFront") || element.equals("infoCaptureBack") || element.equals("infoPanel")) {
                // Info panels are 82 dp tall with 32 dp side padding, placed 20 dp below the fixed
                // rectID, so they do not move with the flip.
                final float PADDING_PANEL = this.toPixels(32);
                final float PADDING_DOWN_FRAME = this.toPixels(20);

                float widthRect = width - (PADDING_PANEL * 2f);
                float heightRect = this.toPixels(82);
                float centerXRect = this.width / 2.0f;
                float topRect = rectID.bottom + PADDING_DOWN_FRAME;
                return new RectF(centerXRect - widthRect / 2, topRect, centerXRect + widthRect / 2, topRect + heightRect);
            }
            // Layout is in center
            return this.getRectID(viewName, element, time, stateTime, state, attributes);
        }


        // The logo box is the bitmap's own pixel size; a missing bitmap gives null, so the logo is
        // not placed.
        if(type.equals("image") && element.equals("logo")) {
            // Check if the image is ok
            String logoFile = rm.getResourceId(viewName, element, "value");
            Bitmap bIcon = rm.getImage(logoFile);
            if (bIcon == null) return null;

            // Get logo positions
            float offX = rm.getFloatOrDefault(viewName, element, "offsetX", 0f);
            float offY = rm.getFloatOrDefault(viewName, element, "offsetY", 0f);

            // Corner is always the same as total width is full width, no card involved
            offX = this.xCenter + this.toPixels(offX);
            // The logo is centered horizontally at xCenter plus offsetX dp, with its top offsetY +
            // 25 dp below top; at density 3 with top 80 and no offset, the top is at 155.
            float halfSize = bIcon.getWidth() / 2f;
            float sizeY = bIcon.getHeight();
            float bottomY = this.top + this.toPixels(offY + 25);

            return new RectF(offX - halfSize, bottomY, offX + halfSize, sizeY + bottomY);
        }

        // Image buttons are 36 dp squares placed 24 dp below top and 10 dp from a side edge; a
        // missing bitmap gives null.
        if(type.equals("buttonImage")) {
            // Check if the button is ok
            String iconFile = rm.getResourceId(viewName, element, "value");
            Bitmap bIcon = rm.getImage(iconFile);
            if (bIcon == null) return null;

            float buttonSize = this.toPixels(36);
            float buttonTop = this.top + this.toPixels(24);
            float buttonMargin = this.toPixels(10);
            String swapExitInfoPos = rm.getString("config", "", "swap_exit_info_positions");
            Boolean isSwappedPos = false;
            // Only the exact string "true" swaps the two buttons; any other value keeps info on
            // the left and exit on the right.
            if(swapExitInfoPos != null && swapExitInfoPos.equals("true")) isSwappedPos = true;

            if (element.equals("buttonInfo")) {
                if(isSwappedPos)
                    return new RectF(width - buttonMargin - buttonSize, buttonTop, width - buttonMargin, buttonTop + buttonSize);
                else
                    return new RectF(buttonMargin, buttonTop, buttonMargin + buttonSize, buttonTop + buttonSize);
            }
            // Other element names fall through the later type checks and end up returning null.
            if (element.equals("buttonExit")) {
                if(isSwappedPos)
                    return new RectF(buttonMargin, buttonTop, buttonMargin + buttonSize, buttonTop + buttonSize);
                else
                    return new RectF(width - buttonMargin - buttonSize, buttonTop, width - buttonMargin, buttonTop + buttonSize);
            }
        }

        // Text buttons: Accept and Retry are stacked in the bottom area or put side by side, in
        // the order set by config, while Back and Next sit on one row, each a third of the width.
        if (type.equals("button")) {
            final float buttonMarginSmall = this.toPixels(10f);
            final float buttonMargin = this.toPixels(20);
            final float buttonHeight = this.toPixels(55f);
            final float buttonHeightWide = this.toPixels(45f);
            final float buttonHeightSmall = this.toPixels(40f);
            // Stacked buttons are 296 dp wide at most, and never wider than the canvas minus 20 dp
            // on each side.
            final float maxButtonWidth = Math.min(this.toPixels(296), width - (buttonMargin * 2f));
            final float widthScreenThreeDivisions = width / 3f;

            // The Back/Next row is 45 dp tall, centered 48 dp above bottom.
            final float buttonPosy = this.bottom - this.toPixels(48) - (buttonHeightWide / 2f);
            final float buttonPosy2 = this.bottom - this.toPixels(48) + (buttonHeightWide / 2f);

            String sameLineAcceptRetryPosition = rm.getString("config", "", "same_line_accept_retry_positions");
            Boolean sameLinePositions = false;
            // As with the other config switches, only the exact string "true" enables it.
            if(sameLineAcceptRetryPosition != null && sameLineAcceptRetryPosition.equals("true")) sameLinePositions = true;

            String swapAcceptRetryPositions = rm.getString("config", "", "swap_accept_retry_positions");
            Boolean swapAcceptRetryPositionsBool = false;
            if (swapAcceptRetryPositions != null && swapAcceptRetryPositions.equals("true")) swapAcceptRetryPositionsBool = true;

            final int ACCEPT = 1;
            final int RETRY = 0;
            final int BACK = 2;
            final int NEXT = 3;
            // Element names not listed keep -1, match no branch below and end up returning null.
            int button = -1;
            switch (element) {
                case ("buttonAccept"):
                    button = ACCEPT;
                    break;
                case ("buttonRetry"):
                    button = RETRY;
                    break;
                case ("buttonBack"):
                    button = BACK;
                    break;
                case ("buttonNext"):
                    button = NEXT;
                    break;
            }

            // Stacked, unswapped: Accept is the lower row, ending 40 dp above bottom, and Retry
            // sits 10 dp above it. At density 3 with bottom 1800, Accept spans 1515 to 1680 and
            // Retry 1320 to 1485.
            if (!swapAcceptRetryPositionsBool) {
                // Button Accept or Retry
                if (button == RETRY) {
                    if(sameLinePositions){
                        // Side by side, each button is min(max width, (width − 3 margins) / 2)
                        // wide, with one margin between them: on a 1080 px canvas at density 3
                        // that is 450, so Retry spans 60 to 510 and Accept 570 to 1020.
                        float aux = Math.min(maxButtonWidth, ((width - (3f * buttonMargin)) / 2f));//No ens podem passar, el mínim dels dos ha de ser
                        return new RectF(xCenter - (buttonMargin / 2f) - aux, bottom - buttonHeightSmall - buttonHeight, xCenter - (buttonMargin / 2f), bottom - buttonHeightSmall);
                    }
                    else return new RectF(xCenter - (maxButtonWidth / 2f), bottom - buttonHeightSmall - buttonHeight - buttonMarginSmall - buttonHeight, xCenter + (maxButtonWidth / 2f), bottom - buttonHeightSmall - buttonHeight - buttonMarginSmall);
                }
                if (button == ACCEPT) {
                    if(sameLinePositions){
                        float aux = Math.min(maxButtonWidth, ((width - (3f * buttonMargin)) / 2f));//No ens podem passar, el mínim dels dos ha de ser
                        return new RectF(xCenter + (buttonMargin / 2f), bottom - buttonHeightSmall - buttonHeight, xCenter + (buttonMargin / 2f) + aux, bottom - buttonHeightSmall);
                    }
                    else return new RectF(xCenter - (maxButtonWidth / 2f), bottom - buttonHeightSmall - buttonHeight, xCenter + (maxButtonWidth / 2f), bottom - buttonHeightSmall);
                }
            }
            else{
                // Swapping exchanges only the stacked rows, putting Retry below and Accept above;
                // the side-by-side placement is the same as without the swap.
                if (button == RETRY){
                    // Upper button Retry
                    if (sameLinePositions){
                        float aux = Math.min(maxButtonWidth, ((width - (3f * buttonMargin)) / 2f));//No ens podem passar, el mínim dels dos ha de ser
                        return new RectF(xCenter - (buttonMargin / 2f) - aux, bottom - buttonHeightSmall - buttonHeight, xCenter - (buttonMargin / 2f), bottom - buttonHeightSmall);
                    }
                    else return new RectF(xCenter - (maxButtonWidth / 2f), bottom - buttonHeightSmall - buttonHeight, xCenter + (maxButtonWidth / 2f), bottom - buttonHeightSmall);
                }
                else if (button == ACCEPT) {
                    // Accept stays downwards
                    if (sameLinePositions){
                        float aux = Math.min(maxButtonWidth, ((width - (3f * buttonMargin)) / 2f));//No ens podem passar, el mínim dels dos ha de ser
                        return new RectF(xCenter + (buttonMargin / 2f), bottom - buttonHeightSmall - buttonHeight, xCenter + (buttonMargin / 2f) + aux, bottom - buttonHeightSmall);
                    }
                    else return new RectF(xCenter - (maxButtonWidth / 2f), bottom - buttonHeightSmall - buttonHeight - buttonMarginSmall - buttonHeight, xCenter + (maxButtonWidth / 2f), bottom - buttonHeightSmall - buttonHeight - buttonMarginSmall);
                }
            }
            // Back runs from the left margin for a third of the canvas width; Next mirrors it from
            // the right margin.
            if (button == BACK) { // Button Back
                return new RectF(buttonMargin, buttonPosy, buttonMargin + widthScreenThreeDivisions, buttonPosy2);
            }
            if (button == NEXT) { // Button Next
                return new RectF(width - buttonMargin - widthScreenThreeDivisions, buttonPosy, width - buttonMargin, buttonPosy2);
            }
        }
        // The flash covers the whole canvas, like the backgrounds.
        if (type.equals("flash")) {
            // Fullscreen
            return new RectF(0, this.topUnsafe, this.width, this.bottomUnsafe);
        }

        // Scales the background bitmap by its configured mode and centers it on the canvas.
        if(type.equals("imageBackground")) {
            String backgroundFile = rm.getResourceId(viewName, element, "image");
            Bitmap bBackground = rm.getImage(backgroundFile, false);
            String backgroundScale = rm.getString(viewName, element, "scale");
            // Example, a 1000 × 1000 bitmap on 1080 × 1920: SCALE_FILL stretches it to 1080 ×
            // 1920, ASPECT_FILL scales by 1.92 to 1920 × 1920, and ASPECT_FIT scales by 1.08 to
            // 1080 × 1080.
            float backgroundWidth = bBackground.getWidth();
            float backgroundHeight = bBackground.getHeight();
            switch (backgroundScale){
                case "SCALE_FILL":
                    backgroundWidth = this.width;
                    backgroundHeight = this.height;
                    break;
                case "ASPECT_FILL":
                    float out = Math.max(this.width/backgroundWidth, this.height/backgroundHeight);
                    backgroundWidth *= out;
                    backgroundHeight *= out;
                    break;
                case "ASPECT_FIT":
                    float in = Math.min(this.width/backgroundWidth, this.height/backgroundHeight);
                    backgroundWidth *= in;
                    backgroundHeight *= in;
                    break;
                default:
                    // Unknown scale keeps the original image size
                    break;
            }

            // Centered on the canvas, so ASPECT_FILL overflows evenly on both sides.
            return new RectF(this.width/2f - backgroundWidth/2f, this.height /2f - backgroundHeight/2f, this.width /2f + backgroundWidth/2f, this.height /2f + backgroundHeight/2f);
        }

        // The tip text box is as wide as the canvas and 66 dp tall, starting 36 dp below the
        // tutorial circle. Moving between neighboring tutorial pages slides it out to one side and
        // back in from the other.
        if(type.equals("text")){
            float padding = (this.toPixels(36));
            final float yTop = this.tutYCenter + this.tutRadius + padding;
            float xCenter = this.width / 2.0f;
            float stateLongTime = 0.5f;

            // Same 0.5 s eased progress as getText, so the text swap and the slide use one
            // timeline.
            float timeTransition = stateTime / stateLongTime; //Clamp is to be sure
            timeTransition = CLAMP01(timeTransition);
            timeTransition = Easing.OutBack(timeTransition);

            // Going forward: before the eased value passes 0.5 the box moves from center toward
            // −width, afterwards from 2 × width toward center. With width 1080, 0.25 gives 540 −
            // 405 = 135 and 0.75 gives 2160 − 1215 = 945.
            if( (currentState.startsWith("UCTutorial2") && prevState.startsWith("UCTutorial1")) ||
                    (currentState.startsWith("UCTutorial3") && prevState.startsWith("UCTutorial2")) ){
                //MOVE FROM CENTER to LEFT until 0.5, after 0.5 it goes from right to center
                float fromX = this.width/2f;
                float toX = -this.width;
                if(timeTransition > 0.5f){
                    fromX = width * 2f;
                    toX = width * 0.5f;
                }
                xCenter = LERP(fromX, toX, timeTransition);
            }
            else if( (currentState.startsWith("UCTutorial1") && prevState.startsWith("UCTutorial2")) ||
                    (currentState.startsWith("UCTutorial2") && prevState.startsWith("UCTutorial3")) ){
                //MOVE FROM CENTER to RIGHT until 0.5, after 0.5 it goes from left to center
                float fromX = this.width * 0.5f;
                float toX = this.width * 2f;
                if(timeTransition > 0.5f){
                    fromX = -width;
                    toX = width/2f;
                }
                xCenter = LERP(fromX, toX, timeTransition);
            }

            // Only xCenter moves; the box always stays one canvas width wide.
            return new RectF(xCenter - this.width/2, yTop, xCenter + this.width/2, this.toPixels(66f) + yTop);
        }

        // Pagination is a quarter of the width by 50 dp, centered horizontally, 36 dp above
        // bottom.
        if(type.equals("pagination")){
            float maxSizeV = this.width/4f;
            float maxSizeH = this.toPixels(50f);
            float yCenter = this.bottom - this.toPixels(36);
            return new RectF(this.width/2f - maxSizeV/2f, yCenter - maxSizeH/2, this.width/2f + maxSizeV/2f, yCenter + maxSizeH/2);
        }

        // Types not handled above, such as camera or images other than the logo, get no rectangle.
        return null;
    }


    /*
        AUXILIARY DRAWING FUNCTIONS
     */
    private void drawTextAligned(Canvas canvas, String sKeyText, RectF layout, float fontSize, float lineHeight, int colorFill, Typeface font, int gravity) {
        // Check default and null values
        if (sKeyText == null) return;
        // Empty text or a missing font draws nothing, which is how the non-tip text elements end
        // up blank.
        if (sKeyText.equals("")) return;
        if (font == null) return;

        // Set generic styles
        this.textPaint.setTypeface(font);
        // Font size is scale dependent
        fontSize = this.toPixels(fontSize);
        // Both sizes arrive in dp and are converted here, so callers must not pass pixel values.
        lineHeight = this.toPixels(lineHeight);
        this.textPaint.setTextSize(fontSize);
        this.textPaint.setColor(colorFill);
        // The total height covers the first line's ascent, one lineHeight per further line, and
        // the last line's descent.
        this.textPaint.setStrokeWidth(0f);

        // Divide text by chunks
        // Note: The \n is read as \n not as two separated chars
        String text[] = sKeyText.split("\n");
        // Ascent is negative, that's why we add it
        float fTotalHeight = Math.abs(this.textPaint.ascent()) + (text.length - 1) * lineHeight + this.textPaint.descent();

        // Starting position is always in these coordinates when rotated
        float xCenter = layout.centerX();
        float yBottom = layout.centerY() + Math.abs(this.textPaint.ascent()) - fTotalHeight / 2f;
        // Left lines start at layout.left, right lines end at layout.right, and every other
        // gravity centers each line by its own measured width.
        for (String str : text) {
            if (gravity == Gravity.LEFT) {
                canvas.drawText(str, layout.left, yBottom, this.textPaint);
            } else if (gravity == Gravity.RIGHT) {
                canvas.drawText(str, layout.right - this.textPaint.measureText(str), yBottom, this.textPaint);
            }
            else {
                canvas.drawText(str, xCenter - (this.textPaint.measureText(str) / 2f), yBottom, this.textPaint);
            }
            // Lines are spaced by lineHeight, not by the font metrics, matching the height used in
            // measureTextSize.
            yBottom += lineHeight;
        }
    }

    /**
     * Returns the width of the widest line and the height of the stacked lines in pixels, using
     * the same typeface, size and height formula as drawTextAligned, so a box sized from it fits
     * the drawn block.
     */
    private PointF measureTextSize(String sKeyText, float fontSize, float lineHeight, Typeface font) {
        // Check default and null values
        if (sKeyText == null) return new PointF(0f, 0f);
        if (sKeyText.equals("")) return new PointF(0f, 0f);
        if (font == null) return new PointF(0f, 0f);

        // Set generic styles
        this.textPaint.setTypeface(font);
        // Font size is scale dependent
        fontSize = this.toPixels(fontSize);
        // Only the typeface, size and stroke width are set; the color is left for drawTextAligned
        // to set.
        this.textPaint.setTextSize(fontSize);
        this.textPaint.setStrokeWidth(0f);

        // Define text box
        // Note: The \n is read as \n not as two separated chars
        float textWidth = 0f;
        String text[] = sKeyText.split("\n");
        for (String str : text) {
            float strWidth = this.textPaint.measureText(str);
            if (strWidth > textWidth) textWidth = strWidth;
        }
        // The line height is converted here, inside the formula, because it arrives in dp, the
        // same unit drawTextAligned converts from.
        float textHeight = Math.abs(this.textPaint.ascent()) + (text.length - 1) * this.toPixels(lineHeight) + this.textPaint.descent();
        return new PointF(textWidth, textHeight);
    }

    /*
        LOGIC CLASS
     */
    private static float CLAMP(float min, float x, float max) {
        // Returns x limited to [min, max]; if min were greater than max, the result would be max.
        return Math.min(Math.max(min, x), max);
    }

    private static float CLAMP01(float x) {
        return CLAMP(0f, x, 1f);
    }

    private float toPixels(float dp) {
        // The result is rounded to whole pixels, so small values can become 0, e.g. 0.2 dp at
        // density 2 gives round(0.4) = 0.
        return Math.round(dp * this.density);
    }

    /**
     * Calculates the intensity of the [0.0-1.0] given color. The algorithm approximates the
     * RGB to Grayscale formula, and is not representation of the color perception to the human
     * eye.
     *
     * @param color Argb color, where the alpha channel is ignored.
     * @return Floating value from 0.0 to 1.0, red 0.3, green 0.59, blue 0.11
     */
    private float colorIntensity(int color) {
        // A weighted sum of the RGB channels using the 0.299, 0.587 and 0.114 weights, each
        // divided by 255, so opaque white gives 1.0 and pure green 0.587.
        return Color.red(color) * (0.299f / 255f) + Color.green(color) * (0.587f / 255f) + Color.blue(color) * (0.114f / 255f);
    }

    /**
     * Calculates the intensity of an argb color taking into account the alpha channel.
     * If alpha of the color is 0, it is going to return the intensity of the "background" color,
     * if alpha is 255, it will return the full intensity of the color, or a blend of both otherwise.
     *
     * @param color      Argb color, its alpha is take into account.
     * @param background Argb background color, where the alpha channel is ignored.
     * @return Floating value from 0.0 to 1.0, the intensity of the mixed alpha result.
     */
    private float colorIntensityWithAlpha(int color, int background) {
        return LERP(colorIntensity(background), colorIntensity(color), Color.alpha(color) / 255f);
    }

    /**
     * Calculates the intensity of an argb color taking into account the alpha channel,
     * mixing it with black.
     * If alpha of the color is 0, it is going to return 0.0, otherwise the intensity of
     * "colorA" scaled by its alpha.
     *
     * @param colorA Argb color, its alpha channel is take into account.
     * @return Floating value from 0.0 to 1.0, the intensity of the mixed alpha result.
     */
    private float colorIntensityWithAlpha(int colorA) {
        // Multiplies by the alpha fraction, which darkens translucent colors: white at alpha 128
        // gives 128 / 255 ≈ 0.502, just over the 0.5 threshold the background helpers use for
        // light bars.
        return colorIntensity(colorA) * Color.alpha(colorA) / 255f;
    }

    private static float LERP(float a, float b, float t) {
        // t is not clamped, so values outside 0 to 1 extrapolate; the slide in getLayout passes
        // the eased progress straight in.
        return a + (b - a) * t;
    }
}
