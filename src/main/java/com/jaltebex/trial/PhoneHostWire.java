package com.jaltebex.trial;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * One relay connection for this host. Socket callbacks arrive on OkHttp threads, protocol work
 * runs in order on the single `work` thread, and timers run on the main looper. Shared state is
 * guarded by `this`.
 */
final class PhoneHostWire {
  interface Listener {
    void state(String text);

    void peerChanged();

    void command(JSONObject message, long generation);
  }

  /**
   * A read timeout of 0 keeps an idle control socket open. The 15 s pings detect a dead link
   * instead.
   */
  private static final OkHttpClient HTTP = new OkHttpClient.Builder()
      .connectTimeout(12, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.SECONDS)
      .pingInterval(15, TimeUnit.SECONDS)
      .build();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService work = Executors.newSingleThreadExecutor();
  private final PhoneIdentity identity;
  private final Listener listener;
  private final ArrayDeque<Long> failures = new ArrayDeque<>();
  private byte[] passwordKey;
  private WebSocket socket;
  private long connectionSequence;
  private String peer = "";
  private String challenge;
  private long challengeAt;
  private WireSession.Box incoming;
  private WireSession.Box outgoing;
  private volatile boolean pending;
  private volatile boolean ready;
  private volatile boolean connected;
  private volatile boolean closed;
  private int reconnects;
  private volatile long generation;
  private volatile long authorizedAt;
  private long lastInfoAt;

  PhoneHostWire(PhoneIdentity identity, Listener listener) {
    this.identity = identity;
    this.listener = listener;
  }

  boolean ready() { return ready && !closed; }
  boolean occupied() { return ready || pending; }
  long generation() { return generation; }
  long authorizedAt() { return authorizedAt; }

  void start() {
    submit(() -> {
      try {
        identity.enroll();
        byte[] nextKey = identity.passwordKey();
        // The key is stored only if close() has not run. close() wipes `passwordKey`, so a key
        // that arrives late is zeroed here instead.
        synchronized (PhoneHostWire.this) {
          if (closed) {
            Arrays.fill(nextKey, (byte) 0);
            return;
          }
          passwordKey = nextKey;
        }
        main.post(this::connect);
      } catch (Exception ignored) {
        if (!closed) {
          listener.state("正在重连");
          // Enrolment or key derivation failed, so the whole start is retried after 3 s.
          main.postDelayed(initializeAgain, 3000);
        }
      }
    });
  }

  private void submit(Runnable task) {
    if (closed) return;
    try {
      work.execute(() -> {
        // Checking `closed` again drops tasks that were queued before close().
        if (!closed) task.run();
      });
    } catch (RejectedExecutionException ignored) {
    }
  }

  private void connect() {
    final long connectionId;
    synchronized (this) {
      // Only one socket exists at a time. Each attempt gets a fresh id so its callbacks can tell
      // when a newer attempt has replaced them.
      if (closed || passwordKey == null || socket != null) return;
      connectionId = ++connectionSequence;
    }
    listener.state(reconnects++ == 0 ? "正在上线" : "正在重连");
    connected = false;
    main.removeCallbacks(authDeadline);
    // If the relay's "ready" message has not arrived within 15 s, the socket is dropped and
    // retried.
    main.postDelayed(authDeadline, 15000);
    WebSocket nextSocket = HTTP.newWebSocket(new Request.Builder()
      .url(PhoneIdentity.ORIGIN.replace("https:", "wss:") + "/socket")
      .build(), new WebSocketListener() {
      @Override
      public void onOpen(WebSocket eventSocket, Response response) {
        synchronized (PhoneHostWire.this) {
          if (closed || connectionId != connectionSequence
              || (socket != null && socket != eventSocket)) {
            eventSocket.cancel();
            return;
          }
          socket = eventSocket;
          try {
            eventSocket.send(new JSONObject()
              .put("role", "host").put("device", identity.id).put("token", identity.token)
              .put("name", PhoneIdentity.name()).put("peerTags", true).put("available", true)
              .toString());
          } catch (Exception ignored) {
            failedSocket(eventSocket, true);
          }
        }
      }
      @Override
      public void onMessage(WebSocket eventSocket, String text) {
        // Text messages over 8192 characters end the connection rather than being parsed.
        if (text.length() > 8192) {
          failedSocket(eventSocket, true);
          return;
        }
        submit(() -> { if (current(eventSocket)) receiveText(eventSocket, text); });
      }
      @Override
      public void onMessage(WebSocket eventSocket, ByteString bytes) {
        // Binary frames must be 12 + 16 + 1 = 29 to 8192 bytes. Anything else ends the connection.
        if (bytes.size() > 8192 || bytes.size() < 12 + 16 + 1) {
          failedSocket(eventSocket, true);
          return;
        }
        // The generation is read before queuing, so a frame that arrives before a peer reset is
        // dropped rather than delivered to the new session.
        long expectedGeneration = generation;
        submit(() -> {
          try {
            byte[] input;
            synchronized (PhoneHostWire.this) {
              if (!current(eventSocket) || !ready
                  || expectedGeneration != generation || incoming == null) return;
              // Decrypting under the lock is needed because resetPeer() can clear `incoming` at
              // any time.
              input = incoming.decrypt(bytes.toByteArray());
            }
            try {
              JSONObject message = new JSONObject(new String(input, StandardCharsets.UTF_8));
              if (current(eventSocket) && ready && expectedGeneration == generation) {
                listener.command(message, expectedGeneration);
              }
            } finally {
              Arrays.fill(input, (byte) 0);
            }
          } catch (Exception ignored) {
            failedSocket(eventSocket, true);
          }
        });
      }
      @Override
      public void onClosing(WebSocket eventSocket, int code, String reason) {
        // Echoing the close completes the close handshake. Code 4001 counts as an authentication
        // problem, so no retry is scheduled.
        eventSocket.close(code, reason);
        failedSocket(eventSocket, code == 4001);
      }
      @Override
      public void onClosed(WebSocket eventSocket, int code, String reason) {
        failedSocket(eventSocket, code == 4001);
      }
      @Override
      public void onFailure(WebSocket eventSocket, Throwable error, Response response) {
        synchronized (PhoneHostWire.this) {
          // A failure can arrive before connect() records the socket. Claiming it here lets
          // failedSocket() accept it and schedule a retry.
          if (!closed && connectionId == connectionSequence && socket == null) {
            socket = eventSocket;
          }
        }
        // TLS errors are not retried automatically.
        failedSocket(eventSocket, error instanceof SSLException);
      }
    });
    // If close() or a failure moved the sequence on while the socket was being created, the new
    // socket is discarded.
    synchronized (this) {
      if (closed || connectionId != connectionSequence) nextSocket.cancel();
      else socket = nextSocket;
    }
  }

  private synchronized boolean current(WebSocket eventSocket) {
    return !closed && socket == eventSocket;
  }

  private void receiveText(WebSocket eventSocket, String text) {
    try {
      JSONObject message = new JSONObject(text);
      String type = message.optString("type");
      if (type.equals("ready")) {
        // Reaching "ready" resets the backoff to its shortest step.
        connected = true; main.removeCallbacks(authDeadline); reconnects = 0;
        listener.state("可连接");
      } else if (type.equals("peer")) {
        synchronized (this) {
          if (!current(eventSocket)) return;
          // Any peer message ends the previous session and bumps the generation, even when it
          // repeats the same peer.
          resetPeer(); peer = message.optString("peer"); pending = message.optBoolean("connected");
          if (pending) {
            // A peer id outside 16 to 64 characters throws, and the catch below then drops the
            // socket.
            if (peer.length() < 16 || peer.length() > 64) throw new IllegalStateException();
            long now = SystemClock.elapsedRealtime();
            while (!failures.isEmpty() && now - failures.peekFirst() > 600000) failures.removeFirst();
            if (failures.size() >= 5) { reject("too-many-attempts"); return; }
            challenge = PhoneIdentity.random(32); challengeAt = now;
            // The 200000 iterations must match passwordKey() in PhoneIdentity. The peer derives
            // the same key from this salt.
            sendText(new JSONObject().put("type", "challenge").put("device", identity.id)
              .put("nonce", challenge).put("salt", identity.salt).put("iterations", 200000)
              .put("peer", peer).put("platform", "android")
              .put("inputProtocol", "android-touch-v1").put("frameProtocol", 2));
          } else listener.state("可连接");
        }
      } else if (type.equals("proof")) {
        synchronized (this) {
          if (!current(eventSocket) || !pending || challenge == null
              || !peer.equals(message.optString("peer"))) return;
          String viewerNonce = message.optString("nonce");
          String transcript = identity.id + ":" + challenge + ":" + viewerNonce;
          // The challenge is cleared before checking, so each challenge can answer only one proof.
          challenge = null;
          byte[] actual;
          // A proof that cannot be decoded becomes empty, so it fails the comparison and counts as
          // a wrong password.
          try { actual = WireSession.unbase(message.optString("proof")); } catch (Exception ignored) { actual = new byte[0]; }
          byte[] expected = WireSession.hmac(passwordKey, "auth-v2:" + transcript);
          // The proof must arrive within 30 s of the challenge. MessageDigest.isEqual compares in
          // constant time.
          boolean ok = viewerNonce.length() == 43
              && SystemClock.elapsedRealtime() - challengeAt < 30000
              && MessageDigest.isEqual(expected, actual);
          Arrays.fill(expected, (byte) 0);
          if (!ok) {
            failures.addLast(SystemClock.elapsedRealtime()); reject("password"); return;
          }
          // The session root uses the same transcript with a different label, keeping it distinct
          // from the proof. It is wiped once both boxes exist.
          byte[] root = WireSession.hmac(passwordKey, "session-v2:" + transcript);
          try {
            outgoing = new WireSession.Box(root, "host-to-phone", transcript, "h2c");
            incoming = new WireSession.Box(root, "phone-to-host", transcript, "c2h");
          } finally { Arrays.fill(root, (byte) 0); }
          // "authorized" is sent before `ready` is set. If sending throws, no session becomes
          // usable.
          sendText(new JSONObject().put("type", "authorized").put("peer", peer)
            .put("platform", "android").put("inputProtocol", "android-touch-v1")
            .put("frameProtocol", 2));
          pending = false; authorizedAt = SystemClock.elapsedRealtime(); ready = true;
          listener.state("正在被控制"); listener.peerChanged();
        }
      }
    } catch (Exception ignored) { failedSocket(eventSocket, true); }
  }

  private void reject(String reason) throws Exception {
    sendText(new JSONObject().put("type", "rejected").put("reason", reason).put("peer", peer));
    pending = false;
  }

  private void sendText(JSONObject message) {
    WebSocket active = socket;
    if (active != null && !active.send(message.toString())) throw new IllegalStateException();
  }

  synchronized boolean sendFrame(byte[] payload, long expectedGeneration) {
    return send(payload, expectedGeneration);
  }

  synchronized void inputUnavailable(String message, long expectedGeneration) {
    long now = SystemClock.elapsedRealtime();
    // At most one notice is sent every 2000 ms. Extra calls are dropped silently.
    if (now - lastInfoAt < 2000) return;
    lastInfoAt = now;
    try {
      byte[] body = new JSONObject().put("type", "input-result")
          .put("message", message).toString().getBytes(StandardCharsets.UTF_8);
      byte[] payload = new byte[body.length + 1];
      // The type byte 3 is placed ahead of the UTF-8 JSON body.
      payload[0] = 3;
      System.arraycopy(body, 0, payload, 1, body.length);
      send(payload, expectedGeneration);
    } catch (Exception ignored) {
    }
  }

  private boolean send(byte[] payload, long expectedGeneration) {
    if (!ready || closed || expectedGeneration != generation) return false;
    WebSocket current = socket;
    if (current == null || outgoing == null) return false;
    try {
      // Once more than 2 MiB is queued, the socket reconnects instead of buffering more.
      if (current.queueSize() > 2 * 1024 * 1024
          || !current.send(ByteString.of(outgoing.encrypt(payload)))) {
        failedSocket(current, false); return false;
      }
      return true;
    } catch (Exception ignored) {
      failedSocket(current, true); return false;
    }
  }

  synchronized void restart() { failedSocket(socket, false); }

  private void failedSocket(WebSocket eventSocket, boolean authenticationProblem) {
    synchronized (this) {
      // Only the current socket can tear the link down. Bumping the sequence invalidates an open
      // that is still in flight.
      if (!current(eventSocket)) return;
      socket = null; connectionSequence++;
      connected = false; resetPeer();
      if (eventSocket != null) eventSocket.cancel();
    }
    main.removeCallbacks(authDeadline); main.removeCallbacks(retry);
    listener.state(authenticationProblem ? "本机连接未能建立" : "正在重连");
    if (!authenticationProblem && !closed) {
      // The backoff is 1000 << min(3, reconnects). connect() has already counted the attempt, so
      // the delays run 2 s, 4 s, then 8 s at most.
      main.postDelayed(retry, Math.min(8000, 1000L << Math.min(3, reconnects)));
    }
  }

  private final Runnable retry = this::connect;
  private final Runnable initializeAgain = this::start;
  private final Runnable authDeadline = () -> { if (!closed && !connected) failedSocket(socket, false); };

  private void resetPeer() {
    // Bumping the generation makes callers holding the old value fail in send() and stops stale
    // frames.
    pending = ready = false; generation++; challenge = null;
    if (outgoing != null) outgoing.clear(); if (incoming != null) incoming.clear();
    outgoing = incoming = null; listener.peerChanged();
  }

  /**
   * close() can be called more than once. It wipes the password key and stops the worker thread.
   */
  synchronized void close() {
    if (closed) return; closed = true; connectionSequence++;
    resetPeer(); main.removeCallbacks(authDeadline); main.removeCallbacks(retry);
    main.removeCallbacks(initializeAgain);
    WebSocket current = socket; socket = null; if (current != null) current.cancel();
    if (passwordKey != null) Arrays.fill(passwordKey, (byte) 0); work.shutdownNow();
  }
}
