/*
 * Drives MainActivity as a viewer, connecting to a HostService running on this same phone. Covers
 * the saved-device list and its checks, an unreadable saved file, frames and the host's name after
 * connecting, taps becoming gestures of ControlService, the Android key buttons, the return to the
 * list after a wrong password, and pausing and resuming a session.
 */
package com.jaltebex.trial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The viewer's jobs through the launcher activity, against this phone's own host service. */
public class ViewerTest extends Harness {
    /**
     * Kept so that root(), saved() and the lifecycle calls in the suspend test all act on the
     * activity made by launch(), which must run first.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        later(controller::destroy);
        return controller.get();
    }

    private View root() {
        return controller.get().getWindow().getDecorView();
    }

    private void add(String id, String password) {
        ((EditText) find(root(), "9 位设备编号")).setText(id);
        ((EditText) find(root(), "密码")).setText(password);
        // Fields are found by their hints, and the add button by its text.
        find(root(), "添加").performClick();
    }

    private ArrayList<SecureStore.Device> saved() throws Exception {
        // A new SecureStore reads the file back, so assertions see what was written, not what the
        // list shows.
        return new SecureStore(controller.get()).load();
    }

    @Test
    public void savedDevicesAreAddedReplacedAndRemoved() throws Exception {
        launch();
        // Five digits are refused here, and a 5-character password on the next add; neither writes
        // anything.
        add("12345", "password1");
        assertNotNull(find(root(), "设备编号需为 9 位数字"));
        add("123456789", "short");
        assertNotNull(find(root(), "密码需为 8 到 64 个字符"));
        assertTrue(saved().isEmpty());

        add("123456789", "password1");
        add("987654321", "password2");
        // Re-adding 123456789 replaces its entry. Three adds leave two devices, with password3 at
        // index 0.
        add("123456789", "password3");
        ArrayList<SecureStore.Device> devices = saved();
        assertEquals(2, devices.size());
        assertEquals("password3", devices.get(0).password);
        assertNotNull(find(root(), "电脑  123456789"));

        // The delete button is looked up inside the row that holds the text, so the button for
        // this device is the one clicked.
        ViewGroup row = (ViewGroup) find(root(), "电脑  123456789").getParent();
        find(row, "删除").performClick();
        assertEquals(1, saved().size());
        assertNull(find(root(), "电脑  123456789"));
    }

    @Test
    public void aFileThatCannotBeReadIsShownAndKept() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "devices.enc");
        byte[] garbage = new byte[64];
        // 64 bytes are written as the store's file before launch.
        Files.write(file.toPath(), garbage);
        launch();
        // No key was ever made for this file, so it cannot be unlocked.
        assertNotNull(find(root(), "设备记录无法解锁"));
        // A later add must leave the unreadable file unchanged, byte for byte.
        add("123456789", "password1");
        assertArrayEquals(garbage, Files.readAllBytes(file.toPath()));
    }

    /** Connects the activity to this phone's host, which shows a red screen. */
    private RemoteCanvas connect(String password) throws Exception {
        launch();
        HostService host = startHost();
        // Sent before connecting, so the first screen the viewer shows is red.
        host.frame(drawn(300, 200, Color.RED));
        add(PhoneIdentity.knownId(), password);
        find(root(), "连接").performClick();
        // The title is the host's name, or the name followed by " · 仅查看"; the suspend test, which
        // starts no ControlService, expects the second form.
        waitFor("connected", () -> find(root(), PhoneIdentity.name()) != null
                || find(root(), PhoneIdentity.name() + " · 仅查看") != null);
        // The canvas is found by its content description.
        return find(root(), "远程桌面");
    }

    @Test
    public void connectingShowsTheHostsScreenAndSavesItsName() throws Exception {
        RemoteCanvas canvas = connect(password());
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(),
                Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));
        int center = shown.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2);
        // Red above 200 and green below 60 leave room for scaling at the edges. The hex colour is
        // the failure message.
        assertTrue(Integer.toHexString(center), Color.red(center) > 200 && Color.green(center) < 60);
        assertEquals(PhoneIdentity.name(), saved().get(0).name);
    }

    @Test
    public void aTapOnTheCanvasArrivesAtTheHostAsAClickThere() throws Exception {
        ControlService control = startControl();
        RemoteCanvas canvas = connect(password());
        long now = SystemClock.uptimeMillis();
        float x = canvas.getWidth() / 2f, y = canvas.getHeight() / 2f;
        // A down and an up at the same time and point make a tap.
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("a tap", () -> shadowOf(control).getGesturesDispatched().size() == 1);
        RectF point = new RectF();
        // The bounds of the gesture path give the point tapped. The centre of the canvas must land
        // at the centre of the real display, within 1 px, for example (W/2, H/2) on a W by H
        // display.
        shadowOf(control).getGesturesDispatched().get(0).description().getStroke(0).getPath()
                .computeBounds(point, true);
        Point size = new Point();
        root().getDisplay().getRealSize(size);
        assertEquals(size.x / 2f, point.left, 1f);
        assertEquals(size.y / 2f, point.top, 1f);
    }

    @Test
    public void theKeysOfAnAndroidHostReachIt() throws Exception {
        // The host sends at most one notice every 2 s of uptime, counted from boot.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        ControlService control = startControl();
        connect(password());
        // Esc is hidden when the host is an Android phone.
        assertEquals(View.GONE, find(root(), "Esc").getVisibility());
        find(root(), "主页").performClick();
        waitFor("home", () -> shadowOf(control).getGlobalActionsPerformed()
                .contains(AccessibilityService.GLOBAL_ACTION_HOME));
        ((EditText) find(root(), "输入文字")).setText("你好");
        // The host has no input field focused, so the text must come back as this toast.
        find(root(), "发送").performClick();
        waitFor("no field", () -> "本机没有可输入的文字框".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aWrongPasswordReturnsToTheListAskingForTheNewOne() throws Exception {
        launch();
        startHost();
        add(PhoneIdentity.knownId(), "wrong-password");
        find(root(), "连接").performClick();
        // A wrong password returns to the list with the id field filled in, ready for the new
        // password.
        waitFor("back at the list", () -> find(root(), "密码已更新或不正确，请输入新密码") != null);
        assertEquals(PhoneIdentity.knownId(),
                ((EditText) find(root(), "9 位设备编号")).getText().toString());
        ((EditText) find(root(), "密码")).setText(password());
        // Adding the same id again replaces its entry, leaving a single device with the new
        // password.
        find(root(), "添加").performClick();
        assertEquals(password(), saved().get(0).password);
        assertEquals(1, saved().size());
    }

    @Test
    public void theSessionIsSuspendedInTheBackgroundAndResumed() throws Exception {
        connect(password());
        // Going to the background shows "已暂停". Starting and resuming must bring the title back,
        // which shows the session is live again.
        controller.pause().stop();
        assertNotNull(find(root(), "已暂停"));
        controller.start().resume();
        waitFor("shown again", () -> find(root(), PhoneIdentity.name() + " · 仅查看") != null);
    }
}
