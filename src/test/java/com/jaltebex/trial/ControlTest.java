package com.jaltebex.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityService;

/** The viewer's input crossing the relay to the host service and performed by ControlService. */
public class ControlTest extends Harness {
    private ControlService control;
    private Viewer viewer;

    private void connect() throws Exception {
        control = startControl();
        HostService host = startHost();
        host.frame(drawn(300, 200, Color.RED));
        viewer = new Viewer(password());
        waitFor("a frame", () -> !viewer.frames.isEmpty());
        assertTrue(viewer.link.controllable());
    }

    private List<ShadowAccessibilityService.GestureDispatch> gestures(int count) {
        waitFor(count + " gestures", () -> shadowOf(control).getGesturesDispatched().size() >= count);
        return shadowOf(control).getGesturesDispatched();
    }

    private static Point screen() {
        Point size = new Point();
        RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        return size;
    }

    private static RectF bounds(GestureDescription.StrokeDescription stroke) {
        RectF bounds = new RectF();
        stroke.getPath().computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void aClickIsATapAtTheMatchingScreenPoint() throws Exception {
        connect();
        assertTrue(viewer.link.input("click", 0.5, 0.25, 0, 0, ""));
        GestureDescription.StrokeDescription tap = gestures(1).get(0).description().getStroke(0);
        Point size = screen();
        assertEquals(new RectF(size.x * 0.5f, size.y * 0.25f, size.x * 0.5f, size.y * 0.25f),
                bounds(tap));
        assertFalse(tap.willContinue());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void aTwoFingerScrollSwipesWithTheFingersInPixels() throws Exception {
        connect();
        assertTrue(viewer.link.input("wheel", 0.5, 0.5, 30, -20, ""));
        GestureDescription.StrokeDescription swipe = gestures(1).get(0).description().getStroke(0);
        Point size = screen();
        float[] points = swipe.getPath().approximate(1f), centre = {size.x * 0.5f, size.y * 0.5f};
        // hdpi: 1.5 pixels a dp. approximate() gives (fraction, x, y) triples, start first, end last.
        assertEquals(centre[0], points[1], 0.01f);
        assertEquals(centre[1], points[2], 0.01f);
        assertEquals(centre[0] - 30 * 1.5f, points[points.length - 2], 0.01f);
        assertEquals(centre[1] - 20 * 1.5f, points[points.length - 1], 0.01f);
    }

    @Test
    public void aDragIsOneContinuedStroke() throws Exception {
        connect();
        // A move with nothing held does nothing.
        viewer.link.input("move", 0.1, 0.1, 0, 0, "");
        viewer.link.input("down", 0.2, 0.2, 0, 0, "");
        viewer.link.input("move", 0.6, 0.2, 0, 0, "");
        viewer.link.input("up", Double.NaN, Double.NaN, 0, 0, "");
        List<ShadowAccessibilityService.GestureDispatch> sent = gestures(3);
        GestureDescription.StrokeDescription down = sent.get(0).description().getStroke(0);
        GestureDescription.StrokeDescription move = sent.get(1).description().getStroke(0);
        GestureDescription.StrokeDescription up = sent.get(2).description().getStroke(0);
        assertTrue(down.willContinue());
        assertTrue(move.willContinue());
        assertFalse(up.willContinue());
        assertEquals(down.getId(), move.getContinuedStrokeId());
        assertEquals(move.getId(), up.getContinuedStrokeId());
        assertEquals(bounds(down).left * 3, bounds(move).right, 1f);
        assertEquals(3, sent.size());
    }
}
