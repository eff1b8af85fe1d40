/*
 * Feeds ZoomableImageView made-up two-finger pinches and checks that its scale is held between 1
 * and 4. pinch sends one whole gesture: first finger down, second finger down, ten moves, second
 * finger up, first finger up. event builds each MotionEvent with the fingers placed evenly on
 * either side of x=500 at y=300, so their distance equals the span given.
 */
package com.alverio.metro.timings;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoomableImageViewTest {

    /** Two fingers on a horizontal line around x=500, spread from span `from` to span `to`. */
    public static void pinch(View view, float from, float to) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, from));
        // Puts pointer index 1 into the action's index bits, so the event reads as the second
        // finger joining.
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
        for (int step = 1; step <= 10; step++) {
            // The span moves a tenth of the way on each step; from 100 to 900, step 5 gives 100 +
            // 800 * 5 / 10 = 500.
            view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 2, from + (to - from) * step / 10));
        }
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 1, to));
    }

    private static MotionEvent event(long down, int action, int pointers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits half the span left of 500 and pointer 1 half the span right, so span
            // 100 gives x = 450 and 550.
            coords[i].x = 500 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 300;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomStaysBetweenFittedAndFourTimes() {
        ZoomableImageView view = new ZoomableImageView(RuntimeEnvironment.getApplication(), null);

        // Spreading from 100 to 900 is a ninefold span, yet the scale must stop at exactly 4.
        pinch(view, 100, 900);
        assertEquals(4f, view.getScale(), 0f);

        // Pinching back by a ninth would take 4 to about 0.44, so the scale must stop at 1.
        pinch(view, 900, 100);
        assertEquals(1f, view.getScale(), 0f);
    }
}
