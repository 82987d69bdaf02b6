// Stand-in for the Microblink SDK's FlipManager (not served): shows the flip card, turns it over and hides it again.
package com.microblink.fragment.overlay.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class FlipManager {

    private static final long FADE_MS = 200;
    private static final long TURN_MS = 600;

    private final View flipCardView;

    public FlipManager(View flipCardView) {
        this.flipCardView = flipCardView;
    }

    /** Fades the card in, turns it to its back and fades it out; returns how long that takes in ms. */
    public long flipToBackSide() {
        AnimatorSet flip = new AnimatorSet();
        flip.playSequentially(
                ObjectAnimator.ofFloat(flipCardView, View.ALPHA, 0f, 1f).setDuration(FADE_MS),
                ObjectAnimator.ofFloat(flipCardView, View.ROTATION_Y, 0f, 180f).setDuration(TURN_MS),
                ObjectAnimator.ofFloat(flipCardView, View.ALPHA, 1f, 0f).setDuration(FADE_MS));
        flip.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                flipCardView.setVisibility(View.INVISIBLE);
                flipCardView.setRotationY(0f);
            }
        });
        flipCardView.setVisibility(View.VISIBLE);
        flip.start();
        return flip.getTotalDuration();
    }
}
