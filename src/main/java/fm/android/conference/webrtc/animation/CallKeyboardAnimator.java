/*
 * Animates the call-controls panel's height and slides the DTMF keyboard. startAnimation(true)
 * hides the chronometer, shrinks the panel from its current height to the collapsed target and
 * slides the keyboard up into view. startAnimation(false) grows the panel back to the expanded
 * target, slides the keyboard down and shows the chronometer. The class is its own update listener
 * and writes each animated value into the panel's layout height.
 */
package fm.android.conference.webrtc.animation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import im.sum.utils.Log;

public class CallKeyboardAnimator implements ValueAnimator.AnimatorUpdateListener {
    private String TAG = CallKeyboardAnimator.class.getSimpleName();
    /**
     * Both targets are captured on the first startAnimation: expanded is the panel's height at
     * that moment and collapsed is the keyboard's bottom margin. Zero means not yet captured, so a
     * zero reading is taken again on the next call.
     */
    private int EXPANDED_KEYBOARD;
    private int COLLAPSED_KEYBOARD;
    private LinearLayout mLlCallFunctions;
    private View mFlChronometer;
    private View mDtmfKeyboard;
    private boolean isKeyboardExpanded;

    public CallKeyboardAnimator(LinearLayout mLlCallFunctions, View mFlChronometer, View mDtmfKeyboard) {
        this.mLlCallFunctions = mLlCallFunctions;
        this.mFlChronometer = mFlChronometer;
        this.mDtmfKeyboard = mDtmfKeyboard;
    }

    public void startAnimation(boolean isKeyboardExpanded) {

        this.isKeyboardExpanded = isKeyboardExpanded;
        // The cast requires the keyboard's parent to be a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mDtmfKeyboard.getLayoutParams();
        int bottomMargin = layoutParams.bottomMargin;

        if (EXPANDED_KEYBOARD == 0) {
            EXPANDED_KEYBOARD = mLlCallFunctions.getHeight();
        }
        if (COLLAPSED_KEYBOARD == 0) {
            COLLAPSED_KEYBOARD = bottomMargin;
        }

        Log.d(TAG, "Layout height:" + EXPANDED_KEYBOARD + " " + COLLAPSED_KEYBOARD);

        ValueAnimator valueAnimator;
        if (isKeyboardExpanded) {
            mFlChronometer.setVisibility(View.GONE);
            // Example: with the panel at 600 px and a keyboard bottom margin of 200, this animates
            // 600 to 200 over 500 ms. A later false call animates from the current height back to
            // 600.
            valueAnimator = ValueAnimator.ofInt(mLlCallFunctions.getHeight(), COLLAPSED_KEYBOARD);
        } else
            valueAnimator = ValueAnimator.ofInt(mLlCallFunctions.getHeight(), EXPANDED_KEYBOARD);

        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(this);
        if (this.isKeyboardExpanded) {
            // The keyboard moves 1000 px over 700 ms, longer than the panel's 500 ms resize.
            ObjectAnimator animation = ObjectAnimator.ofFloat(mDtmfKeyboard, "translationY", 1000, 0);
            animation.setDuration(700);
            animation.start();
            mDtmfKeyboard.setVisibility(View.VISIBLE);
        }
        valueAnimator.start();
        if (!this.isKeyboardExpanded){
            ObjectAnimator animation = ObjectAnimator.ofFloat(mDtmfKeyboard, "translationY", 0, 1000);
            animation.setDuration(700);
            animation.start();
            mFlChronometer.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int value = (int) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = mLlCallFunctions.getLayoutParams();
        // Reassigning the layout params on each frame makes the panel lay out again at the new
        // height.
        layoutParams.height = value;
        mLlCallFunctions.setLayoutParams(layoutParams);
        mLlCallFunctions.requestLayout();
    }
}
