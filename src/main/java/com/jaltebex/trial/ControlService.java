package com.jaltebex.trial;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONObject;

/**
 * Performs the viewer's input (android-touch-v1) on this phone: taps, one continued stroke for a
 * held touch, swipes for the wheel, text into the focused field and the global keys.
 */
public final class ControlService extends AccessibilityService {
    /** Each piece of a gesture takes this long. */
    private static final long STEP = 50;
    static ControlService connected;
    private GestureDescription.StrokeDescription stroke;
    private float heldX, heldY;

    @Override
    protected void onServiceConnected() {
        connected = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (connected == this) connected = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    /** Performs one input message; returns why it could not, or null. */
    String perform(JSONObject input) {
        Point size = new Point();
        getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        // x and y run from 0 to 1 across the real screen.
        float x = onScreen((float) input.optDouble("x", 0) * size.x, size.x);
        float y = onScreen((float) input.optDouble("y", 0) * size.y, size.y);
        switch (input.optString("action")) {
            case "click":
                release();
                return gesture(x, y, x, y, STEP, false);
            case "right":
                release();
                return gesture(x, y, x, y, ViewConfiguration.getLongPressTimeout() + 200L, false);
            case "down":
                release();
                return gesture(x, y, x, y, STEP, true);
            case "move":
                // A move while nothing is held does nothing.
                return stroke == null ? null : gesture(heldX, heldY, x, y, STEP, true);
            case "keep":
                return stroke == null ? null : gesture(heldX, heldY, heldX, heldY, STEP, true);
            case "up":
                if (stroke == null) return null;
                return input.has("x") ? gesture(heldX, heldY, x, y, STEP, false) : release();
            case "release":
                return release();
            case "wheel":
                release();
                // The viewer sends dp: dx > 0 for fingers moving left, dy > 0 for moving down.
                float density = getResources().getDisplayMetrics().density;
                return gesture(x, y, onScreen(x - input.optInt("dx") * density, size.x),
                        onScreen(y + input.optInt("dy") * density, size.y), 200, false);
            case "text":
                return type(input.optString("text"));
            case "key":
                return global(GLOBAL_ACTION_BACK);
            case "nav":
                switch (input.optString("key")) {
                    case "back": return global(GLOBAL_ACTION_BACK);
                    case "home": return global(GLOBAL_ACTION_HOME);
                    case "recents": return global(GLOBAL_ACTION_RECENTS);
                    default: return "本机无法执行这个操作";
                }
            default:
                return null;
        }
    }

    /** Keeps a coordinate on the screen, whose side is this long. */
    private static float onScreen(float value, int side) {
        return Math.max(0, Math.min(side - 1, value));
    }

    /** Lets a held touch go where it is. */
    String release() {
        return stroke == null ? null : gesture(heldX, heldY, heldX, heldY, STEP, false);
    }

    private String gesture(float fromX, float fromY, float toX, float toY, long duration,
            boolean willContinue) {
        Path path = new Path();
        path.moveTo(fromX, fromY);
        path.lineTo(toX, toY);
        GestureDescription.StrokeDescription next = stroke == null
                ? new GestureDescription.StrokeDescription(path, 0, duration, willContinue)
                : stroke.continueStroke(path, 0, duration, willContinue);
        stroke = willContinue ? next : null;
        heldX = toX;
        heldY = toY;
        return dispatchGesture(new GestureDescription.Builder().addStroke(next).build(), null, null)
                ? null : "本机无法执行这个操作";
    }

    private String global(int action) {
        return performGlobalAction(action) ? null : "本机无法执行这个操作";
    }

    private String type(String text) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo field = root == null ? null
                : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (field == null || !field.isEditable()) return "本机没有可输入的文字框";
        CharSequence old = field.getText() == null || field.isShowingHintText() ? ""
                : field.getText();
        int start = field.getTextSelectionStart(), end = field.getTextSelectionEnd();
        if (start < 0 || end < start || end > old.length()) start = end = old.length();
        Bundle arguments = new Bundle();
        // The text replaces the selection, or goes in at the cursor.
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                old.subSequence(0, start) + text + old.subSequence(end, old.length()));
        return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
                ? null : "本机无法输入文字";
    }
}
