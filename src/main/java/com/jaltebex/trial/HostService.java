package com.jaltebex.trial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Shares this phone's screen: a foreground service that keeps a PhoneHostWire online, sends the
 * captured screen as frames, one at a time against the viewer's acks, and hands the viewer's input
 * to ControlService. Everything here runs on the main looper.
 */
public final class HostService extends Service implements PhoneHostWire.Listener {
    /** The longest side of a frame; a JPEG of this size stays well under the 2 MiB message. */
    private static final int MAX_SIDE = 1280;
    /** An unchanged screen is sent again after this long; the viewer gives up after 4.5 s. */
    private static final long REPEAT = 1000;
    static String state = "未共享";
    /** Told on the main looper whenever the state or the running service changes. */
    static Runnable observer;
    static HostService running;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PhoneIdentity identity;
    private PhoneHostWire wire;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private Network network;
    private Bitmap latest;
    private boolean changed, awaiting;
    private long frameId, epoch, sentAt, sentGeneration;
    private int shownWidth, shownHeight, shownRotation = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running != null) return START_NOT_STICKY;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("host", "屏幕共享",
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "host")
                .setContentTitle("正在共享屏幕").setSmallIcon(android.R.drawable.ic_menu_view)
                .build();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
        try {
            identity = PhoneIdentity.load(this);
        } catch (Exception error) {
            show(error.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        running = this;
        Intent consent = intent == null ? null : intent.getParcelableExtra("data");
        if (consent != null) {
            projection = getSystemService(MediaProjectionManager.class)
                    .getMediaProjection(intent.getIntExtra("code", 0), consent);
        }
        if (projection != null) {
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopSelf();
                }
            }, main);
            capture();
        }
        renew();
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networks);
        main.postDelayed(repeat, REPEAT);
        return START_NOT_STICKY;
    }

    /** Replaces the wire, so that it derives its key from the current password. */
    void renew() {
        if (wire != null) wire.close();
        wire = new PhoneHostWire(identity, this);
        // A new wire counts its viewers from 1 again, so its first one starts frames afresh.
        sentGeneration = 0;
        wire.start();
    }

    /** Sizes the capture to the screen as it is now. */
    private void capture() {
        Point size = new Point();
        screen().getRealSize(size);
        ImageReader old = reader;
        reader = ImageReader.newInstance(size.x, size.y, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::image, main);
        int dpi = getResources().getDisplayMetrics().densityDpi;
        if (display == null) {
            display = projection.createVirtualDisplay("screen", size.x, size.y, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, main);
        } else {
            display.resize(size.x, size.y, dpi);
            display.setSurface(reader.getSurface());
        }
        if (old != null) old.close();
    }

    private Display screen() {
        return getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (display != null) capture();
    }

    private void image(ImageReader source) {
        try (Image image = source.acquireLatestImage()) {
            if (image == null) return;
            Image.Plane plane = image.getPlanes()[0];
            // Rows may be padded past the image's width.
            Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(),
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
            if (bitmap != padded) padded.recycle();
            frame(bitmap);
        }
    }

    /** Takes the screen as it is now; the service owns the bitmap from here on. */
    void frame(Bitmap bitmap) {
        int rotation = screen().getRotation();
        // A new size or rotation starts a new epoch, so input aimed at the old one is dropped.
        if (epoch == 0 || bitmap.getWidth() != shownWidth || bitmap.getHeight() != shownHeight
                || rotation != shownRotation) {
            epoch++;
            shownWidth = bitmap.getWidth();
            shownHeight = bitmap.getHeight();
            shownRotation = rotation;
        }
        if (latest != null) latest.recycle();
        latest = bitmap;
        changed = true;
        send();
    }

    private void send() {
        if (wire == null || latest == null || !wire.ready()) return;
        // Each viewer's frames start afresh from id 1.
        if (sentGeneration != wire.generation()) {
            sentGeneration = wire.generation();
            frameId = 0;
            awaiting = false;
            changed = true;
        }
        if (awaiting) return;
        long now = SystemClock.uptimeMillis();
        if (!changed && now - sentAt < REPEAT) return;
        float factor = Math.min(1f, (float) MAX_SIDE / Math.max(latest.getWidth(),
                latest.getHeight()));
        Bitmap scaled = factor >= 1f ? latest : Bitmap.createScaledBitmap(latest,
                Math.max(1, Math.round(latest.getWidth() * factor)),
                Math.max(1, Math.round(latest.getHeight() * factor)), true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The header WireSession.receiveFrame reads for an Android host.
        output.write(ByteBuffer.allocate(26).put((byte) 2).putLong(frameId + 1)
                .putInt(scaled.getWidth()).putInt(scaled.getHeight()).putLong(epoch)
                .put((byte) (ControlService.connected != null ? 1 : 0)).array(), 0, 26);
        scaled.compress(Bitmap.CompressFormat.JPEG, 70, output);
        if (scaled != latest) scaled.recycle();
        if (wire.sendFrame(output.toByteArray(), wire.generation())) {
            frameId++;
            awaiting = true;
            changed = false;
            sentAt = now;
        }
    }

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            send();
            main.postDelayed(this, REPEAT / 2);
        }
    };

    @Override
    public void state(String text) {
        main.post(() -> {
            if (running == this) show(text);
        });
    }

    private static void show(String text) {
        state = text;
        if (observer != null) observer.run();
    }

    @Override
    public void peerChanged() {
        main.post(() -> {
            // A new viewer, or none: a held touch is let go, and a new viewer gets the screen.
            if (ControlService.connected != null) ControlService.connected.release();
            send();
        });
    }

    @Override
    public void command(JSONObject message, long generation) {
        main.post(() -> {
            if (wire == null || generation != wire.generation()) return;
            String type = message.optString("type");
            if (type.equals("ack") && message.optLong("frame") == frameId) {
                awaiting = false;
                send();
            } else if (type.equals("input") && message.optLong("epoch") == epoch) {
                ControlService control = ControlService.connected;
                String problem = control == null ? "本机未开启控制服务" : control.perform(message);
                if (problem != null) wire.inputUnavailable(problem, generation);
            }
        });
    }

    private final ConnectivityManager.NetworkCallback networks =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network available) {
                    main.post(() -> {
                        // A new default network leaves the old socket behind.
                        if (network != null && !network.equals(available) && wire != null) {
                            wire.restart();
                        }
                        network = available;
                    });
                }
            };

    @Override
    public void onDestroy() {
        main.removeCallbacks(repeat);
        if (running == this) {
            running = null;
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networks);
            wire.close();
            wire = null;
            if (display != null) display.release();
            if (reader != null) reader.close();
            if (projection != null) projection.stop();
            if (latest != null) latest.recycle();
            show("未共享");
        }
        super.onDestroy();
    }
}
