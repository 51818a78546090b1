/*
 * Keeps one remote viewing session alive by creating a new WireSession whenever the previous one
 * ends recoverably or the default network changes, while reusing the same id, password and random
 * resume token. Each connection attempt bumps a generation counter, and the WireSession callbacks
 * check it, so events from dropped sessions are ignored. An outage clock starts at the first
 * failure; a received frame clears it, and if no frame arrives within the restore limit the
 * session is finished. suspend() drops the connection and stops network watching, and resume()
 * reconnects only if the pause was short enough.
 */
package com.jaltebex.trial;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.security.SecureRandom;

/**
 * Maintains one viewer session across network changes. A network change replaces
 * only the failed connection; this object keeps the same host, password, resume
 * token and an in-memory session generation.
 */
final class RemoteLink {
    /**
     * Length of one outage window, measured from outageAt; both the posted deadline and the check
     * in attempt() end the session once it passes.
     */
    private static final long RESTORE_LIMIT = 45_000L;
    /**
     * A suspension longer than this makes resume() finish the session instead of reconnecting.
     */
    private static final long BACKGROUND_LIMIT = 60_000L;

    interface Listener {
        void state(String text);

        void frame(Bitmap bitmap);

        void coordinatesChanged();

        void info(String text);

        void capabilities(boolean androidHost, boolean controllable);

        void authorized(String deviceName);

        void ended(String reason, boolean invalidPassword);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ConnectivityManager connectivity;
    private final String id;
    private final String password;
    private final String resumeToken;
    private final Listener listener;
    private WireSession wire;
    private Network network;
    private boolean registered;
    private boolean stopped;
    private boolean suspended;
    /**
     * Bumped for every new WireSession and for every drop, so a callback whose captured token no
     * longer matches belongs to an abandoned connection.
     */
    private long generation;
    /**
     * Zero means no outage is running; otherwise it holds the elapsedRealtime at which the current
     * outage started.
     */
    private long outageAt;
    private long suspendedAt;
    /**
     * Counts attempts since the last frame; it sets the retry backoff and chooses between the
     * first-connect and reconnect state text.
     */
    private int attempts;
    /**
     * Last device name passed to listener.authorized, so a later frame only reports it again if it
     * changed.
     */
    private String savedName;
    private String name = "电脑";
    private boolean controlAllowed = true;

    RemoteLink(Context context, String id, String password, Listener listener) {
        this.id = id;
        this.password = password;
        this.listener = listener;
        this.connectivity =
                (ConnectivityManager) context.getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // The 32 random bytes, encoded by WireSession.base, form a token that stays fixed for this
        // object's life and is passed to every WireSession it creates.
        byte[] token = new byte[32];
        new SecureRandom().nextBytes(token);
        this.resumeToken = WireSession.base(token);
    }

    void start() {
        if (stopped) return;
        observeNetwork();
        beginOutage();
        attempt();
    }

    private void observeNetwork() {
        if (registered || connectivity == null) return;
        try {
            network = connectivity.getActiveNetwork();
            connectivity.registerDefaultNetworkCallback(networks);
            registered = true;
        } catch (SecurityException error) {
            network = null;
        }
    }

    private void unobserveNetwork() {
        if (!registered) return;
        try {
            connectivity.unregisterNetworkCallback(networks);
        } catch (IllegalArgumentException ignored) {
        }
        registered = false;
    }

    private void beginOutage() {
        // Only the first call of an outage stamps the time and arms the deadline; repeated
        // failures do not extend the window.
        if (outageAt != 0) return;
        outageAt = SystemClock.elapsedRealtime();
        main.removeCallbacks(deadline);
        main.postDelayed(deadline, RESTORE_LIMIT);
    }

    private void attempt() {
        main.removeCallbacks(retry);
        if (stopped || suspended || wire != null) return;
        beginOutage();
        // The deadline runnable may have been cancelled or may not have run yet, so the elapsed
        // time is checked here too before opening another connection.
        if (SystemClock.elapsedRealtime() - outageAt >= RESTORE_LIMIT) {
            finish("连接暂未恢复", false);
            return;
        }
        // Only when the default-network callback is active and has reported no network does it
        // wait; the retry timer keeps polling until onAvailable restarts it.
        if (registered && network == null) {
            listener.state("等待网络");
            scheduleRetry();
            return;
        }
        listener.state(attempts++ == 0 && savedName == null ? "正在连接" : "正在重连");
        // The captured token ties every callback below to this one connection.
        long token = ++generation;
        wire = new WireSession(id, password, resumeToken, new WireSession.Listener() {
            @Override
            public void state(String text) {
                if (current(token)) listener.state(text);
            }

            @Override
            public void authorized(String deviceName) {
                if (!current(token)) return;
                name = deviceName;
                listener.state(outageAt == 0 ? name : "正在恢复画面");
            }

            @Override
            public void frame(Bitmap bitmap) {
                // A stale session's bitmap is recycled here because it is never handed to the
                // listener.
                if (!current(token)) {
                    bitmap.recycle();
                    return;
                }
                // The first frame is what ends an outage: it clears the outage clock, resets the
                // backoff and cancels the deadline.
                boolean restored = outageAt != 0;
                outageAt = 0;
                attempts = 0;
                main.removeCallbacks(deadline);
                if (!name.equals(savedName)) {
                    savedName = name;
                    listener.authorized(name);
                }
                listener.frame(bitmap);
                if (restored) {
                    listener.state(name + (controlAllowed ? "" : " · 仅查看"));
                }
            }

            @Override
            public void capabilities(boolean androidHost, boolean allowed) {
                if (!current(token)) return;
                // The state text is only rewritten when the view-only status actually flips.
                boolean changed = controlAllowed != allowed;
                controlAllowed = allowed;
                listener.capabilities(androidHost, allowed);
                if (changed) {
                    listener.state(name + (allowed ? "" : " · 仅查看"));
                }
            }

            @Override
            public void coordinatesChanged() {
                if (current(token)) listener.coordinatesChanged();
            }

            @Override
            public void info(String text) {
                if (current(token)) listener.info(text);
            }

            @Override
            public void ended(String reason, boolean invalidPassword, boolean recoverable) {
                if (!current(token)) return;
                wire = null;
                // A recoverable end keeps the outage clock running and retries with backoff; a
                // wrong password or an unrecoverable end finishes the session.
                if (!invalidPassword && recoverable) {
                    beginOutage();
                    listener.state("正在重连");
                    scheduleRetry();
                } else {
                    finish(reason, invalidPassword);
                }
            }
        });
        wire.start();
    }

    private boolean current(long token) {
        return !stopped && !suspended && generation == token;
    }

    private void scheduleRetry() {
        if (stopped || suspended) return;
        main.removeCallbacks(retry);
        // attempts was already incremented by attempt(), so the delays are 1000 ms after the first
        // failure, then 2000, 4000, and 8000 from the fourth on; with attempts at 0 (waiting for a
        // network) the delay is 1000 ms.
        long delay = Math.min(8_000L, 1_000L << Math.min(3, Math.max(0, attempts - 1)));
        main.postDelayed(retry, delay);
    }

    private void restartSoon() {
        if (stopped || suspended) return;
        beginOutage();
        dropWire();
        listener.state(network == null && registered ? "等待网络" : "正在重连");
        main.removeCallbacks(retry);
        // A short fixed delay instead of the backoff, because a network change is a fresh reason
        // to reconnect now.
        main.postDelayed(retry, 250L);
    }

    private void dropWire() {
        // Bumping the generation before closing makes any callback the old session fires during or
        // after close() fail current().
        generation++;
        WireSession old = wire;
        wire = null;
        if (old != null) old.close();
    }

    boolean fresh() {
        return !stopped && !suspended && wire != null && wire.fresh();
    }

    boolean controllable() {
        return !stopped && !suspended && wire != null && wire.controllable();
    }

    boolean input(String action, double x, double y, int dx, int dy, String text) {
        // Reads the field once so the null check and the call use the same session.
        WireSession active = wire;
        return !stopped && !suspended && active != null
                && active.input(action, x, y, dx, dy, text);
    }

    void suspend() {
        if (stopped || suspended) return;
        suspended = true;
        suspendedAt = SystemClock.elapsedRealtime();
        main.removeCallbacks(retry);
        main.removeCallbacks(deadline);
        dropWire();
        unobserveNetwork();
        listener.state("已暂停");
    }

    void resume() {
        if (stopped || !suspended) return;
        // A short suspension reconnects the session; a longer one ends it.
        if (SystemClock.elapsedRealtime() - suspendedAt > BACKGROUND_LIMIT) {
            finish("连接已结束", false);
            return;
        }
        suspended = false;
        // Clearing outageAt lets the following beginOutage() start a full new restore window
        // instead of counting the time spent suspended.
        outageAt = 0;
        attempts = 0;
        observeNetwork();
        beginOutage();
        attempt();
    }

    void close() {
        if (stopped) return;
        stopped = true;
        main.removeCallbacks(retry);
        main.removeCallbacks(deadline);
        dropWire();
        unobserveNetwork();
    }

    private void finish(String reason, boolean invalidPassword) {
        // The guard makes listener.ended fire at most once, because close() sets stopped first.
        if (stopped) return;
        close();
        listener.ended(reason, invalidPassword);
    }

    private final Runnable retry = this::attempt;
    private final Runnable deadline = () -> {
        // Does nothing if a frame already cleared the outage or the link was suspended or stopped.
        if (!stopped && !suspended && outageAt != 0) finish("连接暂未恢复", false);
    };

    private final ConnectivityManager.NetworkCallback networks =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network available) {
                    // Network callbacks are posted onto the main looper, the same one that runs
                    // retry and deadline.
                    main.post(() -> {
                        if (stopped || suspended) return;
                        // The same network arriving again only triggers a restart when no session
                        // is open; a different network always replaces the current session.
                        boolean replaced = network != null && !network.equals(available);
                        network = available;
                        if (replaced || wire == null) restartSoon();
                    });
                }

                @Override
                public void onLost(Network lost) {
                    main.post(() -> {
                        if (stopped || suspended || !lost.equals(network)) return;
                        network = null;
                        restartSoon();
                    });
                }
            };
}
