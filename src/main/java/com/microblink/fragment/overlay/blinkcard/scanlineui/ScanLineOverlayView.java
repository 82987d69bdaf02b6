/*
 * Builds and drives the scan-line BlinkCard overlay. createLayout creates a BlinkCardOverlayLayout
 * and wires up the status text, flip card, viewfinder, back and torch buttons, manual entry button
 * and torch snackbar, so it must run before the methods that use those views. Recognition
 * callbacks such as detection updates, processing status and side changes are mapped to a
 * ScanLineUiState. setUiState applies a state change on the main thread only after the current
 * state's minimum duration has passed, except for the flip animation, which always applies.
 * updateStatus then shows either the state's error message with the viewfinder error or the normal
 * status text.
 */
package com.microblink.fragment.overlay.blinkcard.scanlineui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;

import com.microblink.entities.recognizers.blinkcard.BlinkCardProcessingStatus;
import com.microblink.fragment.overlay.blinkcard.BlinkCardOverlayLayout;
import com.microblink.fragment.overlay.blinkcard.BlinkCardOverlayView;
import com.microblink.fragment.overlay.components.FlipManager;
import com.microblink.fragment.overlay.components.TorchController;
import com.microblink.fragment.overlay.components.snackbar.SnackbarCloseListener;
import com.microblink.fragment.overlay.components.snackbar.SnackbarManager;
import com.microblink.fragment.overlay.components.statusmsg.StatusTextManager;
import com.microblink.fragment.overlay.components.statusmsg.StatusTextStyler;
import com.microblink.library.R;
import com.microblink.recognition.Right;
import com.microblink.recognition.RightsManager;
import com.microblink.view.animation.DefaultScanLineAnimator;
import com.microblink.view.animation.ScanLineAnimator;
import com.microblink.view.recognition.DetectionStatus;
import com.microblink.view.recognition.RecognizerRunnerView;
import com.microblink.view.viewfinder.ScanLineViewfinder;

public class ScanLineOverlayView implements BlinkCardOverlayView {

    private ScanLineOverlayStrings strings;
    /**
     * Created in createLayout from the activity and theme; createTorchController reads torch icons
     * from it, so it must run afterwards.
     */
    ScanLineOverlayResources resources;
    private final boolean showBackButton;
    private final boolean showTorchSnackbar;
    private StatusTextManager statusTextManager;
    private FlipManager flipManager;
    private SnackbarManager snackbarManager;
    private ImageView torchButton;
    private TextView manualEntryButton;
    private ScanLineViewfinder viewfinder;
    private ScanLineAnimator scanLineAnimator;
    /**
     * Bound to the main looper, so callbacks that may arrive on other threads can post their view
     * work to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;

    /**
     * Selects the status text: true after onFirstSideScanStarted, false after
     * onSecondSideScanStarted.
     */
    private boolean isFirstSide = true;

    private final int themeResId;
    /**
     * Together with the listener below, this lets the posted task in createLayout show the button
     * again with its listener on a newly built layout.
     */
    private boolean manualEntryEnabled = false;
    private @Nullable View.OnClickListener manualEntryClickListener = null;

    /**
     * Timestamp of the last applied state, or of the last repeated report of the current state;
     * setUiState compares it with the current state's minDurationMs.
     */
    private long lastStateChangeTime = 0;
    private ScanLineUiState uiState = ScanLineUiState.SCANNING;

    public ScanLineOverlayView(boolean showBackButton,
                        boolean showTorchSnackbar,
                        @Nullable ScanLineOverlayStrings strings,
                        int themeResId) {
        this.showBackButton = showBackButton;
        this.showTorchSnackbar = showTorchSnackbar;
        this.strings = strings;
        this.themeResId = themeResId;
    }

    /**
     * The error branch shows the state's own message and marks the viewfinder, while the other
     * branch shows side-dependent text and clears the mark.
     */
    private static void updateStatus(ScanLineOverlayView overlay) {
        if (overlay.uiState.isError) {
            overlay.statusTextManager.updateStatusImmediately(overlay.uiState.errorMessage);
            overlay.viewfinder.showError();
        } else {
            overlay.statusTextManager.updateStatusImmediately(overlay.getStatusText());
            overlay.viewfinder.clearError();
        }
    }

    /**
     * Needs context and manualEntryButton from createLayout; the button is shifted down by the
     * bottom-margin dimension and slides back to zero offset over 500 ms, overshooting slightly
     * before settling.
     */
    public void animateAndShowManualEntryButton() {
        int translateTo = (int) context.getResources().getDimension(R.dimen.mb_margin_bottom_manual_entry_btn);
        // translate the button below by the bottom margin
        manualEntryButton.setTranslationY(translateTo);
        // start an animation of sliding the button up with OvershootInterpolator
        manualEntryButton.animate()
                .setInterpolator(new OvershootInterpolator())
                .translationY(0f)
                .setDuration(500);
        manualEntryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public ViewGroup createLayout(final Activity activity, @Nullable ViewGroup parent) {
        // Kept so later calls such as animateAndShowManualEntryButton can read resources.
        this.context = activity;
        // A null strings argument falls back to the defaults built from the activity.
        if (strings == null) {
            strings = new ScanLineOverlayStrings.Builder(activity).build();
        }

        resources = new ScanLineOverlayResources(activity, themeResId);

        BlinkCardOverlayLayout overlayLayout = new BlinkCardOverlayLayout(context);

        statusTextManager = new StatusTextManager(
                overlayLayout.findViewById(R.id.scanInstructionsTv),
                new StatusTextStyler.Default(resources.textColor),
                R.anim.mb_blinkcard_instructions_right_out,
                R.anim.mb_blinkcard_instructions_left_in);

        // Both animation resources play at the same time when the instruction text changes.
        statusTextManager.setShouldAnimate(true);
        statusTextManager.setSimultaneouslyStartAnimations(true);

        // initialize flip card
        flipManager = new FlipManager(overlayLayout.findViewById(R.id.flipCardView));

        viewfinder = overlayLayout.findViewById(R.id.scan_frame_layout);
        // The ad image is shown when the license is invalid or lacks the right to remove the
        // production overlay, and otherwise keeps the layout's default visibility.
        if (!RightsManager.isLicenseValid()
                || !RightsManager.hasRight(Right.ALLOW_REMOVE_PRODUCTION_OVERLAY)) {
            overlayLayout.setMicroblinkAdVisibility(View.VISIBLE);
        }

        scanLineAnimator = new DefaultScanLineAnimator(viewfinder);

        // the top buttons container fits system windows only when the buttons are shown
        View topButtonsContainer = overlayLayout.findViewById(R.id.top_buttons_container);
        topButtonsContainer.setFitsSystemWindows(showBackButton);

        // Setup back button
        ImageView backButton = overlayLayout.findViewById(R.id.defaultBackButton);
        if (!showBackButton) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setImageDrawable(resources.backButtonIcon);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }

        // Setup torch button
        this.torchButton =  overlayLayout.findViewById(R.id.defaultTorchButton);
        // The torch button follows showBackButton and not a separate flag; when it is hidden the
        // field becomes null, and createTorchController passes that null to TorchController.setup.
        if (!showBackButton) {
            torchButton.setVisibility(View.GONE);
            torchButton = null;
        } else {
            torchButton.setVisibility(View.VISIBLE);
        }

        // Setup toolbar space
        View toolbarSpace = overlayLayout.findViewById(R.id.toolbarSpace);
        // The toolbar space may be absent from the layout; when present, it is visible only while
        // the top buttons are hidden.
        if (toolbarSpace != null) {
            toolbarSpace.setVisibility(showBackButton ? View.GONE : View.VISIBLE);
        }

        // manual entry button
        manualEntryButton = overlayLayout.findViewById(R.id.manual_entry);
        manualEntryButton.setText(strings.manualEntryText);

        ViewSwitcher snackbarViewSwitcher = overlayLayout.findViewById(R.id.snackbarViewSwitcher);
        snackbarManager = new SnackbarManager(
                snackbarViewSwitcher,
                strings.snackbarText,
                resources.snackbarStyle,
                new SnackbarCloseListener() {
                    @Override
                    public void onClose() {
                        // hide the snackbar when it is closed
                        if (showTorchSnackbar) {
                            // Passing false always takes the hide path of onTorchStateChanged.
                            onTorchStateChanged(false);
                        }
                    }
                }
        );

        // Posted to run after the current main-thread work; it restores an enabled manual entry
        // button and shows the initial status.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (manualEntryEnabled) {
                    // make manual entry button visible with its onClickListener when it is enabled
                    manualEntryButton.setOnClickListener(manualEntryClickListener);
                    animateAndShowManualEntryButton();
                }
                // update the status once the layout is posted
                updateStatus(ScanLineOverlayView.this);
            }
        });
        return overlayLayout;
    }

    @Override
    public TorchController createTorchController(RecognizerRunnerView recognizerRunnerView) {
        TorchController torchController = new TorchController();
        torchController.setup(torchButton, recognizerRunnerView, resources.torchOnIcon, resources.torchOffIcon);
        return torchController;
    }

    @Override
    public void disableManualEntryButton() {
        manualEntryButton.setVisibility(View.GONE);
        manualEntryEnabled = false;
    }

    @Override
    public void enableManualEntryButton(final View.OnClickListener onClickListener) {
        // An already visible button keeps its animation and listener, so repeated calls do not
        // restart the slide or wrap the listener again.
        if (manualEntryButton.getVisibility() == View.VISIBLE) {
            return;
        }

        manualEntryEnabled = true;
        animateAndShowManualEntryButton();

        // The wrapper ignores clicks while the torch snackbar is shown, and the caller's listener
        // runs only when no snackbar is visible.
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!snackbarManager.isSnackbarShown()) {
                    onClickListener.onClick(view);
                }
            }
        };
        manualEntryButton.setOnClickListener(cl);
        this.manualEntryClickListener = cl;
    }

    @Override
    public void onCardDetectionUpdate(DetectionStatus detectionStatus) {
        // The next state comes from the current state and the detection status; setUiState decides
        // whether and when it takes effect.
        setUiState(ScanLineUiState.transition(uiState, detectionStatus));
    }


    @Override
    public void onFirstSideScanStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                isFirstSide = true;
                statusTextManager.updateStatusImmediately(getStatusText());
                scanLineAnimator.onScanStart();
                setUiState(ScanLineUiState.SCANNING);
            }
        });
    }

    @Override
    public void onFrameProcessingStatus(final BlinkCardProcessingStatus processingStatus) {
        // Only FieldIdentificationFailed changes the state here; every other status is ignored.
        if (processingStatus == BlinkCardProcessingStatus.FieldIdentificationFailed) {
            setUiState(ScanLineUiState.ERROR_CARD_NOT_FULLY_VISIBLE);
        }
    }

    @Override
    public void onScanningPaused() {
        // run on the main thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The animator exists only after createLayout, so a pause or resume that arrives
                // earlier does nothing.
                if (scanLineAnimator != null) {
                    scanLineAnimator.onScanPause();
                }
            }
        });
    }

    @Override
    public void onScanningResumed() {
        // run on the main thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (scanLineAnimator != null) {
                    scanLineAnimator.onScanResume();
                }
            }
        });
    }

    @Override
    public void onSecondSideScanStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // show instructions for back flip side
                isFirstSide = false;
                setUiState(ScanLineUiState.FLIP_ANIMATION);
                // flip UI to back side
                final long flipDuration = flipManager.flipToBackSide();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUiState(ScanLineUiState.SCANNING);
                    }
                }, flipDuration);
            }
        });
    }

    @Override
    public void onTorchStateChanged(boolean on) {
        // The snackbar is shown only when the torch turns on and showTorchSnackbar is set; every
        // other case hides it.
        if (on && showTorchSnackbar) {
            snackbarManager.showSnackbar();
        } else {
            snackbarManager.hideSnackbar();
        }
    }

    /**
     * During the flip animation the flip text always wins; after that the first side shows the
     * scanning text and the second side a single tab character.
     */
    private String getStatusText() {
        if (uiState == ScanLineUiState.FLIP_ANIMATION) {
            return strings.flipAnimationText;
        }
        if (isFirstSide) {
            return strings.scanningText;
        } else {
            return "\t";
        }
    }

    /**
     * A repeated state refreshes the timestamp without posting. A different state is checked later
     * on the main thread against the time captured here. For example, if the current state had a
     * minDurationMs of 1000 and was last reported at 5000, a change requested at 5600 is dropped
     * (600 < 1000), while one requested at 6200 is applied. A dropped change is not retried.
     */
    private void setUiState(final ScanLineUiState newState) {
        final long now = System.currentTimeMillis();
        if (newState == uiState) {
            lastStateChangeTime = now;
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // uiState is read when the task runs, so the minimum duration is that of the
                    // state current at that moment, and FLIP_ANIMATION bypasses the check.
                    if (now - lastStateChangeTime >= uiState.minDurationMs || newState == ScanLineUiState.FLIP_ANIMATION) {
                        uiState = newState;
                        lastStateChangeTime = now;
                        updateStatus(ScanLineOverlayView.this);
                    }
                }
            });
        }
    }
}
