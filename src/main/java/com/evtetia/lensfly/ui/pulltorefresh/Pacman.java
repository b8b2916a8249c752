/*
 * Draws a pacman-style loading indicator. Two 270-degree pie arcs, rotated in opposite directions,
 * open and close a mouth at the view's centre while a dot slides from the right edge toward the
 * centre and fades. createAnimators starts four repeating 650 ms ValueAnimators whose listeners
 * write the shared angle, alpha and position fields and request a redraw. draw then paints from
 * those fields.
 */
package com.evtetia.lensfly.ui.pulltorefresh;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class Pacman extends ProgressViewController {

    private float upperMouthAngle;
    private float lowerMouthAngle;
    private int alpha;
    private float circleX;

    private void drawPacman(Canvas canvas, Paint progressPaint) {
        float cx = getViewWidth() / 2;
        float cy = getViewHeight() / 2;
        //top
        canvas.save();
        canvas.translate(cx, cy);// 平移画布至view中心，也即画布旋转的中心
        canvas.rotate(upperMouthAngle);// 旋转画布
        // Reset to opaque because drawDot leaves the shared paint at the dot's fading alpha from
        // the previous frame.
        progressPaint.setAlpha(0xFF);
        // At angle 0 this arc (0..270) and the lower one (90..360) overlap into a full disc. At 45
        // and -45 both cover only 45..315, leaving a 90-degree mouth facing right. The rectangle
        // is the centre over 1.7, so a 100x100 view spans -29.4..29.4 around the origin.
        canvas.drawArc(new RectF(-cx / 1.7f, -cy / 1.7f, cx / 1.7f, cy / 1.7f), 0, 270, true, progressPaint);
        canvas.restore();

        //bottom
        canvas.save();
        canvas.translate(cx, cy);// 平移画布至view中心，也即画布旋转的中心
        canvas.rotate(lowerMouthAngle);// 旋转画布
        progressPaint.setAlpha(0xFF);
        canvas.drawArc(new RectF(-cx / 1.7f, -cy / 1.7f, cx / 1.7f, cy / 1.7f), 90, 270, true, progressPaint);
        canvas.restore();
    }

    private void drawDot(Canvas canvas, Paint progressPaint) {
        // Integer division before the float conversion, so a 110 px wide view gives radius 10 and
        // a 100 px view gives 9.
        float radius = getViewWidth() / 11;
        progressPaint.setAlpha(alpha);
        canvas.drawCircle(circleX, getViewHeight() / 2, radius, progressPaint);
    }

    @Override
    public List<Animator> createAnimators() {
        List<Animator> animators = new ArrayList<>();
        float radius = getViewWidth() / 11;

        // The dot starts one radius in from the right edge and ends at the centre inside the
        // mouth; width 110 runs it from 100 to 55. Sizes are read now, so an unmeasured view gives
        // 0 to 0.
        ValueAnimator translationAnim = ValueAnimator.ofFloat(getViewWidth() - radius, getViewWidth() / 2);
        translationAnim.setDuration(650);
        translationAnim.setInterpolator(new LinearInterpolator());
        translationAnim.setRepeatCount(ValueAnimator.INFINITE);
        translationAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                circleX = (float) animation.getAnimatedValue();
                invalidateView();
            }
        });
        // Each animator starts as soon as it is built, so initAnimators already starts the
        // animation and a later applyStatus(START) skips them.
        translationAnim.start();

        // Fades from 255 to 122 and, with no repeat mode set, jumps back to 255 at each repeat.
        ValueAnimator circleAlphaAnim = ValueAnimator.ofInt(0xFF, 0x7A);
        circleAlphaAnim.setDuration(650);
        circleAlphaAnim.setRepeatCount(ValueAnimator.INFINITE);
        circleAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                alpha = (int) animation.getAnimatedValue();
                invalidateView();
            }
        });
        circleAlphaAnim.start();

        // Keyframes 0, 45, 0 open and close the mouth within one cycle, so repeats join without a
        // jump.
        ValueAnimator upperMouthAnim = ValueAnimator.ofFloat(0, 45, 0);
        upperMouthAnim.setDuration(650);
        upperMouthAnim.setRepeatCount(ValueAnimator.INFINITE);
        upperMouthAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                upperMouthAngle = (float) animation.getAnimatedValue();
                invalidateView();
            }
        });
        upperMouthAnim.start();

        // Mirror of the upper angle, rotating the canvas the other way so both arcs part
        // symmetrically.
        ValueAnimator lowerMouthAnim = ValueAnimator.ofFloat(0, -45, 0);
        lowerMouthAnim.setDuration(650);
        lowerMouthAnim.setRepeatCount(ValueAnimator.INFINITE);
        lowerMouthAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lowerMouthAngle = (float) animation.getAnimatedValue();
                invalidateView();
            }
        });
        lowerMouthAnim.start();

        animators.add(translationAnim);
        animators.add(circleAlphaAnim);
        animators.add(upperMouthAnim);
        animators.add(lowerMouthAnim);

        return animators;
    }

    @Override
    public void draw(Canvas canvas, Paint progressPaint) {
        // The dot is drawn last so it sits over the mouth.
        drawPacman(canvas, progressPaint);
        drawDot(canvas, progressPaint);
    }
}
