// Stand-in for the Microblink SDK's StatusTextManager (not served): switches the status text in a TextSwitcher, animated or not.
package com.microblink.fragment.overlay.components.statusmsg;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class StatusTextManager {

    private final TextSwitcher textSwitcher;
    private final Animation outAnimation;
    private final Animation inAnimation;
    private boolean shouldAnimate = false;
    private boolean simultaneouslyStartAnimations = false;

    public StatusTextManager(TextSwitcher textSwitcher, final StatusTextStyler styler, int outAnimationRes, int inAnimationRes) {
        this.textSwitcher = textSwitcher;
        final Context context = textSwitcher.getContext();
        textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(context);
                styler.styleText(textView);
                return textView;
            }
        });
        outAnimation = AnimationUtils.loadAnimation(context, outAnimationRes);
        inAnimation = AnimationUtils.loadAnimation(context, inAnimationRes);
    }

    public void setShouldAnimate(boolean shouldAnimate) {
        this.shouldAnimate = shouldAnimate;
    }

    /** With false, the new text slides in only after the old one has slid out. */
    public void setSimultaneouslyStartAnimations(boolean simultaneouslyStartAnimations) {
        this.simultaneouslyStartAnimations = simultaneouslyStartAnimations;
    }

    /** Replaces the text shown now; the same text again changes nothing. */
    public void updateStatusImmediately(String status) {
        TextView current = (TextView) textSwitcher.getCurrentView();
        if (TextUtils.equals(current.getText(), status)) {
            return;
        }
        if (shouldAnimate) {
            inAnimation.setStartOffset(simultaneouslyStartAnimations ? 0 : outAnimation.getDuration());
            textSwitcher.setInAnimation(inAnimation);
            textSwitcher.setOutAnimation(outAnimation);
            // the other child takes the text and is shown (what setText does, kept on getDisplayedChild)
            ((TextView) textSwitcher.getChildAt(1 - textSwitcher.getDisplayedChild())).setText(status);
            textSwitcher.showNext();
        } else {
            textSwitcher.setCurrentText(status);
        }
    }
}
