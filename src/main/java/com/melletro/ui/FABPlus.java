/*
 * A floating action button that can own child buttons, placed in steps of ONE along the four
 * directions from its own margins. Clicking it toggles between show(), which rotates its icon and
 * grows the children into view, and hide(), which rotates back, collapses any expanded children
 * first and sets them GONE when the fade ends. The sizes SIZE, SPACING and ONE are static, so
 * every instance shares them. They are computed once by check(), which the corner factories call,
 * so a factory must run before up(), down(), left(), right() or getParams() give real positions;
 * init() only has effect if it runs before that first check().
 */
package com.melletro.ui;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class FABPlus extends FloatingActionButton {

    /**
     * Static and shared by all buttons; -1 marks SIZE, ONE and SPACING as not yet computed by
     * check().
     */
    public static int SIZE = -1, DPSIZE = 56, DPSPACING = 10, ONE = -1, SPACING = -1;
    /**
     * True while the children are expanded; addSon() uses it to pick a new child's starting
     * visibility.
     */
    public boolean showed = false;


    /**
     * 是一个隶属关系
     */
    public ArrayList<FABPlus> son = new ArrayList<>();


    /**
     * Number of sons already added in each direction
     */
    public int cup = 0, cdown = 0, cleft = 0, cright = 0;


    private int mRotationDegress = 0;

    public FABPlus parent;


    /**
     * RelativeLayout verb rules applied by getParams(); children created by up() and the others
     * reuse the same array.
     */
    public int[] para = new int[0];


    public ViewGroup.LayoutParams defP;

    /*
    * Margins which decide where this view will show*/
    public int left, right, top, bottom;

    public FABPlus(Context context, int left, int top, int right, int bottom, ViewGroup.LayoutParams defP, int... para) {
        super(context);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.para = para;
        this.defP = defP;
        setOnClickListener(new ToggleClickListener());
    }

    public FABPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new ToggleClickListener());
    }

    /**
     * The new child starts GONE when this button is collapsed and VISIBLE when it is expanded, so
     * it matches its siblings. It is returned so calls can be chained, e.g. fab.up().right().
     */
    public FABPlus addSon(FABPlus son) {
        this.son.add(son);
        if (!showed) son.setVisibility(GONE);
        else son.setVisibility(VISIBLE);
        son.setParent(this);

        return son;
    }

    public void setParent(FABPlus parent) {
        this.parent = parent;
    }

    public void removeSon(FABPlus son) {
        this.son.remove(son);
    }

    public void removeSon(int index) {
        this.son.remove(index);
    }

    /**
     * Requires a parent, since parent is dereferenced. The button is made VISIBLE because, as a
     * collapsed child, it may have been GONE.
     */
    public void disRelation() {
        parent.removeSon(this);
        parent = null;
        setVisibility(VISIBLE);
    }

    /**
     * The counter is bumped first, so the first son sits one step away at top - ONE and the next
     * at top - 2*ONE. The opposite margin moves the other way, so that a son aligned to the
     * bottom (or right) edge moves as well. Sons share this button's defP and para array.
     * Removing a son never lowers the counter, so its slot is not reused.
     */
    public FABPlus up() {
        cup++;
        return addSon(new FABPlus(getContext(), left, top - ONE * cup, right, bottom + ONE * cup, defP, para));
    }

    /**
     * Works like up() but moves down: with ONE at 66, the second call gives a child at top + 132
     * and bottom - 132.
     */
    public FABPlus down() {
        cdown++;
        return addSon(new FABPlus(getContext(), left, top + ONE * cdown, right, bottom - ONE * cdown, defP, para));
    }

    /**
     * Works like up() along the horizontal axis, shifting left by ONE per child and moving the
     * right margin the other way.
     */
    public FABPlus left() {
        cleft++;
        return addSon(new FABPlus(getContext(), left - ONE * cleft, top, right + ONE * cleft, bottom, defP, para));
    }

    public FABPlus right() {
        cright++;
        return addSon(new FABPlus(getContext(), left + ONE * cright, top, right - ONE * cright, bottom, defP, para));
    }

    /**
     * Builds fresh params on every call: a square of SIZE pixels, each rule from para, and this
     * button's margins.
     */
    public RelativeLayout.LayoutParams getParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.width = SIZE;
        params.height = SIZE;
        for (int rule : para) params.addRule(rule);
        params.setMargins(left, top, right, bottom);

        return params;

    }

    public static void init(Context context) {
        // Takes a tenth of the display height, capped at 56; a height of 480 gives 48. The new
        // DPSIZE only reaches SIZE if this runs before the first check(), because check() computes
        // values once.
        DPSIZE = Math.min(getDisplay(context).getHeight() / 10, 56);
    }

    /**
     * Computes the values only while SPACING is still -1, so later changes to DPSIZE or DPSPACING
     * are ignored. ONE is one button plus one gap, the step between neighbouring children.
     */
    private static void check(Context context) {
        if (SPACING == -1) {
            UI ui = new UI(context);
            SPACING = ui.dptpx(DPSPACING);
            SIZE = ui.dptpx(DPSIZE);
            ONE = SPACING + SIZE;
        }
    }

    /**
     * 旋转角度
     */

    public void setRotationDegress(int degress) {
        // Angle the icon turns through on show() and back on hide(); with the default 0 the icon
        // does not visibly turn.
        mRotationDegress = degress;
    }

    public int getRotationDegress() {
        return mRotationDegress;
    }


    public static Display getDisplay(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        return ((Activity) context).getWindowManager().getDefaultDisplay();
    }

    public static FABPlus getRightTop(Context context, ViewGroup.LayoutParams defP) {
        // check() runs first so that SPACING holds its computed value. The button then sits one
        // SPACING in from the top and right edges, with the other two margins at 0.
        check(context);
        return new FABPlus(context, 0, SPACING, SPACING, 0, defP, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    public static FABPlus getRightBottom(Context context, ViewGroup.LayoutParams defP) {
        check(context);
        return new FABPlus(context, 0, 0, SPACING, SPACING, defP, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    public static FABPlus getLeftTop(Context context, ViewGroup.LayoutParams defP) {
        check(context);
        return new FABPlus(context, SPACING, SPACING, 0, 0, defP, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT);
    }

    public static FABPlus getLeftBottom(Context context, ViewGroup.LayoutParams defP) {
        check(context);
        return new FABPlus(context, SPACING, 0, 0, SPACING, defP, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM);
    }


    @Override
    public void show() {
        // Repeated calls do nothing while already expanded. showed becomes true even when there
        // are no children to animate.
        if (!showed) {
            if (son != null && son.size() != 0) {
                startAnimation(getFABRotateToAnimation(mRotationDegress));
                // One AnimationSet is started on every child, so all of them grow in together.
                AnimationSet animSet = getFABShowAnimation();

                for (FABPlus temp : son) {
                    temp.setVisibility(VISIBLE);
                    temp.startAnimation(animSet);
                }

            }
            showed = true;
        }
    }

    @Override
    public void hide() {
        // Does nothing unless the button is expanded and has children.
        if (showed && son != null && son.size() != 0) {
            startAnimation(getFABRotateBackAnimation(mRotationDegress));
            AnimationSet animSet = getFABHideAnimation();
            // The hide animation does not fill after, so the children would reappear when it ends;
            // the listener sets them GONE at that point instead.
            animSet.setAnimationListener(new HideSonsAnimationListener());
            for (FABPlus temp : son) {
                // An expanded child collapses its own children first, so hiding works down the
                // whole tree.
                if (temp.showed) temp.hide();
                temp.startAnimation(animSet);
            }
            showed = false;
        }
    }

    public void addTo(ViewGroup mViewGroup) {
        mViewGroup.addView(this, getParams());
    }


    /**
     * 显示动画时长
     */

    public static int duration = 300;

    /**
     * Writes the static duration, so it changes the animation length for every button, not only
     * this one.
     */
    public void setDuration(int duration) {
        FABPlus.duration = duration;
    }

    /**
     * 动画
     */

    public static AnimationSet getFABShowAnimation() {
        // Fill-after keeps the children at full size and opacity after the overshoot ends.
        AnimationSet animSet = new AnimationSet(true);
        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        alphaAnim.setDuration(duration);
        alphaAnim.setInterpolator(new OvershootInterpolator());
        alphaAnim.setFillAfter(true);
        animSet.addAnimation(alphaAnim);
        ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleAnim.setDuration(duration);
        scaleAnim.setInterpolator(new OvershootInterpolator());
        scaleAnim.setFillAfter(true);
        animSet.addAnimation(scaleAnim);
        animSet.setDuration(duration);
        animSet.setFillAfter(true);
        animSet.setInterpolator(new OvershootInterpolator());
        return animSet;
    }

    public static AnimationSet getFABHideAnimation() {
        AnimationSet animSet = new AnimationSet(true);
        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(duration);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.setFillAfter(false);
        animSet.addAnimation(alphaAnim);
        ScaleAnimation scaleAnim = new ScaleAnimation(1, 0, 1, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleAnim.setDuration(duration);
        scaleAnim.setInterpolator(new DecelerateInterpolator());
        scaleAnim.setFillAfter(false);
        animSet.addAnimation(scaleAnim);
        animSet.setDuration(duration);
        animSet.setFillAfter(false);
        animSet.setInterpolator(new DecelerateInterpolator());

        return animSet;
    }

    /**
     * Returns an {@link RotateAnimation} for the 'plus' {@link FloatingActionButton} which rotates the icon by the given degrees.
     *
     * @return an {@link RotateAnimation} for the 'plus' {@link FloatingActionButton} which rotates the icon by the given degrees
     */
    public static RotateAnimation getFABRotateToAnimation(float degrees) {
        // Fill-after keeps the icon at the final angle until getFABRotateBackAnimation() turns it
        // back.
        RotateAnimation rotateAnim = new RotateAnimation(0, degrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnim.setDuration(duration);
        rotateAnim.setFillAfter(true);
        rotateAnim.setInterpolator(new LinearInterpolator());

        return rotateAnim;
    }

    /**
     * Returns an {@link RotateAnimation} for the 'plus' {@link FloatingActionButton} which rotates back the icon to original state.
     *
     * @return an {@link RotateAnimation} which rotates back the icon to original state
     */
    public static RotateAnimation getFABRotateBackAnimation(float degrees) {
        RotateAnimation rotateAnim = new RotateAnimation(degrees, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnim.setDuration(duration);
        rotateAnim.setFillAfter(true);
        rotateAnim.setInterpolator(new LinearInterpolator());
        return rotateAnim;
    }

    class HideSonsAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // Reads the outer button's children when the animation ends, so children added or
            // removed meanwhile are affected too.
            for (FABPlus temp : son) {
                temp.setVisibility(GONE);

            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    class ToggleClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Each click flips between the two states based on showed.
            if (showed) hide();
            else show();

        }
    }


}
