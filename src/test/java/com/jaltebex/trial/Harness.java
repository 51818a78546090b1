/*
 * Sets up a fresh app state on one shared in-process relay before each test, and tears down,
 * newest first, whatever each test registers. newDevice starts the relay on first use, installs an
 * empty keystore provider, clears the cached identity and resets the services' static fields.
 * Tests then start services, viewers and links through the helpers here. They wait on background
 * work with waitFor, which pumps the main looper.
 */
package com.jaltebex.trial;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Each test is a new device (a fresh keystore and identity) on one relay started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * Static, so only the first newDevice that finds it null starts a server, on a port the OS
     * picks (0); later tests reuse it.
     */
    static RelayStub relay;
    private final List<Runnable> cleanups = new ArrayList<>();

    @Before
    public void newDevice() throws Exception {
        if (relay == null) {
            relay = RelayStub.start(0);
            // Publishes the relay's http origin as the system property remote.origin, for any code
            // that reads it from there.
            System.setProperty("remote.origin", relay.origin());
        }
        // Swaps in an empty AndroidKeyStore provider before any app code asks for a key.
        KeyStoreStub.install();
        // set(null, null) only works on a static field, so this clears a static cache. The next
        // PhoneIdentity.load then cannot hand back the previous test's identity.
        Field cached = PhoneIdentity.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, null);
        // These statics outlive a test. Resetting them keeps a waitFor from passing on the last
        // test's state; startHost waits for state to move from "未共享" to "可连接".
        HostService.running = null;
        HostService.state = "未共享";
        HostService.observer = null;
        ControlService.connected = null;
    }

    @After
    public void cleanUp() {
        // later() inserts at the front, so the newest cleanup runs first. For example, a Viewer's
        // link.close registered after startHost runs before that service's destroy.
        for (Runnable cleanup : cleanups) cleanup.run();
    }

    void later(Runnable cleanup) {
        // JUnit makes a new instance for each test, so this list starts empty every time.
        cleanups.add(0, cleanup);
    }

    /** Runs the main looper until the condition holds, as OkHttp threads post to it. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses the wall clock, not the Robolectric clock. Each pass idles the looper,
        // checks the condition, then sleeps 10 ms, so a condition that is already true returns
        // after a single idle.
        long until = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < until) {
            // Without this, callbacks posted to the main looper never run while the test thread
            // waits, and the condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        // fail throws, so a timeout ends the test, and @After still runs the registered cleanups.
        fail("timed out waiting for " + what);
    }

    /** This phone sharing, as Android starts the service, once it is online. */
    HostService startHost() {
        return startHost(null);
    }

    HostService startHost(Intent intent) {
        ServiceController<HostService> controller =
                Robolectric.buildService(HostService.class, intent);
        // After onCreate, startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1.
        // destroy is queued before the wait, so a timeout still tears the service down.
        HostService host = controller.create().startCommand(0, 1).get();
        later(controller::destroy);
        waitFor("host online", () -> HostService.state.equals("可连接"));
        return host;
    }

    /** Switches the control service on, as the system binds it. */
    ControlService startControl() {
        ServiceController<ControlService> controller =
                Robolectric.buildService(ControlService.class);
        ControlService control = controller.create().get();
        control.onServiceConnected();
        later(controller::destroy);
        return control;
    }

    static String password() throws Exception {
        return PhoneIdentity.load(RuntimeEnvironment.getApplication()).password;
    }

    static Bitmap drawn(int width, int height, int color) {
        // A solid-colour ARGB_8888 bitmap; tests later recognise a frame by its width or by its
        // centre pixel.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The view showing or described by this text, or with it as hint, searched depth first. */
    static <T extends View> T find(View root, String text) {
        // Matches whole strings, not substrings, on the content description or a TextView's text
        // or hint. String.valueOf turns a null description or hint into "null". The root is tested
        // before its children, so a matching parent wins over its children, and the first match in
        // child order wins. The result is null when nothing matches.
        if (text.equals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && (text.equals(((TextView) root).getText().toString())
                || text.equals(String.valueOf(((TextView) root).getHint())))) {
            // The cast is unchecked; a wrong T fails with ClassCastException at the caller's
            // assignment.
            @SuppressWarnings("unchecked") T found = (T) root;
            return found;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A viewer made of RemoteLink, recording what its listener hears. */
    final class Viewer implements RemoteLink.Listener {
        final List<Bitmap> frames = new ArrayList<>();
        final List<String> infos = new ArrayList<>();
        /**
         * state keeps the latest state text. ended stays null until the link ends, and tests poll
         * it.
         */
        String state = "", ended;
        boolean invalidPassword;
        final RemoteLink link;

        Viewer(String password) {
            link = new RemoteLink(RuntimeEnvironment.getApplication(), PhoneIdentity.knownId(),
                    password, this);
            // Teardown is registered before start, so the link is still closed if start throws.
            later(link::close);
            link.start();
        }

        @Override public void state(String text) { state = text; }
        @Override public void frame(Bitmap bitmap) { frames.add(bitmap); }
        /**
         * Events the tests never check are ignored.
         */
        @Override public void coordinatesChanged() { }
        @Override public void info(String text) { infos.add(text); }
        @Override public void capabilities(boolean androidHost, boolean controllable) { }
        @Override public void authorized(String deviceName) { }
        @Override public void ended(String reason, boolean invalid) {
            ended = reason;
            invalidPassword = invalid;
        }
    }
}
