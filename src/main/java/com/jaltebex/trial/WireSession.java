/*
 * Runs the viewer side of a remote session over a relay WebSocket. It announces itself, answers
 * the host's password challenge, then decrypts incoming frames and encrypts outgoing input. OkHttp
 * callbacks hand text and binary messages to one worker thread, so handshake steps and frame
 * decoding run strictly in arrival order, while every listener callback is posted to the main
 * thread. The handshake runs ready, then challenge, then authorized: the challenge creates the two
 * Box ciphers, and authorized enables frame handling and send. Any protocol breach, timeout or
 * socket end goes through finish, which runs once, wipes keys, stops the worker and reports ended
 * once.
 */
package com.jaltebex.trial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/** 通过中继连接远程设备的查看端会话。 */
final class WireSession {
    /**
     * Every callback below is posted to the main looper, and each one checks closed first, except
     * ended.
     */
    interface Listener {
        void state(String text);
        void authorized(String computer);
        /** 每帧投递前调用，告知目标类型与当前输入可用性。 */
        void capabilities(boolean androidHost, boolean controlAllowed);
        /** 坐标轮次或输入可用性变化时，先于新的一帧投递，避免旧坐标落到新画面。 */
        void coordinatesChanged();
        void frame(Bitmap frame);
        void info(String text);
        void ended(String message, boolean invalidPassword, boolean retainResume);
    }

    /**
     * Shared by all sessions. A read timeout of 0 disables idle reads timing out, so the 15 second
     * pings are what detect a dead link.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS).pingInterval(15, TimeUnit.SECONDS).build();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final String id, password, resumeToken;
    private final Listener listener;
    /**
     * Set while a decoded frame waits for main-thread delivery. A second frame arriving meanwhile
     * is a protocol error, so the host must wait for each ack before sending the next frame.
     */
    private final AtomicBoolean framePending = new AtomicBoolean();
    /**
     * Counts binary messages queued or running on the worker. A fourth concurrent one ends the
     * session instead of piling up.
     */
    private final AtomicInteger packets = new AtomicInteger();
    private WebSocket socket;
    private Box outgoing, incoming;
    /**
     * Written on the worker by the ready message; peerTag must then match in challenge and
     * authorized.
     */
    private String name = "电脑", peerTag = "";
    private volatile boolean authorized, closed, androidTarget;
    private volatile boolean controlAllowed = true;
    /**
     * frame is the id of the last delivered frame and frameAt is its arrival time, both set on the
     * main thread. epoch and controlAllowed come from Android frame headers and are echoed in
     * input.
     */
    private volatile long authorizedAt, frameAt, frame, epoch;

    WireSession(String id, String password, String resumeToken, Listener listener) { this.id = id; this.password = password; this.resumeToken = resumeToken; this.listener = listener; }

    /**
     * Call once. The 30 second timeout covers the whole handshake and is cancelled only on
     * authorized or finish.
     */
    void start() { main.postDelayed(timeout, 30000); socket = HTTP.newWebSocket(new Request.Builder().url(System.getProperty("remote.origin", "wss://relay.example") + "/socket").build(), new WebSocketListener() {
        // The first message names the viewer role, the device id and the resume token. If JSON
        // building fails, finish keeps the resume token.
        @Override public void onOpen(WebSocket s, Response r) { if (closed) { s.cancel(); return; } try { s.send(new JSONObject().put("role", "viewer").put("device", id).put("resume", resumeToken).toString()); } catch (Exception e) { finish("无法连接", false, true); } }
        // Text messages over 4096 chars are dropped silently rather than ending the session.
        @Override public void onMessage(WebSocket s, String text) { if (closed || text.length() > 4096) return; submit(() -> receiveText(text)); }
        // A binary message needs 29 bytes: a 12-byte IV, a 16-byte GCM tag and at least one
        // plaintext byte. The counter is decremented in finally, so a failed frame still frees its
        // slot.
        @Override public void onMessage(WebSocket s, ByteString bytes) { if (closed) return; if (bytes.size() < 29 || bytes.size() > 2097152 || packets.incrementAndGet() > 3) { finish("画面数据异常", false, false); return; } submit(() -> { try { receiveFrame(bytes.toByteArray()); } finally { packets.decrementAndGet(); } }); }
        @Override public void onClosing(WebSocket s, int code, String reason) { s.close(code, reason); ended(code, reason); }
        @Override public void onClosed(WebSocket s, int code, String reason) { ended(code, reason); }
        // TLS failures drop the resume token; other failures keep it.
        @Override public void onFailure(WebSocket s, Throwable t, Response response) { boolean tls = t instanceof SSLException; finish(tls ? "无法建立安全连接" : "连接已断开", false, !tls); }
    }); }

    /**
     * The closed check runs again inside the task, because finish may happen between queueing and
     * running. Rejection after shutdownNow is ignored.
     */
    private void submit(Runnable task) { if (closed) return; try { worker.execute(() -> { if (!closed) task.run(); }); } catch (RejectedExecutionException ignored) {} }

    private void receiveText(String text) { try { JSONObject m = new JSONObject(text);
        switch (m.optString("type")) {
            case "ready": name = m.optString("name", "电脑"); peerTag = m.optString("peer", ""); break;
            case "challenge":
                // A challenge is accepted only once, before authorization, for this device and
                // peer, and only with exactly 200000 PBKDF2 iterations.
                if (outgoing != null || authorized || !id.equals(m.optString("device")) || !peerTag.equals(m.optString("peer", "")) || m.getInt("iterations") != 200000) throw new IllegalStateException();
                androidTarget = "android".equals(m.optString("platform"));
                if (androidTarget && (!"android-touch-v1".equals(m.optString("inputProtocol")) || m.optInt("frameProtocol") != 2)) throw new IllegalStateException();
                // A 32-byte nonce in unpadded URL-safe Base64 is ceil(32*4/3) = 43 chars, so both
                // the decoded length and the text length are checked.
                String hostNonce = m.getString("nonce"); byte[] salt = unbase(m.getString("salt")); if (unbase(hostNonce).length != 32 || hostNonce.length() != 43 || salt.length != 16) throw new IllegalStateException(); PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 200000, 256); byte[] key;
                try { key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); } finally { spec.clearPassword(); }
                // sid joins the device id, the host nonce and a fresh viewer nonce. The session
                // key and the proof are both HMACs of the password-derived key over labelled sid
                // strings, so each handshake yields new keys.
                byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); byte[] session = null; String nonce = base(bytes); String sid = id + ":" + hostNonce + ":" + nonce;
                try { session = hmac(key, "session-v2:" + sid);
                    // Built under the lock with a closed check, so a concurrent finish cannot
                    // leave live keys behind.
                    synchronized (this) { if (closed) return; outgoing = new Box(session, "phone-to-host", sid, "c2h"); incoming = new Box(session, "host-to-phone", sid, "h2c"); }
                    socket.send(new JSONObject().put("type", "proof").put("nonce", nonce).put("proof", base(hmac(key, "auth-v2:" + sid))).put("peer", peerTag).toString());
                } finally { Arrays.fill(key, (byte) 0); if (session != null) Arrays.fill(session, (byte) 0); } break;
            case "authorized":
                // authorized is valid only after the proof was sent, since outgoing is non-null,
                // and only once.
                if (outgoing == null || authorized || !peerTag.equals(m.optString("peer", ""))) throw new IllegalStateException();
                // The watchdog starts here and checks every 750 ms.
                authorized = true; authorizedAt = SystemClock.elapsedRealtime(); main.removeCallbacks(timeout); main.postDelayed(frameWatchdog, 750); main.post(() -> { if (!closed) listener.authorized(name); }); break;
            // Only too-many-attempts avoids flagging a wrong password. Neither case keeps the
            // resume token.
            case "rejected": boolean limited = "too-many-attempts".equals(m.optString("reason")); finish(limited ? "尝试过多，请稍后再试" : "密码已更新或不正确", !limited, false); break;
        } } catch (Exception e) { finish("无法建立安全连接", false, false); } }

    private void receiveFrame(byte[] data) { byte[] plain = null; try { synchronized (this) {
            if (!authorized || incoming == null) throw new IllegalStateException();
            // Decrypting under the lock keeps it from racing with finish clearing the Box and its
            // replay map.
            plain = incoming.decrypt(data);
        }
            if (plain.length < 1) throw new IllegalStateException();
            // Type 3 is a text message from the Android host instead of an image.
            if (plain[0] == 3) {
                if (!androidTarget || plain.length > 4096) throw new IllegalStateException();
                String text = new JSONObject(new String(plain, 1, plain.length - 1, StandardCharsets.UTF_8)).optString("message");
                if (text.length() <= 80) main.post(() -> { if (!closed) listener.info(text); }); return;
            }
            // Claimed before the header checks; the catch releases it on any failure.
            if (!framePending.compareAndSet(false, true)) throw new IllegalStateException();
            long frameId; int w, h; ByteBuffer b = ByteBuffer.wrap(plain).order(ByteOrder.BIG_ENDIAN);
            byte expected = androidTarget ? (byte) 2 : 1; if (plain[0] != expected) throw new IllegalStateException();
            // Header is type(1), id(8), width(4), height(4), then for Android epoch(8) and
            // flags(1). That gives image offsets of 17 and 26. Only bit 0 of flags, the control
            // bit, is read.
            b.get(); frameId = b.getLong(); w = b.getInt(); h = b.getInt(); long frameEpoch = androidTarget ? b.getLong() : 0;
            boolean allowControl = !androidTarget || (b.get() & 1) != 0;
            // Frame ids must strictly increase past the last delivered one. 4096 x 4096 is allowed
            // per side, but the pixel count is capped at 10,000,000.
            int offset = androidTarget ? 26 : 17; if (androidTarget && frameEpoch < 1 || plain.length <= offset || frameId <= frame || w < 1 || h < 1 || w > 4096 || h > 4096 || (long) w * h > 10_000_000) throw new IllegalStateException();
            // The bounds-only decode checks that the image's real size matches the header before
            // any pixels are allocated.
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(plain, offset, plain.length - offset, o); if (o.outWidth != w || o.outHeight != h) throw new IllegalStateException();
            // RGB_565 uses 2 bytes per pixel instead of 4.
            o.inJustDecodeBounds = false; o.inPreferredConfig = Bitmap.Config.RGB_565; Bitmap bitmap = BitmapFactory.decodeByteArray(plain, offset, plain.length - offset, o); if (bitmap == null) throw new IllegalStateException();
            // coordinatesChanged fires before capabilities and frame whenever the epoch or control
            // bit differs, so old coordinates never map onto the new image. The ack is sent only
            // after delivery, which also clears framePending.
            main.post(() -> { if (closed) { bitmap.recycle(); framePending.set(false); return; } if (epoch != frameEpoch || controlAllowed != allowControl) listener.coordinatesChanged(); epoch = frameEpoch; controlAllowed = allowControl; frame = frameId; frameAt = SystemClock.elapsedRealtime(); listener.capabilities(androidTarget, allowControl); listener.frame(bitmap); framePending.set(false); send(new JSONObjectBuilder().put("type", "ack").put("frame", frameId).value); });
        } catch (Exception e) { framePending.set(false); finish("画面连接已中断", false, false); } finally { if (plain != null) Arrays.fill(plain, (byte) 0); } }

    /**
     * A session counts as fresh while a frame has arrived within the last 1600 ms.
     */
    boolean fresh() { return authorized && !closed && frame > 0 && SystemClock.elapsedRealtime() - frameAt < 1600; }
    boolean controllable() { return fresh() && controlAllowed; }
    /**
     * release and up bypass the controllable check so a held pointer can always be let go. NaN
     * coordinates omit x and y. The key action always sends Escape, while nav takes its key from
     * text.
     */
    boolean input(String action, double x, double y, int dx, int dy, String text) { if (!action.equals("release") && !action.equals("up") && !controllable()) return false; JSONObjectBuilder o = new JSONObjectBuilder().put("type", "input").put("action", action).put("frame", frame); if (androidTarget) o.put("epoch", epoch); if (Double.isFinite(x) && Double.isFinite(y)) o.put("x", x).put("y", y); if (action.equals("wheel")) o.put("dx", dx).put("dy", dy); if (action.equals("text")) o.put("text", text); if (action.equals("key")) o.put("key", "Escape"); if (action.equals("nav")) o.put("key", text); return send(o.value); }

    /**
     * A backlog above 4096 bytes in the socket queue counts as a slow network and ends the session
     * with resume kept.
     */
    private synchronized boolean send(JSONObject message) { if (closed || outgoing == null || !authorized || socket == null) return false; try { if (socket.queueSize() > 4096 || !socket.send(ByteString.of(outgoing.encrypt(message.toString().getBytes(StandardCharsets.UTF_8))))) { finish("网络较慢，连接已断开", false, true); return false; } return true; } catch (Exception e) { finish("连接已断开", false, true); return false; } }

    /**
     * The release goes out before finish, while outgoing still exists.
     */
    void close() { input("release", Double.NaN, Double.NaN, 0, 0, ""); finish("", false, false); }

    private void finish(String message, boolean invalid, boolean retainResume) {
        synchronized (this) {
            if (closed) return;
            // Setting closed under the same lock as send and receiveFrame guarantees neither can
            // use a Box after it is cleared.
            closed = true;
            authorized = false;
            if (outgoing != null) outgoing.clear();
            if (incoming != null) incoming.clear();
            outgoing = null;
            incoming = null;
        }
        main.removeCallbacks(timeout);
        main.removeCallbacks(frameWatchdog);
        if (socket != null) socket.cancel();
        // shutdownNow interrupts any running decode, and later submits are rejected and ignored.
        worker.shutdownNow();
        main.post(() -> listener.ended(message, invalid, retainResume));
    }
    /**
     * Unlisted codes get the generic disconnect message.
     */
    private static String closeMessage(int code) { return code == 4001 ? "连接验证未完成" : code == 4002 ? "这台设备正在被使用" : code == 4003 ? "设备不在线" : code == 4004 ? "请稍后再试" : "连接已断开"; }
    private final Runnable timeout = () -> finish("连接超时", false, true);
    /**
     * Before the first frame, 10000 ms are allowed from authorization; after that, 4500 ms from
     * the last frame.
     */
    private final Runnable frameWatchdog = new Runnable() { @Override public void run() { if (closed || !authorized) return; if (SystemClock.elapsedRealtime() - (frame > 0 ? frameAt : authorizedAt) > (frame > 0 ? 4500 : 10000)) finish("画面连接已中断", false, true); else main.postDelayed(this, 750); } };
    /**
     * Resume is kept for codes 4000, 4003, 4005, 1001 and 1006, and for 4001 only with reason
     * auth-timeout. For example, 4001 with reason password is not kept and is flagged as a wrong
     * password.
     */
    private void ended(int code, String reason) { boolean invalid = code == 4001 && "password".equals(reason); boolean retain = code == 4000 || code == 4003 || code == 4005 || code == 1001 || code == 1006 || code == 4001 && "auth-timeout".equals(reason); finish(invalid ? "密码已更新或不正确" : closeMessage(code), invalid, retain); }

    /**
     * Each direction has its own key, derived from the session secret, and AAD bound to sid and
     * direction. The random 8-byte prefix makes IVs distinct even if sequence counters coincide.
     */
    static final class Box { final byte[] key, aad, prefix = new byte[8]; long sequence; final HashMap<String, Long> received = new HashMap<>(); Box(byte[] session, String direction, String sid, String dir) throws Exception { key = hmac(session, "remote-v1/" + direction); aad = ("remote-v1:" + sid + ":" + dir).getBytes(StandardCharsets.UTF_8); new SecureRandom().nextBytes(prefix); }
        /**
         * The IV is the prefix plus a 4-byte sequence starting at 1. Encryption refuses to wrap
         * past 2^32-1, and the output is the IV followed by ciphertext and tag.
         */
        byte[] encrypt(byte[] p) throws Exception { if (++sequence > 0xffff_ffffL) throw new IllegalStateException(); byte[] iv = ByteBuffer.allocate(12).put(prefix).putInt((int) sequence).array(); Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv)); c.updateAAD(aad); byte[] d = c.doFinal(p); return ByteBuffer.allocate(d.length + 12).put(iv).put(d).array(); }
        /**
         * Tracks the highest sequence per sender prefix, so a replayed or reordered packet fails.
         * Sequence 0 and more than 64 distinct prefixes are refused. The sequence is recorded only
         * after the tag verifies.
         */
        byte[] decrypt(byte[] b) throws Exception { if (b.length < 29) throw new IllegalStateException(); String p = base(Arrays.copyOfRange(b, 0, 8)); long s = ByteBuffer.wrap(b, 8, 4).getInt() & 0xffff_ffffL; Long last = received.get(p); if (s == 0 || (last != null && s <= last) || (last == null && received.size() >= 64)) throw new IllegalStateException(); Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, b, 0, 12)); c.updateAAD(aad); byte[] plain = c.doFinal(b, 12, b.length - 12); received.put(p, s); return plain; }
        void clear() { Arrays.fill(key, (byte) 0); received.clear(); }
    }
    /**
     * Wraps JSONException so the builder can be chained inside lambdas.
     */
    private static final class JSONObjectBuilder { final JSONObject value = new JSONObject(); JSONObjectBuilder put(String key, Object v) { try { value.put(key, v); return this; } catch (Exception e) { throw new IllegalArgumentException(e); } } }
    static String base(byte[] b) { return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }
    static byte[] unbase(String s) { return Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }
    static byte[] hmac(byte[] key, String data) throws Exception { Mac m = Mac.getInstance("HmacSHA256"); m.init(new SecretKeySpec(key, "HmacSHA256")); return m.doFinal(data.getBytes(StandardCharsets.UTF_8)); }
}
