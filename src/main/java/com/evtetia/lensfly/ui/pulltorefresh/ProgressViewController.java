/*
 * Base for animated progress drawings tied to one View: subclasses build animators and paint from
 * the state those animators update. This class keeps the animators and routes size queries and
 * redraw requests to the view. setTargetView must come before initAnimators or any size or redraw
 * call, since those read the view without a null check.
 */
package com.evtetia.lensfly.ui.pulltorefresh;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

public abstract class ProgressViewController {
    private View targetView;
    private List<Animator> animators;

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    /**
     * Does nothing before initAnimators. It only changes animators whose running state differs
     * from the request, so a repeated status leaves them as they are.
     */
    public void applyStatus(AnimStatus status) {
        if (animators != null) {
            int n = animators.size();
            for (int i = 0; i < n; i++) {
                Animator animator = animators.get(i);
                boolean isRunning = animator.isRunning();
                switch (status) {
                    case START:
                        if (!isRunning) {
                            animator.start();
                        }
                        break;
                    case END:
                        if (isRunning) {
                            animator.end();
                        }
                        break;
                    case CANCEL:
                        if (isRunning) {
                            animator.cancel();
                        }
                        break;
                }
            }
        }
    }

    public int getViewWidth() {
        return targetView.getWidth();
    }

    public int getViewHeight() {
        return targetView.getHeight();
    }

    public abstract void draw(Canvas canvas, Paint progressPaint);

    /**
     * 跟targetView关联在一块的
     */
    public void invalidateView() {
        // postInvalidate lets animator callbacks request a redraw from any thread.
        targetView.postInvalidate();
    }

    public abstract List<Animator> createAnimators();

    public enum AnimStatus {
        START, END, CANCEL
    }
    
    public void initAnimators() {
        // Replaces any earlier list without ending its animators, so end or cancel those first
        // through applyStatus.
        animators = createAnimators();
    }
}
