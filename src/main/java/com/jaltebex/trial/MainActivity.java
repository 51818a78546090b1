package com.jaltebex.trial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The launcher: this phone's sharing part and the saved devices, and, once a device is chosen,
 * its remote screen in place of the list. Views are built in code.
 */
public final class MainActivity extends Activity implements RemoteLink.Listener {
    private static final int CAPTURE = 1;
    private SecureStore store;
    /** Null when the saved file could not be read, so it is never overwritten. */
    private ArrayList<SecureStore.Device> devices;
    private String loadError;
    private PhoneIdentity identity;
    private TextView message, hostState, hostId, hostPassword, status;
    private Button share;
    private EditText idInput, passwordInput;
    private RemoteLink link;
    private RemoteCanvas canvas;
    private SecureStore.Device current;
    private View escape, navigation;
    private final Runnable hostChanged = this::refreshHost;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new SecureStore(this);
        try {
            devices = store.load();
        } catch (Exception error) {
            loadError = error.getMessage() == null ? "设备记录无法读取" : error.getMessage();
        }
        HostService.observer = hostChanged;
        showList(loadError);
    }

    private void showList(String notice) {
        LinearLayout page = column();
        message = text(notice == null ? "" : notice, 14);
        page.addView(message);
        page.addView(text("本机", 20));
        hostState = text("", 16);
        hostId = text("", 16);
        hostPassword = text("", 16);
        EditText newPassword = field("新密码（8 到 64 个字符）", true);
        share = button("", v -> toggleSharing());
        page.addView(hostState);
        page.addView(hostId);
        page.addView(hostPassword);
        page.addView(newPassword);
        page.addView(button("修改密码", v -> changePassword(newPassword.getText().toString())));
        page.addView(share);
        page.addView(button("无障碍设置", v ->
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))));
        page.addView(text("已保存的设备", 20));
        if (devices != null) {
            for (SecureStore.Device device : devices) {
                LinearLayout row = new LinearLayout(this);
                TextView label = text(device.name + "  " + device.id, 16);
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(button("连接", v -> connect(device)));
                row.addView(button("删除", v -> remove(device.id)));
                page.addView(row);
            }
        }
        idInput = field("9 位设备编号", false);
        passwordInput = field("密码", true);
        page.addView(idInput);
        page.addView(passwordInput);
        page.addView(button("添加", v ->
                add(idInput.getText().toString(), passwordInput.getText().toString())));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        refreshHost();
    }

    private void refreshHost() {
        share.setText(HostService.running == null ? "开始共享" : "停止共享");
        if (identity == null) {
            try {
                identity = PhoneIdentity.load(this);
            } catch (Exception error) {
                hostState.setText(error.getMessage());
                return;
            }
        }
        String id = PhoneIdentity.knownId();
        hostState.setText("状态：" + HostService.state);
        hostId.setText("本机编号：" + (id.isEmpty() ? "未登记" : id));
        hostPassword.setText("本机密码：" + identity.password);
    }

    private void changePassword(String value) {
        if (identity == null) return;
        try {
            identity.updatePassword(value);
        } catch (Exception error) {
            message.setText(error.getMessage());
            return;
        }
        message.setText("密码已修改");
        // A wire derives its key once, at start, so the running one is replaced.
        if (HostService.running != null) HostService.running.renew();
        refreshHost();
    }

    private void toggleSharing() {
        if (HostService.running != null) {
            stopService(new Intent(this, HostService.class));
            return;
        }
        MediaProjectionManager projections = getSystemService(MediaProjectionManager.class);
        startActivityForResult(projections.createScreenCaptureIntent(), CAPTURE);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == CAPTURE && result == RESULT_OK) {
            startForegroundService(new Intent(this, HostService.class)
                    .putExtra("code", result).putExtra("data", data));
        }
    }

    private void add(String id, String password) {
        if (devices == null) {
            message.setText(loadError);
        } else if (!id.matches("[0-9]{9}")) {
            message.setText("设备编号需为 9 位数字");
        } else if (password.length() < 8 || password.length() > 64) {
            message.setText("密码需为 8 到 64 个字符");
        } else {
            SecureStore.Device old = find(id);
            String problem = put(new SecureStore.Device(id, old == null ? "电脑" : old.name,
                    password));
            showList(problem);
        }
    }

    private void remove(String id) {
        ArrayList<SecureStore.Device> next = new ArrayList<>(devices);
        next.remove(find(id));
        showList(save(next));
    }

    private SecureStore.Device find(String id) {
        for (SecureStore.Device device : devices) {
            if (device.id.equals(id)) return device;
        }
        return null;
    }

    /** Adds the device, or replaces the one with its id. Returns the problem, or null. */
    private String put(SecureStore.Device device) {
        ArrayList<SecureStore.Device> next = new ArrayList<>(devices);
        int index = next.indexOf(find(device.id));
        if (index < 0) next.add(device);
        else next.set(index, device);
        return save(next);
    }

    private String save(ArrayList<SecureStore.Device> next) {
        try {
            store.save(next);
            devices = next;
            return null;
        } catch (Exception error) {
            return "设备记录无法保存";
        }
    }

    private void connect(SecureStore.Device device) {
        current = device;
        LinearLayout page = column();
        status = text("正在连接", 16);
        canvas = new RemoteCanvas(this);
        EditText typed = field("输入文字", false);
        LinearLayout keys = new LinearLayout(this);
        LinearLayout nav = new LinearLayout(this);
        keys.addView(button("发送", v -> {
            if (send("text", typed.getText().toString())) typed.setText("");
        }));
        keys.addView(button("适应", v -> canvas.fit()));
        escape = button("Esc", v -> send("key", ""));
        keys.addView(escape);
        nav.addView(button("返回", v -> send("nav", "back")));
        nav.addView(button("主页", v -> send("nav", "home")));
        nav.addView(button("最近", v -> send("nav", "recents")));
        navigation = nav;
        navigation.setVisibility(View.GONE);
        keys.addView(nav);
        keys.addView(button("断开", v -> leave()));
        page.addView(status);
        page.addView(canvas, new LinearLayout.LayoutParams(-1, 0, 1));
        page.addView(typed);
        page.addView(keys);
        setContentView(page);
        link = new RemoteLink(this, device.id, device.password, this);
        canvas.bind(link);
        link.start();
    }

    private boolean send(String action, String text) {
        boolean sent = link != null && link.input(action, Double.NaN, Double.NaN, 0, 0, text);
        if (!sent) info("暂时无法控制");
        return sent;
    }

    private void closeRemote() {
        if (link == null) return;
        link.close();
        canvas.dispose();
        link = null;
        canvas = null;
    }

    private void leave() {
        closeRemote();
        showList(null);
    }

    @Override
    public void state(String text) {
        status.setText(text);
    }

    @Override
    public void frame(Bitmap bitmap) {
        canvas.display(bitmap);
    }

    @Override
    public void coordinatesChanged() {
        canvas.cancel();
    }

    @Override
    public void info(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void capabilities(boolean androidHost, boolean controllable) {
        escape.setVisibility(androidHost ? View.GONE : View.VISIBLE);
        navigation.setVisibility(androidHost ? View.VISIBLE : View.GONE);
    }

    @Override
    public void authorized(String deviceName) {
        current = new SecureStore.Device(current.id, deviceName, current.password);
        String problem = put(current);
        if (problem != null) info(problem);
    }

    @Override
    public void ended(String reason, boolean invalidPassword) {
        closeRemote();
        showList(invalidPassword ? reason + "，请输入新密码" : reason);
        if (invalidPassword) {
            idInput.setText(current.id);
            passwordInput.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        if (link != null) leave();
        else super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (link != null) link.resume();
    }

    @Override
    protected void onStop() {
        if (link != null) link.suspend();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        closeRemote();
        if (HostService.observer == hostChanged) HostService.observer = null;
        super.onDestroy();
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        return column;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        return view;
    }

    private Button button(String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(action);
        return button;
    }

    private EditText field(String hint, boolean secret) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        if (secret) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return field;
    }
}
