/*
 * Tests PhoneHostWire and WireSession directly against the shared relay, without services or
 * activities. A host wire enrols and comes online. A session with the right password gets the
 * host's name and moves the host to being controlled. A wrong password ends with the
 * invalid-password flag and leaves the host not ready. An id with no online host ends without that
 * flag.
 */
package com.jaltebex.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Both roles' own wires against the relay stand-in. */
public class RelayTest extends Harness {
    /**
     * Each reported host state is followed by ';', so endsWith checks the most recent state, and a
     * state that was only passed through does not count.
     */
    private final StringBuilder hostStates = new StringBuilder();

    private PhoneHostWire online() throws Exception {
        PhoneIdentity identity = PhoneIdentity.load(RuntimeEnvironment.getApplication());
        PhoneHostWire wire = new PhoneHostWire(identity, new PhoneHostWire.Listener() {
            @Override public void state(String text) { hostStates.append(text).append(';'); }
            @Override public void peerChanged() { }
            @Override public void command(JSONObject message, long generation) { }
        });
        // Registered before start, so a wire whose start throws is still closed.
        later(wire::close);
        wire.start();
        waitFor("host online", () -> hostStates.toString().endsWith("可连接;"));
        return wire;
    }

    private static final class Session implements WireSession.Listener {
        String authorized, ended;
        boolean invalidPassword;
        final WireSession wire;

        Session(String id, String password) {
            // A fixed resume value; each test opens at most one session.
            wire = new WireSession(id, password, "resume-token", this);
            wire.start();
        }

        @Override public void state(String text) { }
        @Override public void authorized(String computer) { authorized = computer; }
        @Override public void capabilities(boolean androidHost, boolean controlAllowed) { }
        @Override public void coordinatesChanged() { }
        @Override public void frame(Bitmap frame) { }
        @Override public void info(String text) { }
        @Override public void ended(String message, boolean invalid, boolean retainResume) {
            ended = message;
            invalidPassword = invalid;
        }
    }

    @Test
    public void theHostEnrolsComesOnlineAndAuthorizesTheRightPassword() throws Exception {
        PhoneHostWire host = online();
        assertTrue(PhoneIdentity.knownId().matches("[0-9]{9}"));
        Session viewer = new Session(PhoneIdentity.knownId(), password());
        later(viewer.wire::close);
        waitFor("authorized", () -> viewer.authorized != null);
        // The name the viewer is told is the host's PhoneIdentity.name().
        assertEquals(PhoneIdentity.name(), viewer.authorized);
        // ready() is true once a viewer is authorized. The wrong-password test expects false.
        assertTrue(host.ready());
        assertTrue(hostStates.toString().endsWith("正在被控制;"));
    }

    @Test
    public void aWrongPasswordEndsWithTheInvalidPasswordFlag() throws Exception {
        PhoneHostWire host = online();
        Session viewer = new Session(PhoneIdentity.knownId(), "not-the-password");
        waitFor("ended", () -> viewer.ended != null);
        assertTrue(viewer.invalidPassword);
        // The exact message is checked as well as the flag, to separate this ending from the
        // offline one.
        assertEquals("密码已更新或不正确", viewer.ended);
        assertFalse(host.ready());
    }

    @Test
    public void aViewerOfADeviceThatIsNotOnlineEnds() {
        // No host is started in this test, so the session must end with the offline message and
        // without the invalid-password flag.
        Session viewer = new Session("123456789", "whatever-password");
        waitFor("ended", () -> viewer.ended != null);
        assertEquals("设备不在线", viewer.ended);
        assertFalse(viewer.invalidPassword);
    }
}
