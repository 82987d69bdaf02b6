/*
 * Lays out and paints the screens of a face-capture widget on an Android Canvas: tutorials, the
 * round camera mirror with its progress ring and blink shutter, liveness-move prompts, QR scanning
 * and the quality results. setCanvasSize must run first, because it reads the display density and
 * window insets and fixes the panel sizes, the circle's center and radius, and the middle panel
 * that the layout and drawing code reuses. getViewIdFromState maps a capture state to a view id.
 * getLayout returns the rectangle of each element of that view, or null to leave it out of the
 * frame, and draw dispatches on the node type to a private painter that fills that rectangle.
 * Texts, colors, fonts, images and numbers come from calls on rm, while per-frame values such as
 * state, progress, eye positions and timers arrive in the args map; one Paint and one text Paint
 * are shared by all painters.
 */
package com.zaldedor.evdanix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zaldedor.fphiwidgetcore.Easing;
import com.zaldedor.fphiwidgetcore.FPhiSurface;
import com.zaldedor.fphiwidgetcore.FPhiWidgetDrawerAbstract;
import com.zaldedor.fphiwidgetcore.WidgetConfiguration;
import com.zaldedor.fphiwidgetcore.WidgetResourceManager;

import java.util.HashMap;
import java.util.Locale;

/**
 * All sizes are held in pixels, converted from dp by toPixels with the density read in
 * setCanvasSize, so none of the geometry below means anything before that call.
 */
public class Drawer extends FPhiWidgetDrawerAbstract {
	/**
	 * Stored by setCanvasSize and cast to Activity both there and in drawBackground, so the
	 * context passed in must be an Activity.
	 */
	private Context context = null;

	/**
	 * Canvas size in pixels; both stay zero until setCanvasSize runs.
	 */
	private float width;
	private float height;

	/**
	 * Usable vertical limits. With FLAG_LAYOUT_NO_LIMITS on Android M and later they skip the
	 * stable top and bottom insets of the system bars; otherwise they are 0 and the canvas height.
	 */
	private float top;
	private float bottom;

	/**
	 * Title bar height and the two bottom panel heights: bottomPanelHeight is used on tutorial
	 * views, and the taller bottomPanelHeightStart everywhere else, including the middle panel and
	 * the start, finish and repeat buttons.
	 */
	private float topPanelHeight;
	private float bottomPanelHeight;
	private float bottomPanelHeightStart;

	/**
	 * Full canvas edges, including the areas under the system bars, used where a fill must reach
	 * the screen edge, as the background and fade layers do.
	 */
	private float topUnsafe;
	private float bottomUnsafe;

	/**
	 * padding is the side margin between the circle and the canvas edge; buttonHPadding insets the
	 * small bottom-panel buttons from the sides.
	 */
	private float padding;
	private float buttonHPadding;

	/**
	 * The start, finish and repeat buttons share buttonStartWidth and buttonStartHeight and stack
	 * with buttonSeparation between them. buttonWidth and buttonHeight size the next, done, back
	 * and skip buttons, and buttonExitPadding insets the exit and info icons.
	 */
	private float buttonStartHeight;
	private float buttonExitPadding;

	private float buttonStartWidth;
	private float buttonWidth;

	private float buttonHeight;

	private float buttonSeparation;
	/**
	 * waitingSize is the side of the square that holds the waiting spinner in getLayout.
	 */
	private float videoExtractingSize;
	private float waitingSize;

	/**
	 * Band from the bottom of the circle to the top of the start-style bottom panel; messages, the
	 * results tip and the spinner are centered on its centerY.
	 */
	private RectF middlePanel;

	/**
	 * Center and radius of the round camera mirror, rounded to whole pixels; the camera, video,
	 * results and liveness-move elements all take the square around this circle.
	 */
	private float circleX;
	private float circleY;
	private float circleRadius;

	/**
	 * Shared by all painters, which set the style, color, stroke and shader they need, so a change
	 * left behind by one painter carries into the next draw that does not reset it.
	 */
	private Paint paint;
	/**
	 * Used both to draw and to measure text; measuring changes its typeface and size, and
	 * drawTextCentered sets the size again before drawing.
	 */
	private Paint textPaint;
	/**
	 * Display density from DisplayMetrics; toPixels multiplies every dp value by it.
	 */
	private float density;

	/**
	 * True when the window draws under the system bars. It turns on the inset paddings here and
	 * the status and navigation bar changes in drawBackground.
	 */
	private boolean layoutNoLimits = false;
	private float topPadding = 0;
	private float bottomPadding = 0;

	/**
	 * Reset and rebuilt on every drawAnimation call instead of being allocated per frame.
	 */
	private Matrix livenessAnimationRotationMatrix;

	/**
	 * Limits on the getGraphicalScore value for the results ring color: 0.66 or more uses the
	 * excellent color, 0.33 or more the good color, and anything lower the low color.
	 */
	private final float SCORE_THRESHOLD_COLOR_GOOD = 0.33f;
	private final float SCORE_THRESHOLD_COLOR_EXCELLENT = 0.66f;

	/**
	 * The label limits are stricter at the top, since the excellent label needs a score capped at
	 * 1. A score of 0.8 therefore shows the excellent color with the good label.
	 */
	private final float SCORE_THRESHOLD_TEXT_GOOD = 0.33f;
	private final float SCORE_THRESHOLD_TEXT_EXCELLENT = 1.0f;

	/**
	 * Durations in seconds. The shutter closes to 80% over livenessStep1Time and the last 20% over
	 * livenessStep3Time, which also paces the reopening in UCWaitingEyeDetection.
	 */
	private final float livenessStep1Time = 0.5f;
	private final float livenessStep3Time = 0.15f;

	//----------------------------------------------------------------------------------------------
	public Drawer(WidgetResourceManager rm, WidgetConfiguration wc) {
		// Allocates only the reusable paints and matrix. Sizes stay zero and middlePanel null
		// until setCanvasSize, and the text cases of getLayout read middlePanel, so that call must
		// come first.
		super(rm, wc);

		livenessAnimationRotationMatrix = new Matrix();

		paint = new Paint();

		textPaint = new Paint();
		// Anti-aliasing is switched on only for text; paint keeps its default settings.
		textPaint.setAntiAlias(true);

		width = 0;
		height = 0;

		middlePanel = null;
	}

	//----------------------------------------------------------------------------------------------
	public void setCanvasSize(Context context, float width, float height) {
		// Must be an Activity, because its window is read below, and drawBackground later changes
		// the system bars through it.
		this.context = context;

		//Set density
		DisplayMetrics metrics = new DisplayMetrics();
		// Density of the default display, read once per call and used by every toPixels conversion
		// after this point.
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;

		Window window = ((Activity)context).getWindow();

		// Reads whether the window is laid out under the system bars. Only then are the stable
		// insets taken as top and bottom padding.
		layoutNoLimits = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0;

		// Insets are read only on Android M and later. Otherwise the paddings keep their earlier
		// values, which are zero on the first call.
		if(layoutNoLimits && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			topPadding = window.getDecorView().getRootWindowInsets().getStableInsetTop();
			bottomPadding = window.getDecorView().getRootWindowInsets().getStableInsetBottom();
		}

		// Each size from here on is a dp value rounded to whole pixels; for example, 20 dp at
		// density 2 gives 40 px.
		padding = toPixels(20);

		buttonHPadding = toPixels(30);

		buttonWidth = toPixels(120);
		buttonHeight = toPixels(38);

		topPanelHeight = toPixels(56);
		bottomPanelHeight = toPixels(66);
		bottomPanelHeightStart = toPixels(76);

		buttonStartWidth = toPixels(290);
		buttonStartHeight = toPixels(40);
		buttonExitPadding = toPixels(20);
		buttonSeparation = toPixels(10);

		videoExtractingSize = toPixels(110);
		waitingSize = toPixels(80);

		// The drawable limits skip the inset areas, while the unsafe limits span the whole canvas
		// height.
		top = topPadding;
		topUnsafe = 0;

		// Uses the height parameter, because the field is assigned only a few lines below.
		bottom = height - bottomPadding;
		bottomUnsafe = height;

		// Tip font size of the Results view, in dp, used to reserve room for three lines of tip
		// text under the circle.
		float tipFontSize = rm.getFloat("Results", "tip", "font_size");

		this.width = width;
		this.height = height;

		// The circle first fills the width minus padding on each side and sits right under the
		// title bar. Example at density 2 on a 720 x 1280 canvas with no insets: radius round(360
		// - 40) = 320 and centerY round(112 + 320) = 432.
		circleX = Math.round(width / 2f);
		circleRadius = Math.round(this.width / 2f - padding);
		circleY = Math.round(top + topPanelHeight + circleRadius);

        // Room needed under the circle: two start-size buttons, their gap, and three tip lines at
        // 1.3 line spacing. With a tip font size of 16 at density 2 this is round(160 + 20 +
        // round(124.8)) = 305 px.
        float maxRegisterTextSize = Math.round( buttonStartHeight * 2 + buttonSeparation + toPixels(tipFontSize * 3 * 1.3f) );

        // If the space between the circle and the start-style bottom panel is smaller than that,
        // the circle shrinks to fit what is left under the title bar. Example: the same screen
        // 1100 px high leaves 948 - 752 = 196 < 305, so the radius becomes round((643 - 112) / 2)
        // = 266 and centerY becomes 378.
        if ((bottom - bottomPanelHeightStart) - (circleY+circleRadius) < maxRegisterTextSize) {
            circleRadius = Math.round( ( (bottom - bottomPanelHeightStart - maxRegisterTextSize) - (top+topPanelHeight) ) / 2 );
            circleY = Math.round(top + topPanelHeight + circleRadius);
        }

		// Recomputed on each call from the final circle, so it always starts exactly at the
		// circle's bottom edge.
		middlePanel = new RectF(0, circleY + circleRadius, this.width, bottom - bottomPanelHeightStart);
	}

    //----------------------------------------------------------------------------------------------
	public void setState(String state, String substate) {
	}

    //----------------------------------------------------------------------------------------------
	public String getViewIdFromState(String state) {
		// Maps a capture state to the view whose layout and painters are used, and gives null for
		// any state not listed. Several states share Extractor, so the mirror looks the same
		// through waiting, extraction and the blink shutter.
		switch(state) {
			// Auto
			case "UCTutorialRegister1":        return "TutorialRegister1";
			case "UCTutorialRegister2":        return "TutorialRegister2";

			case "UCWaitingFaceStart":         return "StartExtractor";
            case "UCWaitingFacePrev":
			case "UCExtracting":            return "Extractor";

            case "UCTutorialBlink1":        return "TutorialBlink1";
            case "UCTutorialBlink2":        return "TutorialBlink2";
            case "UCTutorialBlink3":        return "TutorialBlink3";
            // The blink steps and the eye wait keep the Extractor view; drawCamera tells them
            // apart by state to animate the shutter.
            case "UCLivenessDetectionStep1":
            case "UCLivenessDetectionStep2":
            case "UCLivenessDetectionStep3":
            case "UCWaitingEyeDetection":
                return "Extractor";

            case "UCTutorialMove1":            return "TutorialMove1";
            case "UCTutorialMove2":            return "TutorialMove2";
            case "UCTutorialMove3":            return "TutorialMove3";

			case "UCShowResults":            return "Results";
			case "UCWizardCompleted":        return "Success";

			// QR
			case "UCQR":
			// The QR states share one view; drawFade reads the exact state to set the overlay's
			// opacity.
			case "UCQRChangeCamera":
			case "UCQRCameraChanged":        return "ScanQR";

			// Movement
			case "UCLivenessMoveStabilizing":
            // The liveness-move states share one view; getLayout and getText choose elements and
            // messages by state.
            case "UCLivenessMoveStabilized":
            case "UCLivenessMoveDetecting":
			case "UCLivenessMoveProcessing":	return "LivenessMove";
        }
		return null;
	}

    //----------------------------------------------------------------------------------------------
	public void draw(Canvas canvas, RectF rectangle, String viewId, String elementId, String nodeType, float progress, float time, String variant, HashMap<String, Object> args) {
		// A null viewId paints the Results background over the given rectangle. Otherwise the node
		// type picks the painter, and an unknown node type paints nothing.
		if(viewId == null) {
			drawBackground(canvas, rectangle, "Results", "background", progress, time, variant, args);
		}
		else {
			switch (nodeType) {
				case "background":    drawBackground(canvas, rectangle, viewId, elementId,    progress, time, variant, args); break;
				case "title":        drawTitle(canvas, rectangle, viewId, elementId,        progress, time, variant, args); break;
				case "button":        drawButton(canvas, rectangle, viewId, elementId,    progress, time, variant, args); break;
				case "text":        drawText(canvas, rectangle, viewId, elementId,        progress, time, variant, args); break;
				case "buttonImage":    drawButtonImage(canvas, rectangle, viewId, elementId, progress, time, variant, args); break;
				case "image":        drawImage(canvas, rectangle, viewId, elementId,        progress, time, variant, args); break;
				case "camera":        drawCamera(canvas, rectangle, viewId, elementId,    progress, time, variant, args); break;
				case "video":        drawVideo(canvas, rectangle, viewId, elementId,        progress, time, variant, args); break;
				case "results":        drawResults(canvas, rectangle, viewId, elementId,    progress, time, variant, args); break;
				case "waiting":        drawWaiting(canvas, rectangle, viewId, elementId,    progress, time, variant, args); break;
				case "animation":    drawAnimation(canvas, rectangle, viewId, elementId,    progress, time, variant, args); break;
                case "fade":        drawFade(canvas, rectangle, viewId, elementId,        progress, time, variant, args); break;
                case "pagination":    drawPagination(canvas, rectangle, viewId, elementId, progress, time, variant, args); break;
            }
		}
	}

    //----------------------------------------------------------------------------------------------
	public RectF getLayout(String viewId, String elementId, String nodeType, float progress, float time, String variant, HashMap<String, Object> args) {
		// Returns the pixel rectangle of one element, or null to leave it out of this frame.
		// Geometry comes from the fields fixed in setCanvasSize plus measured text heights and
		// bitmap sizes.
		String state = (String)args.get("state");

		// With a null viewId the rectangle is for the camera frame itself, scaled to cover its
		// target area while keeping the camera's aspect ratio.
		if(viewId == null) {

			Integer camera_width = (Integer)args.get("camera_width");
			Integer camera_height = (Integer)args.get("camera_height");

			// A zero camera width or height means no frame size is known, so the method returns
			// null.
			if(camera_width > 0 && camera_height > 0) {
				// For QR scanning the frame covers the whole canvas. The larger of the two scale
				// factors fills both sides, and the overflow is split evenly around the canvas
				// center.
				if(state.equals("UCQR")) {
					float ratio = Math.max(width / (float)camera_width, height / (float)camera_height);
					int videoWidth = (int)(camera_width * ratio);
					int videoHeight = (int)(camera_height * ratio);

					float left = width / 2 - videoWidth / 2f;
					float right = width / 2 + videoWidth / 2f;
					float top = height / 2 - videoHeight / 2f;
					float bottom = height / 2 + videoHeight / 2f;

					return new RectF(left, top, right, bottom);
				}
				else {
					// Elsewhere the frame covers a box as wide as the circle and 16:9 in height.
					// Example: radius 320 gives a 640 x 1137.8 box; a 480 x 640 camera gets
					// max(1.333, 1.778) = 1.778, so 853 x 1137 px centered on the circle.
					float ratio = Math.max((circleRadius * 2) / (float)camera_width, ((circleRadius * 2) * 16.0f / 9) / (float)camera_height);
					int videoWidth = (int)(camera_width * ratio);
					int videoHeight = (int)(camera_height * ratio);

					float left = circleX - videoWidth / 2f;
					float right = circleX + videoWidth / 2f;
					float top = circleY - videoHeight / 2f;
					float bottom = circleY + videoHeight / 2f;

					return new RectF(left, top, right, bottom);
				}
			}

            return null;
		}
		else {
			// The results disc and the fade overlay ignore elementId: the disc takes the circle's
			// square, and the fade covers the whole canvas, including the system bar areas.
			if(nodeType.equals("results")) {
				return new RectF(circleX - circleRadius, circleY - circleRadius, circleX + circleRadius, circleY + circleRadius);
			}
			else if(nodeType.equals("fade")) {
				return new RectF(0, topUnsafe, width, bottomUnsafe);
			}
			else {
				switch (elementId) {
					case "background":    return new RectF(0, topUnsafe, width, bottomUnsafe);
					// The title bar starts below the top inset and spans the full width.
					case "title":        return new RectF(0, top, width, top + topPanelHeight);
					case "camera":        return new RectF(circleX - circleRadius, circleY - circleRadius, circleX + circleRadius, circleY + circleRadius);
					case "video_success":
					case "video":
					case "tip_video":    return new RectF(circleX - circleRadius, circleY - circleRadius, circleX + circleRadius, circleY + circleRadius);
					// The measured text height is centered on the middle panel and then raised by
					// half a start-button height.
					case "text": case "warning":
					{
						float fontSize = rm.getFloat(viewId, elementId, "font_size");
						Typeface typeface = rm.getFont(rm.getResourceId(viewId, elementId, "font"));
						String text = getText(viewId, elementId, progress, time, variant, args);
						float textHeight = measureTextHeight(text, fontSize, typeface);

						return new RectF(0, middlePanel.centerY() - textHeight / 2 - buttonStartHeight / 2, width, middlePanel.centerY() + textHeight / 2 - buttonStartHeight / 2);
					}
					case "liveness_move_text":
					{
						// In UCLivenessMoveProcessing the move prompt is left out; in the other
						// states it is placed like the message text.
						if(state.equals("UCLivenessMoveProcessing") && !state.equals("UCLivenessMoveDetecting")) {
							return null;
						}

						float fontSize = rm.getFloat(viewId, elementId, "font_size");
						Typeface typeface = rm.getFont(rm.getResourceId(viewId, elementId, "font"));
						String text = getText(viewId, elementId, progress, time, variant, args);
						float textHeight = measureTextHeight(text, fontSize, typeface);

						return new RectF(0, middlePanel.centerY() - textHeight / 2 - buttonStartHeight / 2, width, middlePanel.centerY() + textHeight / 2 - buttonStartHeight / 2);
					}
					case "waiting":
					{
						// The spinner is shown only in UCLivenessMoveProcessing and only once time
						// passes 2. It is a waitingSize square centered horizontally and on the
						// middle panel.
						if(!((String)args.get("state")).equals("UCLivenessMoveProcessing") || time <= 2) {
							return null;
						}

						return new RectF(width / 2 - waitingSize / 2, middlePanel.centerY() - waitingSize / 2, width / 2 + waitingSize / 2, middlePanel.centerY() + waitingSize / 2);
					}
					case "button_exit":
                    {
                        // Without an image the exit button is left out. The icon keeps its bitmap
                        // size, is centered vertically in the title bar below topPadding, and is
                        // inset buttonExitPadding from one side.
                        String valueId = rm.getResourceId(viewId, elementId, "value");
                        Bitmap bitmap = rm.getImage(valueId);

                        if(bitmap == null) {
                            return null;
                        }

                        float w0 = bitmap.getWidth();
                        float h0 = bitmap.getHeight();

                        // Only the exact string true swaps the sides. By default exit sits at the
                        // right and info at the left.
                        String swapPositions = rm.getString("config", "", "swap_exit_info_positions");

                        if(swapPositions != null && swapPositions.equals("true")) {
                            float x = buttonExitPadding;
                            float y = topPadding + topPanelHeight / 2 - h0 / 2;

                            return new RectF(x, y, x + w0, y + h0);
                        }
                        else {
                            float x = width - buttonExitPadding - w0;
                            float y = topPadding + topPanelHeight / 2 - h0 / 2;

                            return new RectF(x, y, x + w0, y + h0);
                        }
                    }
                    case "button_info":
                    {
                        String valueId = rm.getResourceId(viewId, elementId, "value");
                        Bitmap bitmap = rm.getImage(valueId);

                        if(bitmap == null) {
                            return null;
                        }

                        float w0 = bitmap.getWidth();
                        float h0 = bitmap.getHeight();

                        // Mirror of button_exit: info goes right when swapped and left otherwise,
                        // so the two icons never share a corner.
                        String swapPositions = rm.getString("config", "", "swap_exit_info_positions");

                        if(swapPositions != null && swapPositions.equals("true")) {
                            float x = width - buttonExitPadding - w0;
                            float y = topPadding + topPanelHeight / 2 - h0 / 2;

                            return new RectF(x, y, x + w0, y + h0);
                        }
                        else {
                            float x = buttonExitPadding;
                            float y = topPadding + topPanelHeight / 2 - h0 / 2;

                            return new RectF(x, y, x + w0, y + h0);
                        }
                    }
					case "logo_large":
					case "logo_medium":
					{
						String valueId = rm.getResourceId(viewId, elementId, "value");
						Bitmap bitmap = rm.getImage(valueId);

						if(bitmap == null) {
							return null;
						}

						float w0 = bitmap.getWidth();
						float h0 = bitmap.getHeight();

						// Logos keep their bitmap size and are centered in the start-style bottom
						// panel; a missing image leaves them out.
						return new RectF(width / 2 - w0 / 2, bottom - bottomPanelHeightStart / 2 - h0 / 2, width / 2 + w0 / 2, bottom - bottomPanelHeightStart / 2 + h0 / 2);
					}
					case "button_next":
					case "button_done":
					{

						// Next and done sit at the right of the bottom panel, and back and skip at
						// the left. Each is inset buttonHPadding and centered vertically in the
						// tutorial panel height.
						float x = width - buttonHPadding - buttonWidth;
						float y = bottom - bottomPanelHeight / 2 - buttonHeight / 2;

						return new RectF(x, y, x + buttonWidth, y + buttonHeight);
					}
					case "button_back":
                    case "button_skip":
                    {

						float x = buttonHPadding;
						float y = bottom - bottomPanelHeight / 2 - buttonHeight / 2;

						return new RectF(x, y, x + buttonWidth, y + buttonHeight);
					}
					case "button_repeat":
					{
						// Repeat is offered only below a perfect score. getGraphicalScore reaches
						// its cap of 1 from a raw progress of 0.9 upward, and then the button is
						// left out.
						float factor = getGraphicalScore((float)args.get("progress"));
						
						if(factor >= 1) {
							return null;
						}

						// By default repeat takes the upper slot, one button plus a separation
						// above finish. The swap flag moves it to the slot just above the bottom
						// panel.
						String swapPositions = rm.getString("config", "", "swap_accept_retry_positions");

						if(swapPositions != null && swapPositions.equals("true")) {
							float x = width / 2 - buttonStartWidth / 2;
							float y = bottom - (bottomPanelHeightStart + buttonStartHeight);

							return new RectF(x, y, x + buttonStartWidth, y + buttonStartHeight);
						}
						else {
							float x = width / 2 - buttonStartWidth / 2;
							float y = bottom - (bottomPanelHeightStart + buttonStartHeight + buttonSeparation + buttonStartHeight);

							return new RectF(x, y, x + buttonStartWidth, y + buttonStartHeight);
						}
					}
					case "button_finish":
					{
						// Finish takes whichever slot repeat does not: the lower one by default,
						// and the upper one when swapped.
						String swapPositions = rm.getString("config", "", "swap_accept_retry_positions");

						if(swapPositions != null && swapPositions.equals("true")) {
							float x = width / 2 - buttonStartWidth / 2;
							float y = bottom - (bottomPanelHeightStart + buttonStartHeight + buttonSeparation + buttonStartHeight);

							return new RectF(x, y, x + buttonStartWidth, y + buttonStartHeight);
						}
						else {
							float x = width / 2 - buttonStartWidth / 2;
							float y = bottom - (bottomPanelHeightStart + buttonStartHeight);

							return new RectF(x, y, x + buttonStartWidth, y + buttonStartHeight);
						}
					}
					case "button_start":
					{

						// The start button is centered horizontally and sits directly on top of
						// the start-style bottom panel.
						float x = width / 2 - buttonStartWidth / 2;
						float y = bottom - bottomPanelHeightStart - buttonStartHeight;

						return new RectF(x, y, x + buttonStartWidth, y + buttonStartHeight);
					}
					case "pagination":
					{
						// A 2 x 2 px box centered in the tutorial bottom panel; drawPagination
						// uses only its center.
						float x = width / 2 - 1;
						float y = bottom - bottomPanelHeight / 2 - 1;

						return new RectF(x, y, x + 2, y + 2);
					}
					case "tip":
					{
						// On Results with a perfect score, the tip is centered on the middle panel
						// raised by half a start-button height. With the swap flag it is raised by
						// a full button height plus half a separation instead, and any lower score
						// always takes that second position.
						if(viewId.equals("Results")) {
							float factor = getGraphicalScore((float) args.get("progress"));

							if(factor >= 1) {
								float fontSize = rm.getFloat(viewId, elementId, "font_size");
								Typeface typeface = rm.getFont(rm.getResourceId(viewId, elementId, "font"));
								String text = getText(viewId, elementId, progress, time, variant, args);
								float textHeight = measureTextHeight(text, fontSize, typeface);

								String swapPositions = rm.getString("config", "", "swap_accept_retry_positions");

								if(swapPositions != null && swapPositions.equals("true")) {
									return new RectF(0, middlePanel.centerY() - buttonStartHeight - buttonSeparation / 2 - textHeight / 2, width, middlePanel.centerY() - buttonStartHeight - buttonSeparation / 2 + textHeight / 2);
								}
								else {
									return new RectF(0, middlePanel.centerY() - buttonStartHeight / 2 - textHeight / 2, width, middlePanel.centerY() - buttonStartHeight / 2 + textHeight / 2);
								}
							}
							else {
								float fontSize = rm.getFloat(viewId, elementId, "font_size");
								Typeface typeface = rm.getFont(rm.getResourceId(viewId, elementId, "font"));
								String text = getText(viewId, elementId, progress, time, variant, args);
								float textHeight = measureTextHeight(text, fontSize, typeface);

								return new RectF(0, middlePanel.centerY() - buttonStartHeight - buttonSeparation / 2 - textHeight / 2, width, middlePanel.centerY() - buttonStartHeight - buttonSeparation / 2 + textHeight / 2);
							}
						}
						else {
							// Easing
							float easeOutBack = Easing.OutBack(Math.min(time / livenessStep1Time, 1.0f));

							// On tutorial views, tip and tip_detail form one block: the tip, a 15
							// dp gap, then the detail. The block's middle sits halfway between the
							// circle's bottom and the top of the tutorial bottom panel, and this
							// case returns the tip's slice at the top of the block.
							float centerX = width / 2;

							float fontSize = rm.getFloat(viewId, elementId, "font_size");
							Typeface typeface = rm.getFont(rm.getResourceId(viewId, elementId, "font"));
							String text = getText(viewId, elementId, progress, time, variant, args);
							float textHeight = measureTextHeight(text, fontSize, typeface);
							float marginBottom = toPixels(15);
							float fontSize2 = rm.getFloat(viewId, "tip_detail", "font_size");
							Typeface typeface2 = rm.getFont(rm.getResourceId(viewId, "tip_detail", "font"));
							String text2 = getText(viewId, "tip_detail", progress, time, variant, args);
							float textHeight2 = measureTextHeight(text2, fontSize2, typeface2);
							float totalHeight = textHeight + marginBottom + textHeight2;

							// This still reads the bottom field; the local top and bottom declared
							// below shadow the fields only from their declarations on.
							float tipStartPosition = (bottom - bottomPanelHeight - (circleY + circleRadius)) / 2;

							float left = centerX - width / 2;
							float right = centerX + width / 2;
							float top = circleY + circleRadius + tipStartPosition - totalHeight / 2;
							float bottom = top + textHeight;

							return new RectF(left, top, right, bottom);
						}
					}
					case "tip_detail":
					{
						// Rebuilds the same block as the tip case and returns the slice after the
						// tip line and the 15 dp gap, so both rectangles stack as long as both
						// measure the same texts and fonts.
						float fontSize1 = rm.getFloat(viewId,  "tip", "font_size");
						Typeface typeface1 = rm.getFont(rm.getResourceId(viewId,  "tip", "font"));
						String text1 = getText(viewId,  "tip", progress, time, variant, args);
						float textHeight1 = measureTextHeight(text1, fontSize1, typeface1);
						float marginBottom = toPixels(15);
						float fontSize2 = rm.getFloat(viewId, elementId, "font_size");
						Typeface typeface2 = rm.getFont(rm.getResourceId(viewId, elementId, "font"));
						String text2 = getText(viewId, elementId, progress, time, variant, args);
						float textHeight2 = measureTextHeight(text2, fontSize2, typeface2);
						float totalHeight = textHeight1 + marginBottom + textHeight2;
						float tipStartPosition = (bottom - bottomPanelHeight - (circleY + circleRadius)) / 2;

						return new RectF(0, circleY + circleRadius + tipStartPosition - totalHeight / 2 + textHeight1 + marginBottom, width, circleY + circleRadius + tipStartPosition - totalHeight / 2 + textHeight1 + marginBottom + textHeight2);
					}
					case "liveness_move":
					{
						// The move animation occupies the circle only between 0.25 and 1.75 s of
						// UCLivenessMoveDetecting, the same 1.5 s window over which drawAnimation
						// steps its frames.
						if(((String)args.get("state")).equals("UCLivenessMoveDetecting") && time >= 0.25f && time < 1.75f) {
							return new RectF(circleX - circleRadius, circleY - circleRadius, circleX + circleRadius, circleY + circleRadius);
						}
						else {
							return null;
						}
					}
				}
			}
		}
		// Element ids not handled above get no rectangle and are not drawn.
		return null;
	}

    //----------------------------------------------------------------------------------------------
	public Rect getExpectedFaceRegion(int screenWidth, int screenHeight) {
		// Returns a square centered on the screen whose half-side is 90% of half the smaller
		// dimension, with integer halving. Example: 720 x 1280 gives radius (int)(360 * 0.9) = 324
		// and the rectangle (36, 316, 684, 964).
		int radius = (int)((Math.min(screenWidth, screenHeight) / 2) * 0.9f);

		int w0 = screenWidth / 2;
		int h0 = screenHeight / 2;

		return new Rect(w0 - radius, h0 - radius, w0 + radius, h0 + radius);
	}

    //----------------------------------------------------------------------------------------------
	private Rect transformFromScreenToCamera(Rect rect, int cameraWidth, int cameraHeight, int screenWidth, int screenHeight) {
		// Works in a portrait box, with w the shorter screen side and h the longer, whatever order
		// the sizes arrive in.
		int w = Math.min(screenWidth, screenHeight);
		int h = Math.max(screenWidth, screenHeight);

		// The smaller scale factor fits the whole camera frame inside that box. The scaled frame
		// is centered on the circle, so its top-left corner becomes the offset added to every
		// scaled coordinate.
		float ratio = Math.min(w / ((float) cameraWidth), h / ((float) cameraHeight));

		Rect currentRegion = new Rect(Math.round(circleX - (cameraWidth / 2.0f) * ratio), Math.round(circleY - (cameraHeight / 2.0f) * ratio), Math.round(circleX + (cameraWidth / 2.0f) * ratio), Math.round(circleY + (cameraHeight / 2.0f) * ratio));
		Rect targetRegion = new Rect(0, 0, w, h);

		// targetRegion starts at the origin, so the offsets equal the scaled frame's left and top
		// edges.
		float offsetX = currentRegion.left - (float) targetRegion.left;
		float offsetY = currentRegion.top - (float) targetRegion.top;

		Rect finalRect = new Rect();

		finalRect.left = Math.round(rect.left * ratio + offsetX);
		finalRect.top = Math.round(rect.top * ratio + offsetY);
		finalRect.right = Math.round(rect.right * ratio + offsetX);
		finalRect.bottom = Math.round(rect.bottom * ratio + offsetY);

		// The result is limited to the 0..w by 0..h box.
		if (finalRect.left < 0) finalRect.left = 0;
		if (finalRect.top < 0) finalRect.top = 0;
		if (finalRect.right > w) finalRect.right = w;
		if (finalRect.bottom > h) finalRect.bottom = h;

		return finalRect;
	}
    
    //----------------------------------------------------------------------------------------------
	public boolean isValidExtractionResult(Rect rect, Point leftEye, Point rightEye) {
		// Accepts every extraction result without looking at the rectangle or the eye positions.
		return true;
	}

    //----------------------------------------------------------------------------------------------
	private void drawBlind(Canvas canvas, RectF rect, float positionY0, float alpha, int color, String text) {
		//Calculate eyes position relative to circle
		float circleOffset = circleRadius * 0.75f;

		// The eye level is held within 75% of the radius around the circle center, truncated to
		// whole pixels, so the shutter gap never reaches the rim.
		if(positionY0 < circleY - circleOffset) { // Ensure it is inside drawing area
			positionY0 = (int)(circleY - circleOffset);
		}

		if(positionY0 > circleY + circleOffset) {
			positionY0 = (int)(circleY + circleOffset);
		}

		// alpha0 is the eye level as a fraction of the diameter from the rect top, so the center
		// gives 0.5. extractYUp0 and extractY0 are the distances from the top edge and from the
		// bottom edge to that level.
		float circleMaxSize = rect.width() / 2.0f;

		float alpha0 = (positionY0 - rect.centerY()) / circleMaxSize * 0.5f + 0.5f;
		float extractYUp0 = (2 * circleMaxSize) * alpha0;
		float extractY0 = (2 * circleMaxSize) * (1.0f - alpha0);

		// The bars are clipped to the circle so their corners do not paint over the background;
		// save and restore keep the clip local to the bars.
		Path path = new Path();
		path.addCircle(rect.centerX(), rect.centerY(), rect.width() / 2.0f, Path.Direction.CW);

		canvas.save();
		canvas.clipPath(path, Region.Op.INTERSECT);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);

		// Each bar covers alpha of its distance, so the two meet at the eye level when alpha is 1.
		// Example: diameter 640, eyes at the center, alpha 0.8 gives two 256 px bars and a 128 px
		// gap around the eyes.
		canvas.drawRect(new RectF(rect.left, rect.top, rect.right, rect.top + extractYUp0 * alpha), paint);
		canvas.drawRect(new RectF(rect.left, rect.bottom - extractY0 * alpha, rect.right, rect.bottom), paint);

		canvas.restore();

		// maxDistSup is the lower edge of the top bar and maxDistInf the upper edge of the bottom
		// bar, both measured from the circle's own bounds, which match rect when rect is the
		// circle's square.
		float maxDistSup = ((circleY - circleRadius) + extractYUp0 * alpha);
		float maxDistInf = ((circleY - circleRadius) + (circleRadius * 2.0f) - extractY0 + (extractY0 * (1.0f - alpha)));

		// An empty text ends the drawing here; in drawCamera only UCLivenessDetectionStep2 passes
		// a message.
		if(!text.equals("")) {
			// shutter_bottom
			Typeface font = rm.getFont(rm.getResourceId("config", "", "font_shutter_text"));
			// Font size is 22 dp unless the config sets font_shutter_size.
			float fontSize = 22;

			if(rm.isAttribute("config", "", "font_shutter_size")) {
				fontSize = rm.getFloat("config", "", "font_shutter_size");
			}

			// The text goes below the bottom bar by 25 dp plus half the font size. If that would
			// land beyond 75% of the radius under the center, it moves above the top bar instead.
			float marginShutter = 25 + fontSize / 2;

			float marginV = maxDistInf + toPixels(marginShutter);

			if(marginV > circleY + circleOffset) {
				marginV = maxDistSup - toPixels(marginShutter);
			}

			// Drawn at 1.33 line spacing, centered on the circle's x.
			drawTextCentered(canvas, text, circleX, marginV, fontSize, fontSize * 1.33f, rm.getSetupColor("config", "", "color_shutter_text"), font);
		}
	}

    //----------------------------------------------------------------------------------------------
	private void drawCamera(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
		// Paints only overlays on the mirror: the progress ring, the debug marks and the blink
		// shutter.
		String state = (String)args.get("state");
		Boolean debug = (Boolean)args.get("debug");

		// The ring uses the progress-bar color, or the warning-message color for the Warning
		// variant.
		int pbColor = rm.getSetupColor("config", "", "color_progress_bar");

		if(variant.equals("Warning")) {
			pbColor = rm.getSetupColor("config", "", "color_warning_message");
		}

		// The ring length follows the smoothed progress from args, where 1 is a full turn.
		float pbProgress = Easing.SmoothStep((float)args.get("progress"));

		// In the liveness-move states, once there has been at least one attempt, the ring is drawn
		// full and colored by the last result: the excellent color on success, the good color
		// otherwise.
		if(state.equals("UCLivenessMoveStabilizing") || state.equals("UCLivenessMoveStabilized") || state.equals("UCLivenessMoveDetecting")) {
			boolean lastResult = (boolean)args.get("liveness_move_last_result");
			int attempts = (int)args.get("liveness_move_attempts");

			if(attempts > 0) {
				if(lastResult) {
					pbColor = rm.getSetupColor("config", "", "color_quality_excellent");
				} else {
					pbColor = rm.getSetupColor("config", "", "color_quality_good");
				}

				// While detecting, the full ring fades out over the first 0.5 s with alpha (0.5 -
				// time) * 2 clamped to 0..1. That gives 255 at 0 s, 127 at 0.25 s and 0 from 0.5 s
				// on.
				if(state.equals("UCLivenessMoveDetecting")) {
					int progressAlpha = (int) (CLAMP01((0.5f - time) * 2) * 255);

					pbColor = setColorAlpha(pbColor, progressAlpha);
				}

				pbProgress = 1;
			}
		}

		// A progress of zero or less draws no ring.
		if(pbProgress > 0) {
			float pbWidth = toPixels(rm.getFloat("config", "", "width_progress_bar"));

			// The stroke is centered on its path, so pulling the radius in by half the width keeps
			// the band inside the circle's edge; the extra half pixel slightly overlaps the rim.
			float pbRadius = circleRadius - pbWidth * 0.5f + 0.5f;

			RectF pbRect = new RectF(circleX - pbRadius, circleY - pbRadius, circleX + pbRadius, circleY + pbRadius);

			paint.setColor(pbColor);
			paint.setStrokeWidth(pbWidth);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);

			// The sweep starts at the top (-90 degrees) and runs clockwise.
			float startAngle = -90;
			float sweepAngle = 360 * pbProgress;

			canvas.drawArc(pbRect, startAngle, sweepAngle, false, paint);
		}

		//Draw debug points
		if(debug != null && debug) {
			// The debug overlay appears only when args carries debug true and the state is
			// UCLivenessMoveStabilizing or UCExtracting. It draws the left eye red, the right eye
			// green, the face box yellow and a blue head-pose line.
			if(state.equals("UCLivenessMoveStabilizing") || state.equals("UCExtracting")) {
				Point leftEye = (Point)args.get("leftEye");
				Point rightEye = (Point)args.get("rightEye");

				if(leftEye != null && rightEye != null) {
					paint.setStrokeWidth(toPixels(6));
					paint.setStrokeCap(Paint.Cap.ROUND);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.RED);
					canvas.drawPoint(leftEye.x, leftEye.y, paint);
					paint.setColor(Color.GREEN);
					canvas.drawPoint(rightEye.x, rightEye.y, paint);
				}

				// generateFaceRectFromEyes returns null when an eye is missing, and then the box
				// is skipped.
				Rect faceRect = generateFaceRectFromEyes(leftEye, rightEye);
				if(faceRect != null) {
					paint.setColor(Color.YELLOW);
					paint.setStrokeWidth(toPixels(2));
					paint.setStrokeCap(Paint.Cap.ROUND);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(faceRect, paint);
				}

				//Compute pitch line
				Float pitch = (Float)args.get("facePitch");
				Float yaw = (Float)args.get("faceYaw");

				if(pitch != null && yaw != null) {
					// Pitch and yaw in degrees become offsets of sin(angle) times the radius, with
					// yaw negated. For example, a pitch of 30 moves the line's end half a radius
					// down.
					float size = circleRadius;
					float offsetPitch = (float) Math.sin((pitch * Math.PI) / 180.0f) * size;
					float offsetYaw = (float) Math.sin(((-yaw) * Math.PI) / 180.0f) * size;

					paint.setColor(Color.BLUE);
					paint.setStrokeWidth(toPixels(2));
					paint.setStrokeCap(Paint.Cap.ROUND);
					paint.setStyle(Paint.Style.STROKE);

					float midEyeX = circleX;
					float midEyeY = circleY;

					// The line starts at the eye midpoint lowered by half the eye distance, or at
					// the circle center when no eyes are known.
					if(leftEye != null && rightEye != null) {
						midEyeX = (leftEye.x + rightEye.x) * 0.5f;
						midEyeY = (leftEye.y + rightEye.y) * 0.5f + (rightEye.x - leftEye.x) * 0.5f;
					}

					canvas.drawLine(midEyeX, midEyeY, midEyeX + offsetYaw, midEyeY + offsetPitch, paint);
				}
			}
		}

		// The shutter amount per state: it closes in step 1, holds in step 2, finishes closing in
		// step 3, and reopens while waiting for the eyes.
		switch(state) {
            case "UCLivenessDetectionStep1":
            {
                // Cubic ease-out of the shutter up to 80%
                float t1 = Math.min(time / livenessStep1Time, 1.0f) - 1;

                // Example: at 0.25 s t1 is -0.5, so the bars cover (1 - 0.125) * 0.8 = 0.7 of
                // their distance; from 0.5 s on they hold at 0.8.
                drawBlind(canvas, rect, (float)args.get("eyesYLevel"), (t1 * t1 * t1 + 1) * 0.8f, rm.getSetupColor("config", "", "color_shutter"), "");
            }
            break;
            case "UCLivenessDetectionStep2":
            {
                // Step 2 holds the shutter at 0.8 and places the translated blink message next to
                // the bars.
                drawBlind(canvas, rect, (float)args.get("eyesYLevel"), 0.8f, rm.getSetupColor("config", "", "color_shutter"), rm.translate("message_blink"));
            }
            break;
            case "UCLivenessDetectionStep3":
            {
                // Step 3 closes the last 20% over livenessStep3Time: 0.8 at 0 s and 1.0 from 0.15
                // s on.
                float alphaExtracting = Math.min(time / livenessStep3Time * 0.2f, 0.2f);

                drawBlind(canvas, rect, (float)args.get("eyesYLevel"), 0.8f + alphaExtracting, rm.getSetupColor("config", "", "color_shutter"), "");
            }
            break;
            case "UCWaitingEyeDetection":
            {
                // Waiting for the eyes starts fully closed. Once clockEyeDetectionDetected is
                // present the shutter reopens to 0.8 over 0.15 s of that clock; without it, after
                // 1 s the shutter opens completely over 0.5 s, for example 0.5 at 1.25 s.
                float alpha = 1;
                if(args.containsKey("clockEyeDetectionDetected")) {
                    float clockEyeDetectionDetected = (float)args.get("clockEyeDetectionDetected");
					float t = clockEyeDetectionDetected / livenessStep3Time * 0.2f;
					if(t < 0) t = 0;
					else if(t > 0.2f) t = 0.2f;
                    alpha = 1 - t;
                }
                else if(time >= 1) {
                    float t = (time - 1) / 0.5f;

                    if(t < 0) t = 0;
                    else if(t > 1) t = 1;

                    alpha = 1 - t;
                }

                drawBlind(canvas, rect, (float)args.get("eyesYLevel"), alpha, rm.getSetupColor("config", "", "color_shutter"), "");
            }
            break;
        }
	}

    //----------------------------------------------------------------------------------------------
	private Rect generateFaceRectFromEyes(Point leftEye, Point rightEye) {
		// The face box is 2.4 times the eye distance wide, truncated by the int compound
		// assignment, and centered on the eye midpoint, with 30% of that width above and 70%
		// below. Example: eyes at (300, 400) and (400, 400) give a width of 240 and the box (230,
		// 328, 470, 568).
		if(leftEye != null && rightEye != null ){
			int eyeDistance = rightEye.x - leftEye.x;
			int eyeW = eyeDistance / 1;

			eyeW *= 1 * 2.4f;

			int centerFaceX = (rightEye.x + leftEye.x) >> 1;
			int centerFaceY = (rightEye.y + leftEye.y) >> 1;

			float offX = 0.5f;
			float offTopY = 0.3f;
			float offDownY = 0.7f;

			return new Rect((int)(centerFaceX - offX * eyeW), (int)(centerFaceY - offTopY * eyeW), (int)(centerFaceX + offX * eyeW), (int)(centerFaceY + offDownY * eyeW));
		}

		return null;
	}

	/**
	 * Paints four horizontal color bands: top down to the circle's top, middle_top across the
	 * circle, middle_bottom down to the bottom panel, and bottom to the canvas end. It also paints
	 * the optional separator and mirror border, and adjusts the system bars from the band colors.
	 */
	private void drawBackground(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
		String state = (String)args.get("state");

		// Only in UCWaitingFaceStart is the mist drawn over the whole rect first. When the view
		// cuts the circle out of the bands, the mist stays visible inside the mirror.
		if(state.equals("UCWaitingFaceStart")) {
			if(rm.isAttribute(viewId, elementId, "mirror_mist_color")) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(rm.getSetupColor(viewId, elementId, "mirror_mist_color"));
				canvas.drawRect(rect, paint);
			}
		}

		// Tutorial views use the shorter bottom panel, and all other views the start-style one, so
		// the bands line up with their buttons.
		float panel = bottomPanelHeightStart;

		if(viewId.contains("Tutorial")) {
			panel = bottomPanelHeight;
		}

		boolean showMirror = false;

		// On camera views the circle is removed from the clip so the bands leave the mirror open.
		// The matching restore at the end depends on showMirror.
		if(viewId.equals("StartExtractor") || viewId.equals("Extractor") || viewId.equals("ScanQR") || viewId.equals("LivenessMove")) {
			showMirror = true;

			Path path = new Path();
			path.addCircle(circleX, circleY, circleRadius, Path.Direction.CW);

			canvas.save();
			canvas.clipPath(path, Region.Op.DIFFERENCE);
		}

		int top0 = rm.getSetupColor(viewId, elementId, "top");

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(top0);
		// The +1 px on each band's lower edge overlaps the next band, so rounding leaves no seam
		// between fills.
		canvas.drawRect(rect.left, rect.top, rect.right, (circleY - circleRadius) + 1, paint);

		// Runs on every background draw, so the bar icons follow the top color of whichever view
		// is showing.
		if(layoutNoLimits && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//Change status bar color based on color intensity
			View decorView = ((Activity)context).getWindow().getDecorView();
			int flags = decorView.getSystemUiVisibility();

			// Sets the light-status-bar flag, which darkens the icons, when the top color's
			// intensity is at least 0.5, and clears it below that.
			float topIntensity = colorIntensity(top0);

			if(topIntensity < 0.5f) {
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			else {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}

			decorView.setSystemUiVisibility(flags);
		}

		paint.setColor(rm.getSetupColor(viewId, elementId, "middle_top"));
		canvas.drawRect(rect.left, (circleY - circleRadius), rect.right, (circleY + circleRadius) + 1, paint);

		paint.setColor(rm.getSetupColor(viewId, elementId, "middle_bottom"));
		canvas.drawRect(rect.left, (circleY + circleRadius), rect.right, (bottom - panel) + 1, paint);

		int bottom0 = rm.getSetupColor(viewId, elementId, "bottom");

		paint.setColor(bottom0);
		canvas.drawRect(rect.left, (bottom - panel), rect.right, height, paint);

		if(layoutNoLimits && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//Change navigation bar color based on color intensity
			float bottomIntensity = colorIntensity(bottom0);

			// The navigation bar goes black under a dark bottom color and white under a light one,
			// using the same 0.5 threshold.
			if(bottomIntensity < 0.5f) {
				((Activity)context).getWindow().setNavigationBarColor(Color.BLACK);
			}
			else {
				((Activity)context).getWindow().setNavigationBarColor(Color.WHITE);
			}
		}

		// A 1 dp line along the top edge of the bottom panel.
		if(rm.isAttribute(viewId, elementId, "pagination_separator")) {
			paint.setColor(rm.getSetupColor(viewId, elementId, "pagination_separator"));
			canvas.drawRect(rect.left, bottom - panel - toPixels(1), rect.right, bottom - panel, paint);
		}

		// Needs both a width and a color. At radius plus half the width the stroke lies just
		// outside the mirror, so it stays within the clip that removes the circle.
		if(rm.isAttribute(viewId, elementId, "mirror_border_width") && rm.isAttribute(viewId, elementId, "mirror_border_color")) {
			float border = toPixels(rm.getFloat(viewId, elementId, "mirror_border_width"));

			int color = rm.getSetupColor(viewId, elementId, "mirror_border_color");

			if(border > 0) {
				float pbRadius = circleRadius + border / 2;

				RectF pbRect = new RectF(circleX - pbRadius, circleY - pbRadius, circleX + pbRadius, circleY + pbRadius);

				paint.setColor(color);
				paint.setStrokeWidth(border);
				paint.setStyle(Paint.Style.STROKE);

				float startAngle = 0;
				float sweepAngle = 360;

				canvas.drawArc(pbRect, startAngle, sweepAngle, false, paint);
			}
		}

		// Undoes the circle clip from above; it runs only on views that set it.
		if(showMirror) {
			canvas.restore();
		}
	}

    //----------------------------------------------------------------------------------------------
	private String getText(String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
		// Picks the translated text for an element from its view and, where relevant, the state;
		// any combination not listed returns an empty string, which drawTextCentered skips.
		switch(viewId) {
			case "StartExtractor":
			{
				if(elementId.equals("text")) {
					return rm.translate("start_extractor_title");
				}
				break;
			}
			case "Extractor":
			{
				if(elementId.equals("text")) {
					return rm.translate("extracting_title");
				}
				else if(elementId.equals("warning")) {
					return rm.translate("error_message_face");
				}
				break;
			}
			case "LivenessMove":
			{
				String state = (String)args.get("state");

				if(state.equals("UCLivenessMoveStabilizing") || state.equals("UCLivenessMoveStabilized")) {
					if(elementId.equals("warning")) {
						return rm.translate("error_message_face");
					}
					else if(elementId.equals("liveness_move_text")) {
						//Check face stabilized status to choose message
						Integer status = (Integer)args.get("faceStabilizedStatus");
						// A null or unknown status falls back to the generic stabilizing message
						// key.
						String msgId = getTextFromFaceStabilizedStatus(status);

						return rm.translate(msgId);
					}
				}
				else if(state.equals("UCLivenessMoveDetecting")) {
					if(elementId.equals("liveness_move_text")) {
						Float direction = (Float)args.get("liveness_move_direction");

						// The direction is in degrees: 0 gives up, 90 left and 180 down, and any
						// other value right. Each comparison unboxes the Float.
						if(direction == 0) {
							return rm.translate("liveness_move_tip_up");
						}
						else if(direction == 90) {
							return rm.translate("liveness_move_tip_left");
						}
						else if(direction == 180) {
							return rm.translate("liveness_move_tip_down");
						}

						return rm.translate("liveness_move_tip_right");
					}
				}
				break;
			}
			case "TutorialRegister1":
			{
				// On tutorial views any element other than tip gets the detail text.
				if(elementId.equals("tip")) {
					return rm.translate("registration_tips_title");
				}
				else {
					return rm.translate("registration_tips_detail");
				}
			}
			case "TutorialRegister2":
			{
				if(elementId.equals("tip")) {
					return rm.translate("face_movement_tips_title");
				}
				else {
					return rm.translate("face_movement_tips_detail");
				}
			}
			case "TutorialBlink1":
			{
				if(elementId.equals("tip")) {
					return rm.translate("tutorial1_tip");
				}
				else {
					return rm.translate("tutorial1_tip_detail");
				}
			}
			case "TutorialBlink2":
			{
				if(elementId.equals("tip")) {
					return rm.translate("tutorial2_tip");
				}
				else {
					return rm.translate("tutorial2_tip_detail");
				}
			}
			case "TutorialBlink3":
			{
				if(elementId.equals("tip")) {
					return rm.translate("tutorial3_tip");
				}
				else {
					return rm.translate("tutorial3_tip_detail");
				}
			}

			case "TutorialMove1":
			{
				if(elementId.equals("tip")) {
					return rm.translate("tutorialMove1_tip");
				}
				else {
					return rm.translate("tutorialMove1_tip_detail");
				}
			}
			case "TutorialMove2":
			{
				if(elementId.equals("tip")) {
					return rm.translate("tutorialMove2_tip");
				}
				else {
					return rm.translate("tutorialMove2_tip_detail");
				}
			}
			case "TutorialMove3":
			{
				if(elementId.equals("tip")) {
					return rm.translate("tutorialMove3_tip");
				}
				else {
					return rm.translate("tutorialMove3_tip_detail");
				}
			}
            case "Results":
            {
                if (elementId.equals("tip")) {
                    // Uses the same score as the results ring: 1 gives the excellent message,
                    // 0.333 or more the good one, and anything lower the low one.
                    float factor = getGraphicalScore((float) args.get("progress"));

                    if (factor >= 1) {
                        return rm.translate("results_message_excellent");
                    } else if (factor >= 0.333f) {
                        return rm.translate("results_message_good");
                    } else {
                        return rm.translate("results_message_low");
                    }
                }
                break;
            }
            case "ScanQR":
            {
                String state = (String)args.get("state");

                // QR texts appear only in UCQR; the camera-change states get empty text.
                if(state.equals("UCQR")) {
                    if (elementId.equals("text")) {
                        return rm.translate("qr_scan");
                    } else if (elementId.equals("warning")) {
                        return rm.translate("qr_not_valid");
                    }
                }
                break;
            }
		}
		return "";
	}

    //----------------------------------------------------------------------------------------------
	private String getTextFromFaceStabilizedStatus(Integer status) {
		// Builds a translation key by prefixing an entry of the table below. For example, status 3
		// gives liveness_move_stabilizing_not_stabilized_too_far, and null gives the bare prefix
		// key.
		if(status == null) {
			return "liveness_move_stabilizing";
		}

		String[] ids = new String[] {
				"none",
				"ok",
				"not_stabilized",
				"not_stabilized_too_far",
				"not_stabilized_sun_glasses",
				"not_stabilized_too_close",
				"not_stabilized_too_movement",
				"not_stabilized_low_performance",
				"not_stabilized_no_frontal",
				"not_stabilized_no_frontal_too_left",
				"not_stabilized_no_frontal_too_right",
				"not_stabilized_no_frontal_too_down",
				"not_stabilized_no_frontal_too_up",
				"not_stabilized_no_color",
				"not_stabilized_low_quality",
				"not_stabilized_low_face_quality",
				"not_stabilized_low_pattern_quality",
				"ok_glasses"
		};

		// Codes outside 0..17 fall back to the base key, as null does.
		if(status < 0 || status >= ids.length) {
			return "liveness_move_stabilizing";
		}

		return "liveness_move_stabilizing_" + ids[status];
	}

    //----------------------------------------------------------------------------------------------
	private void drawWaiting(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
		// Seven dots circle the rect center on a radius that keeps the largest dot inside the
		// rect.
		int color = rm.getSetupColor(viewId, elementId, "color");

		int count = 7;
		float pointSize = toPixels(12);
		float sizeOffset = (rect.width() - pointSize) / 2;

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(color);

		for(int i = 0; i < count; i++) {
			float fraction = (float)i / count;
			// The ring turns pi radians, half a turn, per unit of time, and each later dot trails
			// the one before by 1/7 of a turn.
			float angle = (float)(-fraction * 2.0 * Math.PI + (float)Math.PI * time);

			float y = (float) (Math.sin(angle) * sizeOffset);
			float x = (float) (Math.cos(angle) * sizeOffset);

			// Dot size shrinks with the square of its position: dot 0 is 12 dp and dot 6 is 1 -
			// 36/49, about 27% of that, so the trail tapers.
			paint.setStrokeWidth((1 - fraction * fraction) * pointSize);
			canvas.drawPoint(rect.centerX() + x, rect.centerY() + y, paint);
		}
	}

    //----------------------------------------------------------------------------------------------
	private void drawTitle(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
		// TEXT_ID nodes draw translated text centered in the rect. Any other node type draws an
		// image at its own size, or nothing if no image is returned.
		String contentType = rm.getNodeType(viewId, elementId);

		if(contentType.equals("TEXT_ID")) {
			// Take text color
			int color = rm.getSetupColor(viewId, elementId, "color");
			String id = rm.getTextId(viewId, elementId, "content");
			String text = rm.translate(id);
			float fontSize = rm.getFloat(viewId, elementId, "font_size");
			Typeface typeface = rm.getFont(rm.getResourceId(viewId, elementId, "font"));

			drawTextCentered(canvas, text, rect.centerX(), rect.centerY(), fontSize, fontSize * 1.3f, color, typeface);
		}
		else {
			String id = rm.getResourceId(viewId, elementId, "content");
			Bitmap bitmap = rm.getImage(id);
			if(bitmap == null) {
				return;
			}
			canvas.drawBitmap(bitmap, Math.round(rect.centerX() - bitmap.getWidth() / 2.0f), Math.round(rect.centerY() - bitmap.getHeight() / 2.0f), null);
		}
	}

    //----------------------------------------------------------------------------------------------
	private void drawText(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
		// The text comes from getText, so a view and element pair with no text mapping draws
		// nothing.
		float fontSize = rm.getFloat(viewId, elementId, "font_size");
		int color = rm.getSetupColor(viewId, elementId, "color");
		Typeface typeface = rm.getFont(rm.getResourceId(viewId, elementId, "font"));
		String text = getText(viewId, elementId, progress, time, variant, args);

		drawTextCentered(canvas, text, rect.centerX(), rect.centerY(), fontSize, fontSize * 1.3f, color, typeface);
	}

    //----------------------------------------------------------------------------------------------
	private void drawButton(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
		// foreground colors the label and background fills the face. The decorator color, which
		// defaults to background, starts the gradient, strokes the border, or shows as the shadow
		// edge.
		int textColor = rm.getSetupColor(viewId, elementId, "foreground");

		int backgroundColor = rm.getSetupColor(viewId, elementId, "background");
        int backgroundDecorator = backgroundColor;
        if(rm.isAttribute(viewId, elementId, "decorator")) {
            backgroundDecorator = rm.getSetupColor(viewId, elementId, "decorator");
        }

		int align = rm.getAlign(viewId, elementId, "align");
		String contentType = rm.getNodeType(viewId, elementId);

		// Without a type the SHADOW style is used, and without a radius the corners are 4 dp.
		float factor = toPixels(4);
		String backgroundType = rm.getString(viewId, elementId, "type");

		if(backgroundType == null) {
			backgroundType = "SHADOW";
		}

		String buttonRadius = rm.getString(viewId, elementId, "radius");
		float radius = factor;

		if(buttonRadius != null) {
			// A configured radius is in dp and capped at half the shorter side, which makes a pill
			// shape. Example at density 2 on a 580 x 80 px button: a radius of 50 gives 100 px,
			// capped at 40.
			radius = Math.min(toPixels(Float.parseFloat(buttonRadius)), Math.min(rect.width(), rect.height()) / 2.0f);
		}

		switch(backgroundType) {
			case "HORIZONTAL_GRADIENT":
			case "VERTICAL_GRADIENT":
			{
				float x0, y0, x1, y1;
				if(backgroundType.equals("HORIZONTAL_GRADIENT")) {
					x0 = rect.left; y0 = rect.top;
					x1 = rect.right; y1 = rect.top;
				}
				else {
					x0 = rect.left; y0 = rect.top;
					x1 = rect.left; y1 = rect.bottom;
				}

				paint.setStyle(Paint.Style.FILL);
				paint.setAlpha(255);
				// The gradient runs from the decorator color to the background color, across the
				// width or down the height.
				LinearGradient linearGradient = new LinearGradient(x0, y0, x1, y1, backgroundDecorator, backgroundColor, Shader.TileMode.CLAMP);
				paint.setShader(linearGradient);
				canvas.drawRoundRect(rect, radius, radius, paint);
				// Cleared right away because paint is shared; later fills would otherwise keep the
				// gradient.
				paint.setShader(null);
				break;
			}
			case "FLAT_WITH_BORDER":
			{
				float strokeSize = toPixels(1);

				paint.setStyle(Paint.Style.FILL);
				paint.setColor(backgroundColor);
				canvas.drawRoundRect(rect, radius, radius, paint);

				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(strokeSize);
				paint.setColor(backgroundDecorator);
				canvas.drawRoundRect(rect, radius, radius, paint);

				// The style goes back to FILL after the border stroke.
				paint.setStyle(Paint.Style.FILL);
				break;
			}
			case "SHADOW":
			default:
			{
				// SHADOW draws the decorator shape shifted 4 dp down and the face 4 dp shorter on
				// top of it, so a 4 dp strip of decorator shows under the face.
				float rectAdjust = toPixels(4);

				paint.setStyle(Paint.Style.FILL);
                paint.setColor(backgroundDecorator);

				canvas.drawRoundRect(new RectF(rect.left, rect.top + rectAdjust, rect.right, rect.bottom), radius, radius, paint);

				paint.setColor(backgroundColor);

				canvas.drawRoundRect(new RectF(rect.left, rect.top, rect.right, rect.bottom - rectAdjust), radius, radius, paint);
				break;
			}
		}

        // Left and right aligned labels and icons keep a 16 dp inset from the button edge.
        float offset = toPixels(16);

		if(contentType.equals("TEXT_ID")) {
			String id = rm.getTextId(viewId, elementId, "content");
			String text = rm.translate(id);
			float fontSize = rm.getFloat(viewId, elementId, "font_size");
			Typeface typeface = rm.getFont(rm.getResourceId(viewId, elementId, "font"));
			RectF textRect = measureText(text, fontSize, typeface);

			// For left or right alignment the label's center is placed half its measured width in
			// from the inset. measureText gives zero width when the font is missing, and the label
			// then centers on the inset line itself.
			if(align == Gravity.LEFT) {
				drawTextCentered(canvas, text, rect.left + offset + textRect.width() / 2, rect.centerY(), fontSize, fontSize * 1.3f, textColor, typeface);
			}
			else if(align == Gravity.RIGHT) {
				drawTextCentered(canvas, text, rect.right - offset - textRect.width() / 2, rect.centerY(), fontSize, fontSize * 1.3f, textColor, typeface);
			}
			else {
				drawTextCentered(canvas, text, rect.centerX(), rect.centerY(), fontSize, fontSize * 1.3f, textColor, typeface);
			}
		}
		else {
			String id = rm.getResourceId(viewId, elementId, "content");
			Bitmap bitmap = rm.getImage(id);
			if(bitmap == null) {
				return;
			}

			if(align == Gravity.LEFT) {
				canvas.drawBitmap(bitmap, Math.round(rect.left + offset), Math.round(rect.centerY() - bitmap.getHeight() / 2.0f), null);
			}
			else if(align == Gravity.RIGHT) {
				canvas.drawBitmap(bitmap, Math.round(rect.right - offset - bitmap.getWidth()), Math.round(rect.centerY() - bitmap.getHeight() / 2.0f), null);
			}
			else {
				canvas.drawBitmap(bitmap, Math.round(rect.centerX() - bitmap.getWidth() / 2.0f), Math.round(rect.centerY() - bitmap.getHeight() / 2.0f), null);
			}
		}
	}

    //----------------------------------------------------------------------------------------------
	private void drawButtonImage(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
		// The icon is drawn at its own size, centered on the rect and rounded to whole pixels; a
		// missing image draws nothing.
		String valueId = rm.getResourceId(viewId, elementId, "value");
		Bitmap bitmap = rm.getImage(valueId);
		if(bitmap != null) {
			canvas.drawBitmap(bitmap, Math.round(rect.centerX() - bitmap.getWidth() / 2.0f), Math.round(rect.centerY() - bitmap.getHeight() / 2.0f), null);
		}
	}

    //----------------------------------------------------------------------------------------------
	private void drawImage(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
		// Same centering as drawButtonImage, at the bitmap's own size.
		String valueId = rm.getResourceId(viewId, elementId, "value");
		Bitmap bitmap = rm.getImage(valueId);
		if(bitmap != null) {
			canvas.drawBitmap(bitmap, Math.round(rect.centerX() - bitmap.getWidth() / 2.0f), Math.round(rect.centerY() - bitmap.getHeight() / 2.0f), null);
		}
	}

    //----------------------------------------------------------------------------------------------
	private void drawVideo(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
		// Clips to the circle inscribed in rect and scales the player's current frame into rect.
		// The player must be in args; when it has no frame, only the clip is set and restored.
		Path path = new Path();
		path.addCircle(rect.centerX(), rect.centerY(), rect.width() / 2.0f, Path.Direction.CW);

		canvas.save();
		canvas.clipPath(path, Region.Op.INTERSECT);

		FPhiSurface player = (FPhiSurface)args.get("player");

		Bitmap bitmap = player.getBitmap();

		if(bitmap != null) {
			canvas.drawBitmap(bitmap, null, rect, null);
		}

		canvas.restore();
	}

    //----------------------------------------------------------------------------------------------
	private void drawAnimation(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
		// Starts 0.25 s into time and steps from the start frame to the end frame over the next
		// 1.5 s, then holds the end frame.
		time -= 0.25f;

		if(time < 0) return;

		float alpha = CLAMP01(time / 1.5f);

		float direction = (float)args.get("liveness_move_direction");

		livenessAnimationRotationMatrix.reset();
		// Rotates by minus the move direction around the rect center.
		livenessAnimationRotationMatrix.preRotate(-direction, rect.centerX(), rect.centerY());

		canvas.save();
		// setMatrix replaces the canvas matrix with this rotation instead of combining with it;
		// the save and restore around it bring back the earlier matrix.
		canvas.setMatrix(livenessAnimationRotationMatrix);

		//Rotate animation until target direction


		String name = rm.getString(viewId, elementId, "name");
		String ext = rm.getString(viewId, elementId, "ext");
		String start = rm.getString(viewId, elementId, "start");
		String end = rm.getString(viewId, elementId, "end");

		// Frame numbers are zero-padded to the digit count of the start string. Example: with
		// start 001 and end 045, halfway through gives round(LERP(1, 45, 0.5)) = 23, so the name
		// is followed by 023, a dot and ext.
		int startFrame = Integer.parseInt(start);
		int endFrame = Integer.parseInt(end);
		int leftPadding = start.length();

		int currentFrame = Math.round(LERP(startFrame, endFrame, alpha));

		String imageName = name + String.format(Locale.ENGLISH, "%0" + leftPadding + "d", currentFrame) + "." + ext;

		boolean addRetina = false;
		boolean addDensity = false;

		Bitmap bitmap = rm.getImage(imageName, addRetina, addDensity);

		if(bitmap != null) {
			canvas.drawBitmap(bitmap, null, rect, null);
		}

		canvas.restore();
	}

    //----------------------------------------------------------------------------------------------
    private void drawFade(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
        // Overlay opacity by QR state: the detection value clamped to 0..1 in UCQR, fully opaque
        // while the camera changes, fading out over 1 s after the change, and transparent in any
        // other state.
        int targetColor = rm.getSetupColor(viewId, elementId, "target_color");
        float alpha;

        switch((String)args.get("state")) {
            case "UCQR":
            {
                if(args.containsKey("qr_detected")) {
                    alpha = (float)args.get("qr_detected");
                    if(alpha >= 0) {
                        alpha = Math.min(1, alpha);
                    } else {
                        alpha = 0;
                    }
                } else {
                    alpha = 0;
                }

                break;
            }
            case "UCQRChangeCamera":
            {
                alpha = 1;
                break;
            }
            case "UCQRCameraChanged":
            {
                alpha = Math.max(0, 1 - time);
                break;
            }
            default:
            {
                alpha = 0;
                break;
            }
        }

        // The 0..1 alpha is scaled to 0..255 and multiplies the target color's own alpha through
        // setColorAlpha.
        int alphaColor = setColorAlpha(targetColor, (int) (alpha * 255.0f));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(alphaColor);
        canvas.drawRect(rect, paint);
    }

    //----------------------------------------------------------------------------------------------
	private void drawResults(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
        // Fills the circle inscribed in rect with the background color, clipped so the square's
        // corners stay untouched.
        Path path = new Path();
        path.addCircle(rect.centerX(), rect.centerY(), rect.width() / 2.0f, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(path, Region.Op.INTERSECT);

        int backgroundColor = rm.getSetupColor(viewId, elementId, "background_color");

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRect(rect, paint);

        canvas.restore();

        // Higher scores animate longer, because the divisor is 1 + 1.5 * score: 2.5 s for a score
        // of 1 and 1.15 s for 0.1, eased out and then in-out.
        float factor = getGraphicalScore((float) args.get("progress"));

        float divisor = 1 + (1.5f * factor);
        float min = Math.min(time / divisor, 1.0f);
        float easeOutQuad = Easing.OutQuad(min);
        float easeInOutQuad = Easing.InOutQuad(easeOutQuad);

        int evaluationColor = 0;

        if (factor >= SCORE_THRESHOLD_COLOR_EXCELLENT)
            evaluationColor = rm.getSetupColor("config", "", "color_quality_excellent");
        else if (factor >= SCORE_THRESHOLD_COLOR_GOOD)
            evaluationColor = rm.getSetupColor("config", "", "color_quality_good");
        else
            evaluationColor = rm.getSetupColor("config", "", "color_quality_low");

        if (easeInOutQuad > 0) {
            float pbWidth = toPixels(rm.getFloat("config", "", "width_progress_bar"));

            float pbRadius = circleRadius - pbWidth * 0.5f + 0.5f;

            RectF pbRect = new RectF(circleX - pbRadius, circleY - pbRadius, circleX + pbRadius, circleY + pbRadius);

            paint.setColor(evaluationColor);
            paint.setStrokeWidth(pbWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);

            float startAngle = -90;
            // The final sweep is the score's share of a full turn; for example, a score of 0.5
            // ends at 180 degrees.
            float sweepAngle = 360 * easeInOutQuad * factor;

            canvas.drawArc(pbRect, startAngle, sweepAngle, false, paint);
        }

        String resultText;

        // The quality label uses the text limits, and both labels share the ring's color chosen by
        // the color limits.
        if (factor >= SCORE_THRESHOLD_TEXT_EXCELLENT) {
            resultText = rm.translate("results_quality_excellent");
        } else if (factor >= SCORE_THRESHOLD_TEXT_GOOD) {
            resultText = rm.translate("results_quality_good");
        } else {
            resultText = rm.translate("results_quality_low");
        }

        // The quality label sits above the center and the thanks message below it. Each is moved
        // by half its own height plus 2 dp, leaving a 4 dp gap between them.
        float marginV = toPixels(4) / 2;

        float fontSize = rm.getFloat(viewId, elementId, "fontResult_size");
        Typeface typeface = rm.getFont(rm.getResourceId(viewId, elementId, "fontResult"));
        RectF textRect = measureText(resultText, fontSize, typeface);

        drawTextCentered(canvas, resultText, rect.centerX(), rect.centerY() - (textRect.height() / 2 + marginV), fontSize, fontSize * 1.3f, evaluationColor, typeface);

        String thanksMsg = rm.translate("results_quality_message");

        fontSize = rm.getFloat(viewId, elementId, "fontQuality_size");
        typeface = rm.getFont(rm.getResourceId(viewId, elementId, "fontQuality"));

        textRect = measureText(thanksMsg, fontSize, typeface);

        drawTextCentered(canvas, thanksMsg, rect.centerX(), rect.centerY() + (textRect.height() / 2 + marginV), fontSize, fontSize * 1.3f, evaluationColor, typeface);
	}

    //----------------------------------------------------------------------------------------------
    private void drawPagination(Canvas canvas, RectF rect, String viewId, String elementId, float progress, float time, String variant, HashMap<String, Object> args) {
        // Both the active and inactive images are needed; if either is missing, no dots are drawn.
        Bitmap imageOn = rm.getImage(rm.getResourceId(viewId, elementId, "image_on"));
        Bitmap imageOff = rm.getImage(rm.getResourceId(viewId, elementId, "image_off"));

        if(imageOn == null || imageOff == null) {
            return;
        }

        // A step count below 1 draws nothing. page is 1-based, and a page outside 1..steps leaves
        // every dot inactive.
        int stepsAux = (int)rm.getFloat(viewId, elementId, "steps");

        if(stepsAux < 1) return;

        int pageAux = (int)rm.getFloat(viewId, elementId, "page");
        float sepAux = toPixels(rm.getFloat(viewId, elementId, "separation"));

        //centrar respecto al canvas
        float x0 = rect.centerX();
        float y0 = rect.centerY();

        // Shifts left by half the row so the dots center on the rect. Example: 3 steps 20 px apart
        // around x = 360 land at 340, 360 and 380.
        x0 -= sepAux * (stepsAux - 1) / 2;

        for(int i = 1; i <= stepsAux; ++i) {
            Bitmap bitmap = (i == pageAux) ? imageOn : imageOff;
            canvas.drawBitmap(bitmap, Math.round(x0 - bitmap.getWidth() / 2.0f), Math.round(y0 - bitmap.getHeight() / 2.0f), null);
            x0 += sepAux;
        }
    }

    //----------------------------------------------------------------------------------------------
	protected float getGraphicalScore(float score) {
		// Stretches the raw score so 0.9 maps to 1, squares it, scales it into 0.1..1 and caps it
		// at 1. Examples: 0 gives 0.1, 0.45 gives 0.325 (low), 0.5 gives about 0.378 (good), and
		// 0.9 or more gives 1.
		score = score * 100 / 90;

		score = score * score * 0.9f + 0.1f;

		return score > 1 ? 1 : score;
	}

    //----------------------------------------------------------------------------------------------
	private static int setColorAlpha(int color, int alpha) {
        // Multiplies the color's existing alpha by alpha / 256, adding alpha >> 7 so that 255 maps
        // to 256 and keeps the alpha whole. Example: an opaque color with alpha 128 gives (129 *
        // 255) >> 8 = 128.
        return (color & 0x00ffffff) | ((((alpha + (alpha >> 7)) * (color >>> 24)) >> 8) << 24);
	}

    //----------------------------------------------------------------------------------------------
	private float colorIntensity(int color) {
		// A weighted sum of the 8-bit channels, with green weighted most. The weights add up to
		// 1/255, so white gives about 1.0 and black gives 0.
		return 0.001172549f * Color.red(color) + 0.0023019607f * Color.green(color) + 0.00044705882f * Color.blue(color);
	}

    //----------------------------------------------------------------------------------------------
	private static float CLAMP01(float value) {
		return CLAMP(0, value, 1);
	}

    //----------------------------------------------------------------------------------------------
	private static float CLAMP(float min, float value, float max) {
		// Applies the lower bound first, so if min is greater than max the result is max.
		return Math.min(Math.max(min, value), max);
	}

    //----------------------------------------------------------------------------------------------
	private static float LERP(float a, float b, float t) {
		// A t outside 0..1 extrapolates beyond a or b.
		return ((1 - t) * a + t * b);
	}

    //----------------------------------------------------------------------------------------------
	private static float UNLERP(float value, float min, float max) {
		// The inverse of LERP: 0 at min, 1 at max, and proportional in between.
		return (value - min) / (max - min);
	}

    //----------------------------------------------------------------------------------------------
	private static float REMAP(float value, float in_min, float in_max, float out_min, float out_max) {
		// Example: REMAP(5, 0, 10, 100, 200) gives UNLERP 0.5 and then 150.
		return LERP(out_min, out_max, UNLERP(value, in_min, in_max));
	}

    //----------------------------------------------------------------------------------------------
    private static float STEP(float edge0, float x, float edge1) {
        // Gives 0 up to edge0 and 1 from edge1 on, rising linearly between them.
        return CLAMP01((x - edge0) / (edge1 - edge0));
    }

    //----------------------------------------------------------------------------------------------
    private void drawTextCentered(Canvas canvas, String text, float x, float y, float fontSize, float interLine, int color, Typeface typeface) {
        // Null or empty text draws nothing.
        if(text == null) {
			return;
		}

		if (text.equals("")) {
            return;
        }

		// A null typeface keeps whatever typeface textPaint last had, possibly one left by a
		// measuring call.
		if(typeface != null) {
			textPaint.setTypeface(typeface);
		}

        // Sizes arrive in dp and are converted here, so callers pass config values unchanged.
        fontSize = toPixels(fontSize);
        interLine = toPixels(interLine);

        textPaint.setTextSize(fontSize);
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(0);

        String[] lines = text.split("\n");

        // Block height is the first line's ascent, one line spacing per extra line, and the last
        // line's descent. measureTextHeight uses the same formula, so drawn text fits its layout
        // rectangle.
        float height = Math.abs(textPaint.ascent()) + ((lines.length - 1) * interLine) + textPaint.descent();

        // Moves from the block center to the first baseline. Example: ascent -30, descent 8, one
        // line centered at 500 gives height 38 and a baseline at 500 - 19 + 30 = 511.
        y = y - height / 2;
        y += Math.abs(textPaint.ascent());

        for(String line : lines) {
            float width = textPaint.measureText(line);
            // Each line is centered on x separately by its own measured width.
            canvas.drawText(line, x - width / 2, y, textPaint);
            y += interLine;
        }
    }

    //----------------------------------------------------------------------------------------------
    private float measureTextHeight(String text, float fontSize, Typeface typeface) {
        // Uses 1.3 line spacing, the same as the draw calls, so measured and drawn heights agree.
        return measureTextHeight(text, fontSize, fontSize * 1.3f, typeface);
    }

    //----------------------------------------------------------------------------------------------
    private float measureTextHeight(String text, float fontSize, float interLine, Typeface typeface) {
		// Without a typeface the height is 0, so a layout built from it collapses to a line at its
		// center. Otherwise the typeface and size of the shared textPaint are changed.
		if(typeface == null) {
			return 0;
		}

        fontSize = toPixels(fontSize);
        interLine = toPixels(interLine);

		textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);

        String[] lines = text.split("\n");

        return Math.abs(textPaint.ascent()) + ((lines.length - 1) * interLine) + textPaint.descent();
    }

    //----------------------------------------------------------------------------------------------
    private RectF measureText(String text, float fontSize, Typeface typeface) {
        return measureText(text, fontSize, fontSize * 1.3f, typeface);
    }

    //----------------------------------------------------------------------------------------------
    private RectF measureText(String text, float fontSize, float interLine, Typeface typeface) {
		// Returns an empty rect when there is no typeface. Otherwise the width is that of the
		// widest line and the height follows the drawTextCentered formula.
		RectF textRect = new RectF();

		if(typeface == null) {
			return textRect;
		}

        fontSize = toPixels(fontSize);
        interLine = toPixels(interLine);

		textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);

        String[] lines = text.split("\n");

        float rWidth = 0;

        for(String line : lines) {
            rWidth = Math.max(rWidth, textPaint.measureText(line));
        }

        textRect.left = 0; textRect.top = 0;
        textRect.right = rWidth; textRect.bottom = Math.abs(textPaint.ascent()) + ((lines.length - 1) * interLine) + textPaint.descent();

        return textRect;
    }

    //----------------------------------------------------------------------------------------------
    private float toPixels(float value) {
        // Rounds to whole pixels; for example, 20 dp at density 2.625 gives 52.5, which rounds to
        // 53.
        return Math.round(value * density);
    }
}
