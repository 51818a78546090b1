/*
 * Renders a remote screen bitmap that is fitted to the view and can be zoomed and panned, and
 * turns local touch gestures into input sent through a RemoteLink session as coordinates
 * normalized to 0..1. One finger can tap (a click, or a right click after a long press), hover
 * (move the pointer), or drag (down, moves, up). Two fingers either scroll, sending batched wheel
 * deltas at an anchor point, or pinch to zoom the local view. A phase field drives a state machine
 * from ACTION_DOWN through moveGesture to finishGesture. Main-thread Handler runnables throttle
 * moves, batch wheel deltas, arm the long press, redraw when the pointer ring expires and send
 * periodic keep messages while a button is held. display supplies frames and recycles the bitmap
 * it replaces.
 */
package com.jaltebex.trial;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Draws the remote screen and translates local touch into normalized remote coordinates. */
final class RemoteCanvas extends View {
    /**
     * Age limit in ms, measured against uptime: input at least this old aborts the gesture or is
     * dropped, so late events are not replayed.
     */
    private static final long INPUT_MAX_AGE = 120;
    /**
     * Minimum gap in ms between sent moves; moves that arrive inside this window are merged into
     * the latest point.
     */
    private static final long MOVE_INTERVAL = 24;
    /**
     * Delay in ms before queued wheel deltas are flushed in one message.
     */
    private static final long WHEEL_INTERVAL = 16;
    private static final long PULSE_DURATION = 180;
    /**
     * Phases: SINGLE is one finger not yet classified, HOVER moves the pointer with no button,
     * PAIR is two fingers not yet classified, DRAG holds a button, BLOCKED ignores everything
     * until the next down, and MAP pans through the minimap.
     */
    private static final int IDLE = 0, SINGLE = 1, HOVER = 2, PAIR = 3, SCROLL = 4,
            PINCH = 5, DRAG = 6, BLOCKED = 7, MAP = 8;
    /**
     * Every runnable runs on the main looper, the same thread as touch handling, so they share
     * these fields without locking.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Minimap rectangle in view pixels; it is empty when the minimap is hidden and is recomputed
     * by updateMap.
     */
    private final RectF map = new RectF();
    private final float density;
    private final float touchSlop, scrollSlop, pinchSlop, doubleTapSlop;
    private final int holdTimeout, doubleTapTimeout;
    private RemoteLink session;
    private Bitmap image;
    /**
     * centerX/centerY is the image pixel shown at the view centre, and zoom multiplies the fit
     * scale; pinching keeps zoom between 1 and 5.
     */
    private float centerX, centerY, zoom = 1f;
    /**
     * Last indicated pointer in normalized coordinates; -1 means no pointer has been shown yet.
     */
    private float pointerX = -1, pointerY = -1;
    private long pointerUntil;
    private long pulseAt;
    private boolean animatePulse;
    /**
     * Pointer ids are -1 when unset; axis is 0 while undecided, 1 for horizontal and 2 for
     * vertical; direction is the sign of the last wheel delta.
     */
    private int phase, firstId = -1, secondId = -1, axis, direction;
    /**
     * The pair fields are captured when the second finger lands, pinchX/pinchY is the image pixel
     * under that midpoint, and lastX/lastY is the previous midpoint.
     */
    private float startX, startY, lastX, lastY, pinchX, pinchY, pairX, pairY,
            pairSpan, pairZoom, filteredSpeed;
    private long downAt, queuedAt, lastPairAt, pairMotionAt;
    private PointF downPoint, anchor, lastTapPoint, pendingPointer;
    private float lastTapX, lastTapY;
    private long lastTapAt, pointerAt;
    private boolean holdReady, held, moveScheduled, wheelScheduled;
    /**
     * Wheel amounts not yet sent; fractional remainders carry over to the next flush.
     */
    private double pendingX, pendingY;
    private float firstX, firstY, secondX, secondY;

    RemoteCanvas(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Example: density 2 and a system slop of 16 px give touchSlop 16, scrollSlop max(8, 10.4)
        // = 10.4 and pinchSlop max(20, 22.4) = 22.4.
        touchSlop = Math.max(6 * density, configuration.getScaledTouchSlop());
        scrollSlop = Math.max(4 * density, touchSlop * 0.65f);
        pinchSlop = Math.max(10 * density, touchSlop * 1.4f);
        // Keep the double-tap distance tight so two separate taps are not merged.
        doubleTapSlop = Math.min(configuration.getScaledDoubleTapSlop(), Math.min(5 * density, touchSlop * 0.5f));
        holdTimeout = ViewConfiguration.getLongPressTimeout();
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        setBackgroundColor(Color.rgb(23, 25, 28));
        setFocusable(true);
        setContentDescription("远程桌面");
    }

    /**
     * Input is only produced while a session is bound and reports itself controllable.
     */
    private boolean controllable() {
        return session != null && session.controllable();
    }

    /**
     * Resets any gesture, then starts the keep loop, which reposts itself every 500 ms until
     * session becomes null.
     */
    void bind(RemoteLink sink) {
        cancel();
        session = sink;
        timer.post(keep);
    }

    /**
     * On the first frame or a size change, the gesture is cancelled and the view is recentred at
     * zoom 1, because old coordinates no longer match; a same-size frame keeps the current pan and
     * zoom.
     */
    void display(Bitmap next) {
        Bitmap previous = image;
        if (previous == null || previous.getWidth() != next.getWidth() ||
                previous.getHeight() != next.getHeight()) {
            cancel();
            centerX = next.getWidth() / 2f;
            centerY = next.getHeight() / 2f;
            zoom = 1f;
        }
        image = next;
        clampCenter();
        postInvalidateOnAnimation();
        // The replaced bitmap is recycled after the swap, so callers must not use it again.
        if (previous != null) previous.recycle();
    }

    void fit() {
        cancel();
        zoom = 1f;
        if (image != null) {
            centerX = image.getWidth() / 2f;
            centerY = image.getHeight() / 2f;
        }
        clampCenter();
        postInvalidateOnAnimation();
    }

    /**
     * Stops the timers, including the keep loop, and releases the bitmap; nothing is drawn until
     * display supplies a new frame.
     */
    void dispose() {
        cancel();
        timer.removeCallbacks(fade);
        timer.removeCallbacks(keep);
        session = null;
        if (image != null) {
            image.recycle();
            image = null;
        }
    }

    /**
     * Fit-inside scale times zoom. Example: a 1080x1920 view with a 1920x1080 image gives
     * min(0.5625, 1.78) = 0.5625, and zoom 2 makes it 1.125.
     */
    private float scale() {
        return image == null ? 1f : Math.min((float) getWidth() / image.getWidth(),
                (float) getHeight() / image.getHeight()) * zoom;
    }

    /**
     * View position of the image origin, chosen so that the pixel at centerX/centerY lands on the
     * view centre.
     */
    private float left() { return getWidth() / 2f - centerX * scale(); }
    private float top() { return getHeight() / 2f - centerY * scale(); }

    /**
     * Keeps the visible window inside the image, and centres an axis that already shows the whole
     * image. Example: image width 1920, scale 1.125, view width 1080 give halfWidth 480, so
     * centerX is held within 480..1440.
     */
    private void clampCenter() {
        // Skipped before layout or before the first frame, when the dimensions would divide by
        // zero.
        if (image == null || getWidth() == 0 || getHeight() == 0 || scale() <= 0f) return;
        float halfWidth = getWidth() / (2f * scale());
        float halfHeight = getHeight() / (2f * scale());
        centerX = halfWidth >= image.getWidth() / 2f ? image.getWidth() / 2f :
                Math.max(halfWidth, Math.min(image.getWidth() - halfWidth, centerX));
        centerY = halfHeight >= image.getHeight() / 2f ? image.getHeight() / 2f :
                Math.max(halfHeight, Math.min(image.getHeight() - halfHeight, centerY));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The screen-to-remote mapping changes with the size, so an active gesture is cancelled.
        cancel();
        clampCenter();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancel();
        timer.removeCallbacks(fade);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) return;
        float drawScale = scale(), drawLeft = left(), drawTop = top();
        long now = SystemClock.uptimeMillis();
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(image, null, new RectF(drawLeft, drawTop,
                drawLeft + image.getWidth() * drawScale,
                drawTop + image.getHeight() * drawScale), paint);
        // The ring shows while a recent indication lasts or during phases that drive the remote
        // pointer; pinch and minimap panning hide it.
        if (pointerX >= 0 && phase != PINCH && phase != MAP &&
                (now < pointerUntil || phase == SINGLE || phase == HOVER ||
                phase == DRAG || phase == SCROLL)) {
            float markerX = drawLeft + pointerX * image.getWidth() * drawScale;
            float markerY = drawTop + pointerY * image.getHeight() * drawScale;
            // The larger ring means the long press is armed and release will send a right click.
            ring(canvas, markerX, markerY, (holdReady ? 9 : 6) * density, 220);
            // After a click a ring expands and fades; with animators disabled it stays a fixed
            // ring, and the fade runnable redraws it away once PULSE_DURATION has passed.
            if (pulseAt != 0 && now - pulseAt < PULSE_DURATION) {
                float amount = (now - pulseAt) / (float) PULSE_DURATION;
                float radius = animatePulse ? (8 + 12 * amount) : 10;
                ring(canvas, markerX, markerY, radius * density,
                        animatePulse ? (int) ((1f - amount) * 180) : 180);
                if (animatePulse) postInvalidateOnAnimation();
            }
        }
        updateMap();
        if (!map.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(210);
            canvas.drawBitmap(image, null, map, paint);
            paint.setAlpha(255);
            paint.setColor(0xffbd5862);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            // Fraction of the image visible on each axis, capped at 1; at zoom 2 from the fit
            // scale this is 0.5.
            float visibleWidth = Math.min(1f, getWidth() / (image.getWidth() * drawScale));
            float visibleHeight = Math.min(1f, getHeight() / (image.getHeight() * drawScale));
            // The indicator rectangle is centred on centerX/centerY, mapped into minimap
            // coordinates.
            float indicatorX = map.left + centerX / image.getWidth() * map.width();
            float indicatorY = map.top + centerY / image.getHeight() * map.height();
            canvas.drawRect(indicatorX - map.width() * visibleWidth / 2f,
                    indicatorY - map.height() * visibleHeight / 2f,
                    indicatorX + map.width() * visibleWidth / 2f,
                    indicatorY + map.height() * visibleHeight / 2f, paint);
        }
        // Leaves the paint at full alpha and fill style for the next draw.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * A wide white stroke under a narrower coloured one keeps the ring visible on both light and
     * dark content.
     */
    private void ring(Canvas canvas, float x, float y, float radius, int alpha) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(3.7f * density);
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(0xff9d2933);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(1.6f * density);
        canvas.drawCircle(x, y, radius, paint);
        paint.setAlpha(255);
    }

    /**
     * The minimap shows only above zoom 1.05. Its width is 112 dp or 28% of the view, whichever is
     * smaller, and its height follows the aspect ratio; a height above 110 dp is capped and the
     * width rescaled. It sits 12 dp from the bottom-right corner.
     */
    private void updateMap() {
        map.setEmpty();
        if (image == null || zoom <= 1.05f) return;
        float width = Math.min(112f * density, getWidth() * 0.28f);
        float height = image.getHeight() * width / image.getWidth();
        if (height > 110f * density) {
            height = 110f * density;
            width = image.getWidth() * height / image.getHeight();
        }
        map.set(getWidth() - width - 12f * density, getHeight() - height - 12f * density,
                getWidth() - 12f * density, getHeight() - 12f * density);
    }

    /**
     * Inverse of the draw mapping. Example: view width 1080, image width 1920, scale 0.5625 and
     * centerX 960 give left 0, so screenX 540 maps to 0.5. Without clamp, points off the image
     * return null.
     */
    private PointF remote(float screenX, float screenY, boolean clamp) {
        if (image == null || scale() <= 0) return null;
        float x = (screenX - left()) / (scale() * image.getWidth());
        float y = (screenY - top()) / (scale() * image.getHeight());
        if (!clamp && (x < 0 || x > 1 || y < 0 || y > 1)) return null;
        return new PointF(Math.max(0, Math.min(1, x)), Math.max(0, Math.min(1, y)));
    }

    /**
     * Fails with no session, or with a null point unless the kind is release or up, which send NaN
     * coordinates; otherwise it returns the session's result.
     */
    private boolean emit(String kind, PointF point) {
        if (session == null || (point == null && !kind.equals("release") && !kind.equals("up")))
            return false;
        return session.input(kind, point == null ? Double.NaN : point.x,
                point == null ? Double.NaN : point.y, 0, 0, "");
    }

    /**
     * Shows the ring for 600 ms; fade runs at 650 ms so a redraw happens after expiry even if
     * nothing else invalidates.
     */
    private void indicate(PointF point) {
        if (point == null) return;
        pointerX = point.x;
        pointerY = point.y;
        pointerUntil = SystemClock.uptimeMillis() + 600;
        timer.removeCallbacks(fade);
        timer.postDelayed(fade, 650);
        postInvalidateOnAnimation();
    }

    /**
     * Updates the ring at once, then throttles: if less than MOVE_INTERVAL has passed and force is
     * off, only the newest point is kept and one delayed send is scheduled, still returning true.
     * Example: last send 10 ms ago gives a 14 ms wait.
     */
    private boolean sendMove(PointF point, boolean force) {
        if (point == null) return false;
        indicate(point);
        pendingPointer = point;
        long wait = MOVE_INTERVAL - (SystemClock.uptimeMillis() - pointerAt);
        if (!force && wait > 0) {
            if (!moveScheduled) {
                moveScheduled = true;
                timer.postDelayed(move, wait);
            }
            return true;
        }
        // Sending now, so any scheduled send is dropped to avoid sending the same point twice.
        timer.removeCallbacks(move);
        moveScheduled = false;
        pendingPointer = null;
        pointerAt = SystemClock.uptimeMillis();
        return emit("move", point);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every branch consumes the event so the view keeps receiving the rest of the stream.
        int action = event.getActionMasked();
        long moment = event.getEventTime();
        if (action == MotionEvent.ACTION_DOWN) {
            // Clears the gesture but keeps the last tap so double taps can still be detected.
            resetGesture(false);
            pulseAt = 0;
            // A down delivered 200 ms or more after it happened is too stale, so the whole gesture
            // is ignored.
            if (SystemClock.uptimeMillis() - moment >= 200) {
                clearTap();
                phase = BLOCKED;
                return true;
            }
            // Keeps parent views from intercepting the gesture.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            firstId = event.getPointerId(0);
            startX = event.getX();
            startY = event.getY();
            downAt = moment;
            updateMap();
            // A touch that starts on the minimap pans the local view and never reaches the remote.
            if (map.contains(startX, startY)) {
                clearTap();
                phase = MAP;
                panMap(startX, startY);
                return true;
            }
            downPoint = remote(startX, startY, false);
            if (!controllable() || downPoint == null) {
                clearTap();
                phase = BLOCKED;
                return true;
            }
            phase = SINGLE;
            indicate(downPoint);
            // The delay is measured from the event time, so delivery lag counts toward the long
            // press.
            timer.postDelayed(hold, Math.max(0, downAt + holdTimeout -
                    SystemClock.uptimeMillis()));
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
            cancel();
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            beginPair(event);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            moveGesture(event, moment);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            finishGesture(event, moment);
            return true;
        }
        return true;
    }

    /**
     * A pair can start only from one finger that is still SINGLE or HOVER; a third finger, a drag
     * or lost control blocks the gesture. Queued moves are discarded.
     */
    private void beginPair(MotionEvent event) {
        timer.removeCallbacks(hold);
        clearTap();
        if (event.getPointerCount() != 2 || (phase != SINGLE && phase != HOVER) ||
                !controllable()) {
            block();
            return;
        }
        secondId = event.getPointerId(event.getActionIndex());
        int firstIndex = event.findPointerIndex(firstId), index = event.findPointerIndex(secondId);
        if (firstIndex < 0 || index < 0) {
            block();
            return;
        }
        timer.removeCallbacks(move);
        moveScheduled = false;
        pendingPointer = null;
        holdReady = false;
        firstX = event.getX(firstIndex);
        firstY = event.getY(firstIndex);
        secondX = event.getX(index);
        secondY = event.getY(index);
        lastX = pairX = (firstX + secondX) / 2f;
        lastY = pairY = (firstY + secondY) / 2f;
        pairSpan = Math.max(1f, distance(firstX, firstY, secondX, secondY));
        pairZoom = zoom;
        // Image pixel under the starting midpoint; the pinch keeps it under the fingers.
        pinchX = (pairX - left()) / scale();
        pinchY = (pairY - top()) / scale();
        // The wheel anchor is the midpoint if it is on the image, otherwise either finger; if it
        // is null, scrolling cannot start.
        anchor = remote(pairX, pairY, false);
        if (anchor == null) anchor = remote(firstX, firstY, false);
        if (anchor == null) anchor = remote(secondX, secondY, false);
        // pairMotionAt stays 0 until a finger travels more than 1.5 dp; the classification timings
        // are measured from that point.
        pairMotionAt = 0;
        lastPairAt = event.getEventTime();
        axis = 0; direction = 0; filteredSpeed = 0;
        phase = PAIR;
    }

    private void moveGesture(MotionEvent event, long moment) {
        if (phase == IDLE || phase == BLOCKED) return;
        // A late move aborts the gesture instead of acting on old positions.
        if (SystemClock.uptimeMillis() - moment >= INPUT_MAX_AGE) {
            block(); return;
        }
        int primaryIndex = event.findPointerIndex(firstId);
        if (primaryIndex < 0) {
            block(); return;
        }
        float primaryX = event.getX(primaryIndex), primaryY = event.getY(primaryIndex);
        // Minimap panning follows the first finger and needs no remote control.
        if (phase == MAP) {
            panMap(primaryX, primaryY);
            return;
        }
        if (!controllable()) {
            block(); return;
        }
        // The batched history samples are checked too, so a brief trip outside touchSlop that has
        // already returned is not missed.
        if (phase == SINGLE) {
            boolean stationary = distance(startX, startY, primaryX, primaryY) <= touchSlop;
            boolean fastTap = !stationary && moment - downAt < holdTimeout;
            for (int sample = 0; sample < event.getHistorySize(); sample++) {
                if (distance(startX, startY, event.getHistoricalX(primaryIndex, sample),
                        event.getHistoricalY(primaryIndex, sample)) > touchSlop) {
                    stationary = false;
                    if (event.getHistoricalEventTime(sample) - downAt < holdTimeout)
                        fastTap = true;
                }
            }
            if (stationary) return;
            timer.removeCallbacks(hold);
            clearTap();
            // Leaving the slop before the long press arms gives HOVER; after it, the button is
            // pressed at the down point and DRAG begins. Example: holdTimeout 500 ms and leaving
            // at 300 ms gives HOVER, while leaving at 700 ms gives DRAG.
            if (fastTap || (!holdReady && moment - downAt < holdTimeout)) phase = HOVER;
            else {
                held = emit("down", downPoint);
                // If the down is refused, the gesture is blocked; held stays false, so no release
                // is sent.
                if (!held) { block(); return; }
                phase = DRAG;
            }
        }
        if (phase == HOVER || phase == DRAG) {
            // Clamping pins the remote pointer to the image edge when the finger goes past it.
            if (!sendMove(remote(primaryX, primaryY, true), false)) block();
            return;
        }
        // From here the phase is PAIR, SCROLL or PINCH.
        int index = event.findPointerIndex(secondId);
        if (index < 0) {
            block();
            return;
        }
        float pairNowX = (primaryX + event.getX(index)) / 2f;
        float pairNowY = (primaryY + event.getY(index)) / 2f;
        float span = Math.max(1f, distance(primaryX, primaryY,
                event.getX(index), event.getY(index)));
        boolean enteredScroll = false;
        if (phase == PAIR) {
            float firstTravel = (float) Math.hypot(primaryX - firstX, primaryY - firstY);
            float secondTravel = (float) Math.hypot(event.getX(index) - secondX,
                    event.getY(index) - secondY);
            if (pairMotionAt == 0 && Math.max(firstTravel, secondTravel) > density * 1.5f)
                pairMotionAt = moment;
            if (pairMotionAt == 0) return;
            long elapsed = moment - pairMotionAt;
            float translation = distance(pairNowX, pairNowY, pairX, pairY);
            float spanChange = Math.abs(span - pairSpan);
            boolean bothFingersMoved = firstTravel > density * 1.5f &&
                    secondTravel > density * 1.5f;
            // Dot product of the two fingers' displacements since the pair began.
            float fingerSimilarity = (primaryX - firstX) * (event.getX(index) - secondX) +
                    (primaryY - firstY) * (event.getY(index) - secondY);
            // Parallel motion: the angle between the two displacements has a cosine above 0.6
            // (within about 53 degrees), and the shorter travel is at least 28% of the longer.
            boolean twoFingerMove = bothFingersMoved && fingerSimilarity >
                    firstTravel * 0.6f * secondTravel &&
                    Math.min(firstTravel, secondTravel) >
                            Math.max(firstTravel, secondTravel) * 0.28f;
            // Fingers moving in clearly opposite directions.
            boolean converging = bothFingersMoved && fingerSimilarity <
                    -firstTravel * 0.15f * secondTravel;
            // The span must change by more than pinchSlop and the span ratio must leave roughly
            // 0.92..1.08, which is the meaning of |ln| > 0.08.
            boolean zooming = spanChange > pinchSlop &&
                    Math.abs(Math.log(span / pairSpan)) > 0.08;
            // Order of tests: parallel motion scrolls at once; a pinch needs the span change to
            // exceed the translation by 15% when converging, or by 45% after 90 ms; otherwise a
            // scroll starts after 70 ms without zoom or after 110 ms regardless, and until then
            // the gesture waits.
            if (anchor != null && translation > scrollSlop && twoFingerMove) {
                phase = SCROLL;
                // Horizontal only if x motion exceeds 1.3 times y motion. Example: dx 30 and dy 20
                // give 30 > 26, so horizontal.
                axis = Math.abs(pairNowX - pairX) > Math.abs(pairNowY - pairY) * 1.3f ? 1 : 2;
                indicate(anchor);
                enteredScroll = true;
            } else if (zooming && ((converging && spanChange > translation * 1.15f) ||
                    (elapsed >= 90 && spanChange > translation * 1.45f))) {
                phase = PINCH;
            } else if (anchor != null && translation > scrollSlop &&
                    (elapsed >= 70 && !zooming || elapsed >= 110)) {
                phase = SCROLL;
                axis = Math.abs(pairNowX - pairX) > Math.abs(pairNowY - pairY) * 1.3f ? 1 : 2;
                indicate(anchor);
                enteredScroll = true;
            } else {
                return;
            }
        }
        if (phase == PINCH) {
            // Zoom is relative to the zoom at pair start, clamped to 1..5, and the centre is
            // solved so that pinchX stays under the current midpoint. Example: pairZoom 1 and span
            // 200 to 300 give zoom 1.5.
            zoom = Math.max(1f, Math.min(5f, pairZoom * span / pairSpan));
            centerX = pinchX - (pairNowX - getWidth() / 2f) / scale();
            centerY = pinchY - (pairNowY - getHeight() / 2f) / scale();
            clampCenter();
        } else if (phase == SCROLL) {
            float deltaX = axis == 2 ? 0 : pairNowX - lastX;
            float deltaY = axis == 1 ? 0 : pairNowY - lastY;
            // On the first scroll step the delta covers all movement since the pair began, so it
            // is reduced by 60% of scrollSlop to avoid a jump. Example: scrollSlop 10 and movement
            // 20 give factor (20 - 6) / 20 = 0.7.
            if (enteredScroll) {
                float centroidMovement = Math.max(1f, distance(pairNowX, pairNowY, pairX, pairY));
                float factor = Math.max(0, centroidMovement - scrollSlop * 0.6f) / centroidMovement;
                deltaX *= factor;
                deltaY *= factor;
            }
            addWheel(deltaX, deltaY, moment,
                    enteredScroll ? Math.max(8, moment - pairMotionAt) : moment - lastPairAt);
        }
        // The current midpoint becomes the baseline for the next delta.
        lastX = pairNowX; lastY = pairNowY; lastPairAt = moment;
        postInvalidateOnAnimation();
    }

    private void finishGesture(MotionEvent event, long moment) {
        timer.removeCallbacks(hold);
        int index = event.findPointerIndex(firstId);
        // A click needs the phase still SINGLE, the last finger lifting, a fresh event and a
        // release within touchSlop of the start.
        if (phase == SINGLE && event.getActionMasked() == MotionEvent.ACTION_UP && index >= 0 &&
                controllable() && SystemClock.uptimeMillis() - moment < 200 &&
                distance(startX, startY, event.getX(index), event.getY(index)) <= touchSlop) {
            boolean secondary = holdReady || moment - downAt >= holdTimeout;
            // A second tap within the timeout and within doubleTapSlop reuses the first tap's
            // remote point, so both clicks land on the same spot.
            boolean repeated = !secondary && lastTapPoint != null &&
                    moment - lastTapAt <= doubleTapTimeout &&
                    distance(startX, startY, lastTapX, lastTapY) <= doubleTapSlop;
            PointF point = repeated ? lastTapPoint : downPoint;
            if (emit(secondary ? "right" : "click", point)) {
                indicate(point);
                pulseAt = SystemClock.uptimeMillis();
                animatePulse = ValueAnimator.areAnimatorsEnabled();
                timer.postDelayed(fade, PULSE_DURATION + 1);
                performClick();
                // After a right click or a second tap, the tap memory is cleared so a third tap
                // starts a new pair.
                if (secondary || repeated) clearTap();
                else { lastTapAt = moment; lastTapX = startX; lastTapY = startY; lastTapPoint = point; }
            } else clearTap();
        } else if (phase == DRAG) {
            // The final position is sent, forced, before the button goes up, but only if the event
            // is fresh.
            if (index >= 0 && controllable() && SystemClock.uptimeMillis() - moment < INPUT_MAX_AGE) {
                sendMove(remote(event.getX(index), event.getY(index), true), true);
            }
            emit("up", null);
            // Clearing held stops resetGesture from sending a second release.
            held = false;
        } else if (phase == HOVER && index >= 0 && controllable() &&
                SystemClock.uptimeMillis() - moment < INPUT_MAX_AGE) {
            sendMove(remote(event.getX(index), event.getY(index), true), true);
        } else if (phase == SCROLL) flushWheel();
        else if (phase == SINGLE) clearTap();

        // A lifted finger other than the last one blocks the gesture until all fingers are up and
        // a new down arrives.
        boolean block = event.getActionMasked() != MotionEvent.ACTION_UP;
        resetGesture(false);
        phase = block ? BLOCKED : IDLE;
        postInvalidateOnAnimation();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * The touch point's position within the minimap maps proportionally to the image pixel that
     * becomes the centre.
     */
    private void panMap(float x, float y) {
        if (image == null || map.isEmpty()) return;
        centerX = (x - map.left) / map.width() * image.getWidth();
        centerY = (y - map.top) / map.height() * image.getHeight();
        clampCenter();
        postInvalidateOnAnimation();
    }

    /**
     * Converts finger travel to dp, scales it by a gain based on smoothed speed, accumulates it,
     * and lets the wheel runnable flush it after WHEEL_INTERVAL.
     */
    private void addWheel(float deltaX, float deltaY, long moment, long elapsed) {
        if (!controllable() || anchor == null) { block(); return; }
        // Horizontal finger motion is sign-inverted before use; vertical motion keeps its sign.
        float delta = axis == 1 ? -deltaX : deltaY;
        delta /= density;
        // The interval is clamped to 8..80 ms so bursts and pauses do not distort the speed.
        float interval = Math.max(8, Math.min(80, elapsed));
        // After a pause longer than 100 ms, speed tracking starts afresh.
        if (elapsed > 100) filteredSpeed = 0;
        if (delta == 0) {
            // No motion on the chosen axis lets the speed decay by e^(-interval/45).
            filteredSpeed *= (float) Math.exp(-interval / 45f);
            return;
        }
        int directionSign = delta > 0 ? 1 : -1;
        // A direction reversal drops any queued amount and the old speed.
        if (direction != 0 && direction != directionSign) {
            clearWheel();
            filteredSpeed = 0;
        }
        direction = directionSign;
        float instantaneousSpeed = Math.abs(delta) / interval;
        // Exponential smoothing with a 45 ms time constant; a 16 ms interval gives smoothing of
        // about 0.30.
        float smoothing = 1f - (float) Math.exp(-interval / 45f);
        filteredSpeed += (instantaneousSpeed - filteredSpeed) * smoothing;
        // Map the smoothed speed to a wheel gain between 2.6 and 6.0.
        float motion = Math.max(0, Math.min(1, (filteredSpeed - 0.12f) / 1.10f));
        // Smoothstep gain: speeds up to 0.12 dp/ms give 2.6, speeds of 1.22 dp/ms or more give
        // 6.0, and 0.67 gives motion 0.5 and gain 4.3.
        float gain = 2.6f + 3.4f * motion * motion * (3f - 2f * motion);
        long now = SystemClock.uptimeMillis();
        // A queue older than the age limit is discarded rather than sent late.
        if (wheelScheduled && now - queuedAt >= INPUT_MAX_AGE) {
            clearWheel();
        }
        if (now - moment >= INPUT_MAX_AGE) return;
        // The accumulated amount is held within plus or minus 600.
        if (axis == 1) pendingX = Math.max(-600, Math.min(600, pendingX + delta * gain));
        else pendingY = Math.max(-600, Math.min(600, pendingY + delta * gain));
        if (!wheelScheduled) {
            queuedAt = now;
            wheelScheduled = true;
            timer.postDelayed(wheel, WHEEL_INTERVAL);
        }
    }

    /**
     * Sends only the integer part and keeps the fraction. Example: pendingY 7.6 sends 7 and keeps
     * 0.6.
     */
    private void flushWheel() {
        timer.removeCallbacks(wheel);
        wheelScheduled = false;
        // Outside a live scroll, or once the queue is stale, pending amounts are discarded.
        if (phase != SCROLL || !controllable() || anchor == null ||
                SystemClock.uptimeMillis() - queuedAt >= INPUT_MAX_AGE) {
            pendingX = pendingY = 0;
            return;
        }
        int x = (int) pendingX, y = (int) pendingY;
        if (x != 0 || y != 0) {
            // A refused wheel message blocks the gesture.
            if (!session.input("wheel", anchor.x, anchor.y, x, y, "")) {
                block(); return;
            }
            pendingX -= x;
            pendingY -= y;
        }
        queuedAt = 0;
    }

    private void clearTap() {
        lastTapAt = 0;
        lastTapPoint = null;
    }

    private void clearWheel() {
        timer.removeCallbacks(wheel);
        wheelScheduled = false;
        pendingX = pendingY = 0;
        queuedAt = 0;
    }

    /**
     * With tap false, the double-tap memory survives into the next gesture.
     */
    private void resetGesture(boolean tap) {
        timer.removeCallbacks(hold);
        timer.removeCallbacks(move);
        moveScheduled = false;
        pendingPointer = null;
        holdReady = false;
        clearWheel();
        // Any button still pressed is released before the state is cleared.
        if (held) emit("release", null);
        held = false;
        anchor = null;
        downPoint = null;
        phase = IDLE;
        secondId = firstId = -1;
        direction = 0;
        if (tap) clearTap();
    }

    /**
     * Ignores input until the next down and hides the ring and the pulse.
     */
    private void block() {
        resetGesture(true);
        phase = BLOCKED;
        pulseAt = 0;
        pointerUntil = 0;
        postInvalidateOnAnimation();
    }

    /**
     * Leaves the phase IDLE and also forgets the last tap.
     */
    void cancel() {
        resetGesture(true);
        pulseAt = 0;
        pointerUntil = 0;
        postInvalidateOnAnimation();
    }

    private static float distance(float firstX, float firstY, float secondX, float secondY) {
        return (float) Math.hypot(firstX - secondX, firstY - secondY);
    }

    /**
     * Redraws so an expired ring or pulse is removed.
     */
    private final Runnable fade = () -> invalidate();
    /**
     * Arms the right click only if the finger is still a stationary SINGLE touch under control.
     */
    private final Runnable hold = () -> {
        if (phase == SINGLE && downPoint != null && controllable()) {
            holdReady = true;
            clearTap();
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            postInvalidateOnAnimation();
        }
    };
    /**
     * Sends the newest merged point with force; a refused send blocks the gesture.
     */
    private final Runnable move = () -> {
        moveScheduled = false;
        if ((phase == HOVER || phase == DRAG) && pendingPointer != null &&
                !sendMove(pendingPointer, true)) block();
    };
    /**
     * Sends keep every 500 ms while a button is held; the loop stops once session is null.
     */
    private final Runnable keep = new Runnable() {
        @Override public void run() {
            if (session == null) return;
            if (held && controllable()) session.input("keep", Double.NaN, Double.NaN, 0, 0, "");
            timer.postDelayed(this, 500);
        }
    };
    private final Runnable wheel = this::flushWheel;

}
