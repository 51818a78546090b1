/*
 * Tests the sharing side through MainActivity and HostService against the shared relay. The first
 * test follows the sharing button through the consent result to the started service and the UI
 * text that shows it online. Others cover password validation, renewing the host's wire, and
 * frames going to viewers one at a time against acks.
 */
package com.jaltebex.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class HostTest extends Harness {
    /**
     * setup() drives create, start, resume and visible, so the window's views exist before find is
     * called.
     */
    private MainActivity launch() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        later(controller::destroy);
        return controller.get();
    }

    /** Runs what renews the host's wire and waits until the new one is online. */
    private static void renewing(Runnable renewal) {
        // The observer is installed before the renewal, so every state from then on is recorded.
        // Requiring "正在上线" shows a new wire really went online; without it, the old wire's "可连接"
        // would end the wait at once.
        List<String> states = new ArrayList<>();
        HostService.observer = () -> states.add(HostService.state);
        renewal.run();
        waitFor("renewed wire online", () -> states.contains("正在上线")
                && states.get(states.size() - 1).equals("可连接"));
    }

    @Test
    public void sharingStartsTheServiceWhichComesOnlineAndShowsItsId() {
        MainActivity activity = launch();
        find(activity.getWindow().getDecorView(), "开始共享").performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Answering the activity's pending result request with RESULT_OK is what makes it start
        // HostService. That started intent is then read back.
        Intent consent = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(consent, Activity.RESULT_OK, new Intent());
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(HostService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services without running them, so the recorded intent
        // is driven through startHost.
        startHost(started);
        String id = PhoneIdentity.knownId();
        // Nine digits exactly, leading zeros included, for example "000000042".
        assertTrue(id.matches("[0-9]{9}"));
        assertTrue(find(activity.getWindow().getDecorView(), "本机编号：" + id) != null);
        assertTrue(find(activity.getWindow().getDecorView(), "状态：可连接") != null);
        assertEquals("停止共享",
                ((TextView) find(activity.getWindow().getDecorView(), "停止共享")).getText());
    }

    @Test
    public void aChangedPasswordIsCheckedAndThenRequiredOfViewers() throws Exception {
        MainActivity activity = launch();
        startHost();
        String old = password();
        EditText field = find(activity.getWindow().getDecorView(), "新密码（8 到 64 个字符）");
        // "short77" has 7 characters, one below the minimum of 8, so the change is refused and the
        // stored password stays the old one.
        field.setText("short77");
        find(activity.getWindow().getDecorView(), "修改密码").performClick();
        assertTrue(find(activity.getWindow().getDecorView(), "密码需为 8 到 64 个字符") != null);
        assertEquals(old, password());

        // "eight888" has exactly 8 characters, the lowest length accepted.
        field = find(activity.getWindow().getDecorView(), "新密码（8 到 64 个字符）");
        field.setText("eight888");
        renewing(() -> find(activity.getWindow().getDecorView(), "修改密码").performClick());
        // After the renewal, the old password must be refused with the invalid-password flag, not
        // merely dropped.
        Viewer stale = new Viewer(old);
        waitFor("old password refused", () -> stale.ended != null);
        assertTrue(stale.invalidPassword);
        Viewer viewer = new Viewer("eight888");
        // running is the live service instance. The frame goes to whichever viewer holds the new
        // password.
        HostService.running.frame(drawn(40, 30, Color.BLUE));
        waitFor("a frame", () -> !viewer.frames.isEmpty());
    }

    @Test
    public void theFirstViewerOfARenewedWireGetsFrames() throws Exception {
        HostService host = startHost();
        Viewer first = new Viewer(password());
        // Authorization must be complete before the frame is sent, so that the frame is in flight
        // when the viewer leaves.
        waitFor("authorized", () -> HostService.state.equals("正在被控制"));
        // Sent now and never acked, as the viewer leaves before the looper runs again.
        host.frame(drawn(40, 30, Color.RED));
        first.link.close();
        // A renewed wire must not keep waiting for the lost ack; the new viewer receiving a frame
        // proves it does not.
        renewing(host::renew);
        Viewer viewer = new Viewer(password());
        waitFor("a frame", () -> !viewer.frames.isEmpty());
    }

    @Test
    public void framesGoOutOneAtATimeAgainstAcks() throws Exception {
        HostService host = startHost();
        // Set before any viewer exists, yet it must arrive as the first frame, at its full 320 by
        // 200 size.
        host.frame(drawn(320, 200, Color.RED));
        Viewer viewer = new Viewer(password());
        waitFor("first frame", () -> viewer.frames.size() == 1);
        assertEquals(320, viewer.frames.get(0).getWidth());
        assertEquals(200, viewer.frames.get(0).getHeight());
        // Without the main looper the viewer can't ack, so a host that sent the next screen
        // before the ack would break the viewer's one frame in flight while this thread sleeps.
        host.frame(drawn(160, 100, Color.GREEN));
        host.frame(drawn(100, 60, Color.GREEN));
        Thread.sleep(500);
        // Ends either on the 100-wide frame, the newest of the two, or on the viewer ending; the
        // assert below tells the two apart. The 160-wide frame may be skipped.
        waitFor("the latest screen", () -> viewer.ended != null
                || viewer.frames.get(viewer.frames.size() - 1).getWidth() == 100);
        assertEquals(null, viewer.ended);
    }
}
