/*
 * Drives Pacman's animators on Robolectric's main looper and records what each frame draws through
 * an overriding Canvas. It checks the opening frame, movement after time passes, and the reset
 * pose after END that no longer moves. It also checks that START replays from the opening frame
 * and that CANCEL freezes the current frame.
 */
package com.evtetia.lensfly.ui.pulltorefresh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.os.Looper;
import android.view.View;
import com.evtetia.lensfly.ui.pulltorefresh.ProgressViewController.AnimStatus;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class PacmanTest {
    /** Records: upper rotation, arc start, sweep, right; lower rotation, ...; dot x, y, radius, alpha. */
    private static List<Float> frame(Pacman p) {
        List<Float> v = new ArrayList<>();
        p.draw(new Canvas() {
            public void rotate(float d) { v.add(d); }
            public void drawArc(RectF o, float a, float s, boolean c, Paint q) { v.addAll(List.of(a, s, o.right)); }
            public void drawCircle(float x, float y, float r, Paint q) { v.addAll(List.of(x, y, r, (float) q.getAlpha())); }
        }, new Paint());
        return v;
    }

    private static List<Float> advance(Pacman p) {
        // Twenty 16 ms steps advance the main-looper clock by 320 ms, running the animator frames
        // due in that time.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return frame(p);
    }

    @Test
    public void animatorsRunStopAndRestart() {
        View view = new View(RuntimeEnvironment.getApplication());
        // The 110 px square sets the sizes: the dot's y and its end x are half of 110, which is
        // 55.
        view.layout(0, 0, 110, 110);
        Pacman p = new Pacman();
        p.setTargetView(view);
        // Every status is applied before initAnimators, so applyStatus must tolerate animators
        // that do not exist yet.
        for (AnimStatus s : AnimStatus.values()) p.applyStatus(s); // no animators yet: no-op

        // Arc right edge is half the width over 1.7: 55 / 1.7 ≈ 32.35.
        float r = 55 / 1.7f;
        List<Float> first = List.of(0f, 0f, 270f, r, 0f, 90f, 270f, r, 100f, 55f, 10f, 255f);
        ShadowChoreographer.setPaused(true); // frames run only as the clock advances
        p.initAnimators();
        assertEquals(first, frame(p));
        List<Float> mid = advance(p);
        // Index 0 is the upper rotation, index 4 the lower one, index 8 the dot's x, between the
        // end value 55 and the start value 100, and index 11 is the alpha, below 255.
        assertTrue(mid.get(0) > 0 && mid.get(4) < 0 && mid.get(8) < 100 && mid.get(8) > 55 && mid.get(11) < 255);

        p.applyStatus(AnimStatus.END);
        // After END the dot sits at the centre (55, 55) with alpha 122 and the jaws are back at
        // their opening angles.
        List<Float> end = List.of(0f, 0f, 270f, r, 0f, 90f, 270f, r, 55f, 55f, 10f, 122f);
        assertEquals(end, frame(p));
        // Advancing the clock leaves the END frame unchanged, so END stops the animators as well
        // as resetting them.
        assertEquals(end, advance(p));

        p.applyStatus(AnimStatus.START);
        assertEquals(first, frame(p));
        List<Float> running = advance(p);
        assertNotEquals(first, running);

        p.applyStatus(AnimStatus.CANCEL);
        // CANCEL stops in place, with no reset, so the frame stays where the run had reached.
        assertEquals(running, frame(p));
        assertEquals(running, advance(p));
    }
}
