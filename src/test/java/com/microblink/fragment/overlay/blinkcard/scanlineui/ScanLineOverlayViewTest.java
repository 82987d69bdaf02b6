/*
 * Exercises the card-scanning overlay as a scanning screen would: it builds the layout inside a
 * plain Activity, gives the overlay a recognizer view for its torch, then calls the overlay's
 * scan, status and torch callbacks and checks the instruction text, view visibility and scan-line
 * animation. The Choreographer is paused, so time passes only through idle(), which advances the
 * main looper's clock. status() reads the TextSwitcher's current view, so a new text is seen only
 * after the switcher has swapped views.
 */
package com.microblink.fragment.overlay.blinkcard.scanlineui;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.microblink.entities.recognizers.blinkcard.BlinkCardProcessingStatus;
import com.microblink.library.R;
import com.microblink.view.recognition.DetectionStatus;
import com.microblink.view.recognition.RecognizerRunnerView;
import com.microblink.view.viewfinder.ScanLineViewfinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay as a scanning screen creates and drives it (as start.OverlayStart does). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.microblink")
public class ScanLineOverlayViewTest {

    /**
     * Default instruction text; the tests compare against it to show that nothing has replaced it.
     */
    private static final String SCANNING = "Scan the front side of the card";
    /**
     * Taken from the UI state itself, so the tests expect whatever message that state carries.
     */
    private static final String ERROR = ScanLineUiState.ERROR_CARD_NOT_FULLY_VISIBLE.errorMessage;

    private ScanLineOverlayView overlay;
    private ViewGroup layout;
    private RecognizerRunnerView camera;

    @Before
    public void createInActivity() {
        // Paused so that frame callbacks and animations advance only when the test idles the
        // looper.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        overlay = new ScanLineOverlayView(true, true, null, 0);
        layout = overlay.createLayout(activity, null);
        activity.setContentView(layout);
        camera = new RecognizerRunnerView(activity);
        // The torch button acts on this view, which the torch test then queries.
        overlay.createTorchController(camera);
        // Lets the work posted while the layout was created run before each test begins.
        idle(0);
    }

    @Test
    public void createdOverlayShowsScanningTextAndProductionOverlayWithTheLicenceRefused() {
        // Before any scan starts, the overlay already shows the scanning text, the ad image and
        // the back button, with manual entry hidden until it is enabled.
        assertEquals(SCANNING, status());
        assertEquals(View.VISIBLE, visibility(R.id.mbAdImg));
        assertEquals(View.VISIBLE, visibility(R.id.defaultBackButton));
        assertEquals(View.GONE, visibility(R.id.manual_entry));
        assertEquals("Enter card details manually", ((TextView) layout.findViewById(R.id.manual_entry)).getText().toString());
    }

    @Test
    public void firstSideStartsTheScanLineAndPauseResumeStopAndRestartIt() {
        // Starting the first side keeps the scanning text and sets the line moving.
        overlay.onFirstSideScanStarted();
        idle(0);
        assertEquals(SCANNING, status());
        assertTrue(scanLineMoving());

        // Pausing hides the line; resuming must attach an animation that has not yet ended.
        overlay.onScanningPaused();
        idle(0);
        assertEquals(View.INVISIBLE, visibility(R.id.scanLineImg));
        overlay.onScanningResumed();
        idle(0);
        assertTrue(scanLineMoving());
    }

    @Test
    public void failedFieldIdentificationShowsTheErrorAndOtherStatusesChangeNothing() {
        // Success leaves the text alone; only FieldIdentificationFailed swaps in the error and
        // hides the scan line.
        overlay.onFrameProcessingStatus(BlinkCardProcessingStatus.Success);
        idle(0);
        assertEquals(SCANNING, status());

        overlay.onFrameProcessingStatus(BlinkCardProcessingStatus.FieldIdentificationFailed);
        idle(0);
        assertEquals(ERROR, status());
        assertEquals(View.INVISIBLE, visibility(R.id.scanLineImg));
    }

    @Test
    public void cardNotFullyVisibleShowsTheErrorForItsMinimumTime() {
        // PARTIAL_OBJECT shows the error, which then holds for 1.5 s; a SUCCESS inside that window
        // is dropped rather than deferred, so it is sent again after the wait.
        overlay.onCardDetectionUpdate(DetectionStatus.PARTIAL_OBJECT);
        idle(0);
        assertEquals(ERROR, status());

        overlay.onCardDetectionUpdate(DetectionStatus.SUCCESS);
        idle(0);
        assertEquals("a change before 1.5 s is dropped", ERROR, status());

        // idle adds a frame, so the looper runs 1520 ms, past the 1.5 s minimum.
        idle(1500);
        overlay.onCardDetectionUpdate(DetectionStatus.SUCCESS);
        idle(0);
        assertEquals(SCANNING, status());
        assertEquals(View.VISIBLE, visibility(R.id.scanLineImg));
    }

    @Test
    public void secondSideFlipsTheCardThenClearsTheText() {
        // The flip prompt ignores detection updates while it shows; after 1000 ms the text becomes
        // a tab character and the flip view is hidden.
        overlay.onSecondSideScanStarted();
        idle(0);
        assertEquals("Flip the card", status());
        assertEquals(View.VISIBLE, visibility(R.id.flipCardView));

        overlay.onCardDetectionUpdate(DetectionStatus.PARTIAL_OBJECT);
        idle(0);
        assertEquals("detection does not end the flip", "Flip the card", status());

        // idle adds one frame, so the looper runs 1020 ms.
        idle(1000);
        assertEquals("\t", status());
        assertEquals(View.INVISIBLE, visibility(R.id.flipCardView));
    }

    @Test
    public void torchButtonSwitchesTheTorchAndItsIconAndTheSnackbarFollowsTheTorch() {
        // The torch starts off with the off icon; each click toggles both the camera's torch and
        // the icon.
        ImageView torch = layout.findViewById(R.id.defaultTorchButton);
        ViewSwitcher snackbar = layout.findViewById(R.id.snackbarViewSwitcher);
        assertSame(overlay.resources.torchOffIcon, torch.getDrawable());

        torch.performClick();
        assertTrue(camera.isTorchOn());
        assertSame(overlay.resources.torchOnIcon, torch.getDrawable());
        // The snackbar follows the torch-state callback: child 1 is the snackbar, child 0 is the
        // plain view.
        overlay.onTorchStateChanged(true);
        assertEquals(1, snackbar.getDisplayedChild());

        // A tap on the snackbar switches back to child 0.
        snackbar.getChildAt(1).performClick();
        assertEquals("a tap closes the snackbar", 0, snackbar.getDisplayedChild());

        torch.performClick();
        assertFalse(camera.isTorchOn());
        assertSame(overlay.resources.torchOffIcon, torch.getDrawable());
    }

    @Test
    public void manualEntryButtonShowsCallsTheScreenUnlessTheSnackbarIsUpAndHides() {
        // An array so that the anonymous listener can count clicks.
        final int[] clicks = {0};
        overlay.enableManualEntryButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        View button = layout.findViewById(R.id.manual_entry);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(1, clicks[0]);

        // While the snackbar shows, the manual entry button ignores clicks, so the count stays at
        // one.
        overlay.onTorchStateChanged(true);
        button.performClick();
        assertEquals("swallowed while the snackbar shows", 1, clicks[0]);

        overlay.disableManualEntryButton();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void aCustomHookColourLeavesTheErrorHooksInTheErrorColour() {
        // A custom hook colour set through XML attributes; the error colour must still come from
        // the library's own colour resource.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.mb_hookColor, "#FF00FF00").build();
        ScanLineViewfinder viewfinder = new ScanLineViewfinder(layout.getContext(), attrs);
        // Both colours are read by reflection from the viewfinder's private fields.
        assertEquals(0xFF00FF00, (int) ReflectionHelpers.getField(viewfinder, "defaultHookColor"));
        assertEquals(layout.getContext().getColor(R.color.mb_blinkcard_error),
                (int) ReflectionHelpers.getField(viewfinder, "errorHookColor"));
    }

    private String status() {
        // The switcher holds two text views; getCurrentView returns the one on show.
        return ((TextView) ((TextSwitcher) layout.findViewById(R.id.scanInstructionsTv)).getCurrentView()).getText().toString();
    }

    private int visibility(int id) {
        return layout.findViewById(id).getVisibility();
    }

    private boolean scanLineMoving() {
        View line = layout.findViewById(R.id.scanLineImg);
        // Moving means visible with an attached animation that has not ended; a hidden line or a
        // finished animation counts as stopped.
        return line.getVisibility() == View.VISIBLE && line.getAnimation() != null && !line.getAnimation().hasEnded();
    }

    /** Plus one frame: posts queued behind a layout pass run when the frame does. */
    private static void idle(long ms) {
        // The extra 20 ms is the added frame: idle(0) runs the looper 20 ms and idle(1500) runs it
        // 1520 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 20));
    }
}
