/*
 * Inflates the BlinkCard overlay into this RelativeLayout, keeps references to its child views,
 * and then adjusts their padding, sizes and position based on screen orientation and card shape.
 * In landscape, onSizeChanged measures the manual entry button, clears the top padding of the
 * buttons container's first child and aligns the container with the viewfinder's top edge.
 * onLayout then clears the container's own top padding and sizes the bottom padding view to the
 * button's measured height. setIsForVerticalCard switches the scan-frame container's aspect ratio
 * between two dimension resources. It also stores a flag that onLayout uses in portrait to narrow
 * the frame with the side padding views.
 */
package com.microblink.fragment.overlay.blinkcard;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.microblink.library.R;
import com.microblink.view.layout.AspectRatioFrameLayout;
import com.microblink.view.viewfinder.ScanLineViewfinder;

public class BlinkCardOverlayLayout extends RelativeLayout {

    private final ImageView microblinkAdImage;
    private final ScanLineViewfinder scanLineViewfinder;
    private final AspectRatioFrameLayout aspectRatioLayout;
    private final FrameLayout topButtonsContainer;
    private final TextView manualEntryButton;
    private final View bottomPaddingView;
    private final View leftPaddingView;
    private final View rightPaddingView;

    /**
     * Read only in onLayout, and only in portrait; it is changed through setIsForVerticalCard.
     */
    private boolean isForVerticalCard = false;

    public BlinkCardOverlayLayout(Context context) {
        this(context, null);
    }

    public BlinkCardOverlayLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlinkCardOverlayLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with this as the root attaches the layout's children here, so every
        // findViewById below depends on this call coming first.
        inflate(context, R.layout.mb_overlay_blink_card, this);
        scanLineViewfinder = findViewById(R.id.scan_frame_layout);
        topButtonsContainer = findViewById(R.id.top_buttons_container);
        manualEntryButton = findViewById(R.id.manual_entry);
        microblinkAdImage = findViewById(R.id.mbAdImg);
        bottomPaddingView = findViewById(R.id.scanFramePaddingBottom);
        leftPaddingView = findViewById(R.id.scanFramePaddingLeft);
        rightPaddingView = findViewById(R.id.scanFramePaddingRight);
        aspectRatioLayout = findViewById(R.id.scan_frame_layout_container);
        // The flip card container gets a solid gray background from a color resource.
        int grayBackground = ContextCompat.getColor(getContext(), R.color.mb_background_flip_card);
        FrameLayout flipCardView = findViewById(R.id.flipCardView);
        flipCardView.setBackgroundColor(grayBackground);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The padding and size adjustments are reapplied only when this view's bounds differ from
        // the previous layout pass.
        if (!changed) {
            return;
        }

        int orientation = getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // remove the top padding of the top buttons container
            topButtonsContainer.setPadding(topButtonsContainer.getPaddingLeft(), 0, topButtonsContainer.getPaddingRight(), topButtonsContainer.getPaddingBottom());

            // Update bottom padding view height to the manual entry button height
            ViewGroup.LayoutParams params = bottomPaddingView.getLayoutParams();
            // This height is only valid because onSizeChanged measured the button first; within a
            // layout pass that changes the size, onSizeChanged runs before onLayout.
            params.height = manualEntryButton.getMeasuredHeight();
            bottomPaddingView.setLayoutParams(params);
        }

        if (isForVerticalCard && orientation == Configuration.ORIENTATION_PORTRAIT) {
            // in portrait mode and when scanning vertical card, left and right padding views
            // each take 15% of the width so the vertical card is not stretched
            // to the entire screen width
            int parentWidth = r - l;
            // The cast truncates, so a 1080 px wide view gives 162 px per side and 324 px in
            // total, and a 1081 px view gives 162 px per side as well (162.15 truncated).
            int newPaddingViewSize = (int) (parentWidth * 0.15F);
            ViewGroup.LayoutParams leftParams = leftPaddingView.getLayoutParams();
            ViewGroup.LayoutParams rightParams = rightPaddingView.getLayoutParams();
            leftParams.width = newPaddingViewSize;
            rightParams.width = newPaddingViewSize;
            leftPaddingView.setLayoutParams(leftParams);
            rightPaddingView.setLayoutParams(rightParams);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int orientation = getContext().getResources().getConfiguration().orientation;
        // The explicit measure exists only for the landscape branch of onLayout, which reads the
        // button's measured height.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Measure manual entry button manually so its measured height is available in onLayout.
            manualEntryButton.measure(
                    // manual_entry button needs the width to be measured in MeasureSpec.EXACTLY
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    // height can be MeasureSpec.UNSPECIFIED
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.UNSPECIFIED)
            );

            // remove the top padding of the first child of the top buttons container
            View firstChild = topButtonsContainer.getChildAt(0);
            // The container must hold at least one child, otherwise getChildAt returns null here.
            firstChild.setPadding(firstChild.getPaddingLeft(), 0, firstChild.getPaddingRight(), firstChild.getPaddingBottom());

            // align the top buttons container with the top of the ScanLineViewfinder
            topButtonsContainer.setY(scanLineViewfinder.getTop());
        }
    }

    /**
     * Reads a float from a dimension resource with references resolved, using the vertical ratio
     * when the flag is set and the id1 ratio otherwise, then requests a new layout so the
     * container is re-measured with that ratio.
     */
    public void setIsForVerticalCard(boolean isForVerticalCard) {
        this.isForVerticalCard = isForVerticalCard;
        if(isForVerticalCard) {
            TypedValue typedValue = new TypedValue();
            getContext().getResources().getValue(R.dimen.mb_aspect_ratio_card_vertical, typedValue, true);
            aspectRatioLayout.setAspectRatio(typedValue.getFloat());
        } else {
            TypedValue typedValue = new TypedValue();
            getContext().getResources().getValue(R.dimen.mb_aspect_ratio_card_id1, typedValue, true);
            aspectRatioLayout.setAspectRatio(typedValue.getFloat());
        }
        aspectRatioLayout.invalidate();
        requestLayout();
        invalidate();
    }

    /**
     * Expects one of the View visibility constants such as VISIBLE or GONE.
     */
    public void setMicroblinkAdVisibility(int visibility) {
        microblinkAdImage.setVisibility(visibility);
    }
}
