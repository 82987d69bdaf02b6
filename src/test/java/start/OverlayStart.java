/*
 * Builds an empty Activity and puts the overlay's layout in it, with a RecognizerRunnerView as
 * torch controller. It then applies each step to the overlay and prints a one-line snapshot of
 * what is visible. With the choreographer paused, time passes only in idle, so timed changes and
 * animations advance only by what each step grants, plus one frame. The layout and camera fields
 * carry the views from run to the snapshot helpers, which look everything up by resource id. An
 * unknown step name stops the run with IllegalArgumentException.
 */
package start;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.microblink.entities.recognizers.blinkcard.BlinkCardProcessingStatus;
import com.microblink.fragment.overlay.blinkcard.scanlineui.ScanLineOverlayView;
import com.microblink.library.R;
import com.microblink.view.recognition.DetectionStatus;
import com.microblink.view.recognition.RecognizerRunnerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a card-scanning screen's part for ScanLineOverlayView: creates it in an Activity, calls its
 * callbacks in the order of -Dsteps (comma separated) and prints what the overlay shows after each.
 * Steps: first, fieldFailed, detect:SUCCESS|FAIL|PARTIAL_OBJECT, wait:ms, second, torch (the user
 * taps the torch button, the screen reports the new torch state), snackbarTap, manualOn, manualTap,
 * manualOff, pause, resume. com.microblink is instrumented so its clock is the looper's,
 * which moves only in wait steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.microblink")
public class OverlayStart {

    /**
     * Used when -Dsteps is absent; only detect and wait read the part after the colon.
     */
    private static final String STEPS = "first,fieldFailed,wait:1500,detect:SUCCESS,detect:PARTIAL_OBJECT,"
            + "second,wait:1000,torch,manualOn,manualTap,snackbarTap,manualTap,torch,manualOff";

    /**
     * Set in run before the first snapshot; the helpers below read it.
     */
    private ViewGroup layout;
    private RecognizerRunnerView camera;

    @Test
    public void run() {
        ShadowChoreographer.setPaused(true); // frames and animations move only with the wait steps
        // setup() takes the Activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Boolean.parseBoolean treats anything but "true" (in any case) as false, so a mistyped
        // flag turns the feature off.
        final ScanLineOverlayView overlay = new ScanLineOverlayView(
                Boolean.parseBoolean(System.getProperty("backButton", "true")),
                Boolean.parseBoolean(System.getProperty("torchSnackbar", "true")), null, 0);
        layout = overlay.createLayout(activity, null);
        activity.setContentView(layout);
        camera = new RecognizerRunnerView(activity);
        // The same view is later asked isTorchOn, so the torch step reports whatever state the
        // controller left it in.
        overlay.createTorchController(camera);
        // One frame lets posts made while the layout was built run before the first snapshot.
        idle(0);
        show("createLayout");
        for (String step : System.getProperty("steps", STEPS).split(",")) {
            // Spaces around commas are trimmed. A detect or wait step without a value throws
            // ArrayIndexOutOfBoundsException, and a detect value must name a DetectionStatus
            // constant exactly.
            String[] s = step.trim().split(":");
            switch (s[0]) {
                case "first": overlay.onFirstSideScanStarted(); break;
                case "fieldFailed": overlay.onFrameProcessingStatus(BlinkCardProcessingStatus.FieldIdentificationFailed); break;
                case "detect": overlay.onCardDetectionUpdate(DetectionStatus.valueOf(s[1])); break;
                case "wait": idle(Long.parseLong(s[1])); break;
                case "second": overlay.onSecondSideScanStarted(); break;
                case "torch":
                    // The click toggles the torch on the camera view; the overlay hears of it only
                    // through the next call, as it would from a real screen.
                    layout.findViewById(R.id.defaultTorchButton).performClick();
                    overlay.onTorchStateChanged(camera.isTorchOn());
                    break;
                // Child 1 is the snackbar's shown side, as show() also assumes; the click is made
                // even while it is hidden.
                case "snackbarTap": ((ViewSwitcher) layout.findViewById(R.id.snackbarViewSwitcher)).getChildAt(1).performClick(); break;
                case "manualOn": overlay.enableManualEntryButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("  -> the screen's manual-entry listener ran");
                    }
                }); break;
                // performClick ignores visibility, so a tap reaches the button's listener even
                // when it is hidden.
                case "manualTap": layout.findViewById(R.id.manual_entry).performClick(); break;
                case "manualOff": overlay.disableManualEntryButton(); break;
                case "pause": overlay.onScanningPaused(); break;
                case "resume": overlay.onScanningResumed(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            // Every step gets one frame so its posts settle before the snapshot.
            idle(0);
            show(step);
        }
    }

    /** Plus one frame: posts queued behind a layout pass run when the frame does. */
    private void idle(long ms) {
        // 20 ms is more than a 60 Hz frame interval (about 16.7 ms), so even wait:0 passes one
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 20));
    }

    private void show(String step) {
        // The TextSwitcher's current child holds the text on screen; tabs are escaped to keep the
        // row on one line.
        TextView status = (TextView) ((TextSwitcher) layout.findViewById(R.id.scanInstructionsTv)).getCurrentView();
        ViewSwitcher snackbar = layout.findViewById(R.id.snackbarViewSwitcher);
        System.out.printf("%-22s status=\"%s\" scanLine=%s flipCard=%s torch=%s snackbar=%s manualEntry=%s productionOverlay=%s%n",
                step, status.getText().toString().replace("\t", "\\t"),
                scanLine(), shown(R.id.flipCardView), torchIcon(), snackbar.getDisplayedChild() == 1 ? "shown" : "hidden",
                shown(R.id.manual_entry), shown(R.id.mbAdImg));
    }

    private String shown(int id) {
        return layout.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private String scanLine() {
        View line = layout.findViewById(R.id.scanLineImg);
        Animation sweep = line.getAnimation();
        // A visible line with no animation, or with one that has ended, reads as shown.
        return line.getVisibility() != View.VISIBLE ? "hidden" : sweep != null && !sweep.hasEnded() ? "moving" : "shown";
    }

    private String torchIcon() {
        ImageView button = layout.findViewById(R.id.defaultTorchButton);
        if (button.getVisibility() != View.VISIBLE) {
            return "hidden";
        }
        Drawable icon = button.getDrawable();
        // Drawables loaded from the same resource share a ConstantState, so a match means the
        // on-icon; any other drawable reads as off-icon.
        return icon.getConstantState() == button.getContext().getDrawable(R.drawable.mb_ic_torch_on).getConstantState() ? "on-icon" : "off-icon";
    }
}
